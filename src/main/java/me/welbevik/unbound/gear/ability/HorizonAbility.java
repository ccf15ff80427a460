package me.welbevik.unbound.gear.ability;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Horizon — opens a time well at the aimed foe or looked-at block.
 *
 * <ul>
 *   <li>While open, the well runs with the {@code factor} parameter inside its radius.</li>
 *   <li>With {@code pull} set, foes inside are drawn toward the center.</li>
 *   <li>When it closes, with {@code damage} set, foes inside are hurt and knocked back.</li>
 * </ul>
 */
public final class HorizonAbility implements Ability {
    @Override
    public boolean cast(Ability.Cast cast) {
        var params = cast.params();
        var level = cast.level();
        var player = cast.player();

        // where the well opens: the aimed foe, else a block above where the look hits
        double reach = params.number("reach", 18.0);
        LivingEntity foe = cast.aimed(reach);
        Vec3 center;
        if (foe != null) {
            // The well sits at half the foe's height, but never more than 1.2 above its feet.
            center = foe.position().add(0.0, Math.min(1.2, foe.getBbHeight() * 0.5), 0.0);
        } else {
            Vec3 eye = player.getEyePosition();
            var grip = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (grip.getType() != HitResult.Type.BLOCK) return false; // NONE — the sky is no ground
            // The centre is backed 0.6 off the hit face toward the player and raised 1 block, so
            // it doesn't sit inside the block.
            center = grip.getLocation().subtract(player.getLookAngle().scale(0.6)).add(0.0, 1.0, 0.0);
        }

        float radius = params.decimal("radius", 4.0F);
        // A well stays open for at least 20 ticks.
        int duration = Math.max(20, params.whole("duration", 80));
        double factor = params.number("factor", 3.0);
        double pull = params.number("pull", 0.0);
        float evaporate = params.decimal("damage", 0.0F);
        int color = cast.color(0xFF9A3A);
        TimeWells.Well well = TimeWells.open(level, radius, factor, null);

        int ends = duration;
        // This schedules duration + 1 tasks. With 80, ticks 0–79 run the well and tick 80 closes
        // it and deals the closing damage.
        for (int i = 0; i <= duration; i++) {
            final int at = i;
            GearTasks.later(level, i, () -> {
                if (at < ends) {
                    well.tick(center);
                    // The drag runs every other tick at double strength, keeping roughly the pull
                    // rate per tick.
                    if (pull > 0.0 && at % 2 == 0) drag(cast, center, radius, pull * 2.0);
                    if (at % 30 == 15) GearFx.sound(level, center, ModSounds.layer(SoundEvents.BEACON_AMBIENT), 0.5F, 0.5F);
                } else {
                    well.close();
                    evaporate(cast, center, radius, evaporate);
                }
            });
        }
        // the sphere itself is drawn by the cue — the client owns that render, we only announce it
        TimeWells.cue(level, center, StarGearCuePayload.horizon(
                center, radius, duration, level.getGameTime(), color, evaporate > 0.0F));
        GearFx.sound(level, center, ModSounds.of("act.gear.horizon"), 1.0F, 0.5F);
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE), 0.8F, 0.6F);
        GearFx.sound(level, player.position(), params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /** Pulls foes inside the radius toward the center, weakened by their knockback resistance. */
    private static void drag(Ability.Cast cast, Vec3 center, double radius, double strength) {
        var level = cast.level();
        for (LivingEntity life : Strike.foes(level, cast.player(), new AABB(center, center).inflate(radius))) {
            Vec3 mid = life.position().add(0.0, life.getBbHeight() * 0.5, 0.0);
            Vec3 inward = center.subtract(mid);
            double dist = inward.length();
            double resist = life.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            // Skipping foes under 0.8 blocks from the centre also keeps the division below away
            // from zero.
            if (dist > radius || dist < 0.8 || resist >= 0.99) continue; // outside, already at the center, or immovable
            Vec3 yank = inward.scale(strength * (1.0 - resist) / dist);
            // 60% of the foe's old motion is kept. The vertical part of the pull is never
            // downward.
            life.setDeltaMovement(life.getDeltaMovement().scale(0.6).add(yank.x, Math.max(0.0, yank.y), yank.z));
            life.syncVelocity = true;
            life.needsSync = true;
        }
    }

    /** Closing: foes inside the radius take the given damage and are knocked outward. */
    private static void evaporate(Ability.Cast cast, Vec3 center, float radius, float amount) {
        var level = cast.level();
        if (amount > 0.0F) {
            for (LivingEntity life : Strike.foes(level, cast.player(), new AABB(center, center).inflate(radius))) {
                Vec3 mid = life.position().add(0.0, life.getBbHeight() * 0.5, 0.0);
                // Foes count up to half a block past the radius, measured from their middle.
                if (mid.distanceTo(center) > radius + 0.5) continue;
                cast.hurt(life, amount);
                Strike.knock(life, center, 0.45, 0.25);
                GearFx.burst(level, life.position().add(0.0, life.getBbHeight() * 0.6, 0.0),
                        "spark", 0xFFF2CC, 1.0F, 6, 0.3, 0.1);
            }
            GearFx.sound(level, center, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 0.5F, 1.6F);
        }
        // The closing sound plays even when the well deals no damage.
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), 0.9F, 0.6F);
    }
}
