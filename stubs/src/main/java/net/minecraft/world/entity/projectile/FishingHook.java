// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a fishing bobber.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Never bobs or catches, unlike Minecraft's.
 */
public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }
}
