// Stand-in for Minecraft's net.minecraft.world.entity.monster.Endermite: the enderman mob (no AI in the stand-in).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Endermite extends PathfinderMob implements Enemy {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
