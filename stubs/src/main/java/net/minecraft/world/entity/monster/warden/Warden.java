// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden: the warden mob.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Minecraft's warden extends Monster; here it extends PathfinderMob directly.
 */
public class Warden extends PathfinderMob implements Enemy {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
