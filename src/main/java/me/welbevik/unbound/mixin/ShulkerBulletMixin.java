/*
 * Changes only the shulker bullets that Bullets.ours links to a BossCreature, and leaves all
 * others vanilla. Every handler asks Bullets.ours first and acts only when it returns non-null.
 * The tick's trail particle is swapped, entity and block hits are routed to Bullets, and taking
 * damage bursts and destroys the bullet.
 */
package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.Bullets;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives shulker bullets fired by the mod's bosses their own trail, hits and bursts. */
@Mixin(ShulkerBullet.class)
public abstract class ShulkerBulletMixin {

    /** Swaps the trail particle for the boss's own when the bullet is one of ours. */
    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void unbound$trail(
            Level level, ParticleOptions type, double x, double y, double z, double vx, double vy, double vz,
            Operation<Void> runParticle) {
        // Looked up each time the wrapped addParticle call runs during tick.
        BossCreature ours = Bullets.ours((ShulkerBullet) (Object) this);
        // The original call still runs with the same position and velocity, so only the particle
        // type changes. With no boss linked, the vanilla type passes through.
        runParticle.call(level, ours == null ? type : Bullets.trail(ours), x, y, z, vx, vy, vz);
    }

    /** Hands an entity hit to {@link Bullets} instead of the vanilla handling. */
    @Inject(
            method = "onHitEntity",
            at = @At("HEAD"),
            cancellable = true)
    private void unbound$hit(EntityHitResult hit, CallbackInfo ci) {
        ShulkerBullet bullet = (ShulkerBullet) (Object) this;
        BossCreature ours = Bullets.ours(bullet);
        if (ours != null) {
            Bullets.hit(ours, bullet, hit.getEntity());
            // Cancelling skips the vanilla entity-hit effects entirely. Bullets.hit alone decides
            // what happens to the target.
            ci.cancel();
        }
    }

    /** Bursts against a block instead of the vanilla handling. */
    @Inject(
            method = "onHitBlock",
            at = @At("HEAD"),
            cancellable = true)
    private void unbound$wall(BlockHitResult hit, CallbackInfo ci) {
        ShulkerBullet bullet = (ShulkerBullet) (Object) this;
        BossCreature ours = Bullets.ours(bullet);
        // The burst needs a ServerLevel. On any other level the handler does nothing and the
        // vanilla block hit runs.
        if (ours != null && bullet.level() instanceof ServerLevel level) {
            // The last argument is 1.0F here and 1.3F when the bullet is shot down, so a shot-down
            // bullet bursts with the larger value.
            Bullets.burst(level, ours, bullet.position(), 1.0F);
            bullet.playSound(SoundEvents.SHULKER_BULLET_HIT, 1.0F, 1.0F);
            ci.cancel();
        }
    }

    /** Shooting one of ours down bursts it and removes it. */
    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true)
    private void unbound$shotDown(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        ShulkerBullet bullet = (ShulkerBullet) (Object) this;
        BossCreature ours = Bullets.ours(bullet);
        if (ours != null) {
            bullet.playSound(SoundEvents.SHULKER_BULLET_HURT, 1.0F, 1.0F);
            // Uses the level passed to hurtServer, so no instanceof check is needed here.
            Bullets.burst(level, ours, bullet.position(), 1.3F);
            this.destroy();
            // Reports the damage as taken and skips the vanilla hurt handling. destroy has already
            // removed the bullet.
            cir.setReturnValue(true);
        }
    }

    /**
     * A shadow whose empty body never runs. Calls go to ShulkerBullet's own private destroy.
     */
    @Shadow
    private void destroy() {
    }
}
