// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet: a homing bullet (no homing in the stand-in).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ShulkerBullet extends Projectile {
    private @Nullable Entity finalTarget;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityTypes.SHULKER_BULLET, level);
        setOwner(owner);
        this.finalTarget = target;
        snapTo(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ(), owner.getYRot(), owner.getXRot());
    }

    public @Nullable Entity getTarget() {
        return finalTarget;
    }

    private void destroy() {
        discard();
    }
}
