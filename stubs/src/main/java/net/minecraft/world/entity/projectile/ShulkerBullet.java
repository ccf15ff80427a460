// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet: a homing bullet (no homing in the stand-in).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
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

    /// The bullet flies on; on the client it leaves a trail.
    @Override
    public void tick() {
        super.tick();
        // Unlike Minecraft, the tick does no hit detection and no falling, so onHit is never
        // reached from flight here.
        Vec3 motion = getDeltaMovement();
        setPos(position().add(motion));
        if (level().isClientSide()) {
            level().addParticle(ParticleTypes.END_ROD, getX() - motion.x, getY() - motion.y + 0.15, getZ() - motion.z, 0.0, 0.0, 0.0);
        }
    }

    /// An entity hit takes 4 damage and floats up for 10 seconds; the bullet is spent.
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity owner = getOwner();
        if (level() instanceof ServerLevel level) {
            Entity target = hit.getEntity();
            target.hurtServer(level, damageSources().mobProjectile(this, owner instanceof LivingEntity living ? living : null), 4.0F);
            if (target instanceof LivingEntity living) living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200), this);
        }
        destroy();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        destroy();
    }

    /// Any hit shoots the bullet down.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Minecraft also plays a hurt sound and sends crit particles before removing the bullet;
        // this stub only removes it.
        destroy();
        return true;
    }

    private void destroy() {
        discard();
    }
}
