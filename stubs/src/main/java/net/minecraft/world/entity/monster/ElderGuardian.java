// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.ElderGuardian: the elder guardian mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Minecraft's elder guardian extends Guardian; here it extends PathfinderMob directly.
 */
public class ElderGuardian extends PathfinderMob implements Enemy {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
    }
}
