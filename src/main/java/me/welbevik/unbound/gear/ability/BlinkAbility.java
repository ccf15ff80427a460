package me.welbevik.unbound.gear.ability;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Teleports the player to where they are looking, stopping short of walls. Foes within
 * {@code radius} of the departure point lose the player as a target and are blinded and slowed.
 * An eye lingers at the departure point for {@code stare} ticks; when it closes, it deals
 * {@code burst} damage and knockback to foes around it, if {@code burst} is positive.
 */
public final class BlinkAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // There is no blink while riding or sleeping.
        if (player.isPassenger() || player.isSleeping()) return false;

        // Range is floored at 2 blocks.
        Vec3 to = destination(cast, Math.max(2.0, params.number("range", 12.0)));
        if (to == null) return false;

        Vec3 from = player.position();
        // Velocity is cleared and fall distance reset, so momentum and any fall in progress do not
        // carry over to the arrival spot.
        player.teleportTo(to.x, to.y, to.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;
        player.resetFallDistance();

        int color = cast.color(0x8CE078);
        String glow = cast.particle("eye");
        Vec3 gaze = from.add(0.0, 1.2, 0.0);
        // Effects at the departure and arrival points.
        GearFx.burst(level, gaze, glow, color, 2.2F, 1, 0.0, 0.0);
        GearFx.burst(level, gaze, "strand", color, 1.1F, 12, 0.35, 0.08);
        GearFx.burst(level, from.add(0.0, 0.15, 0.0), "ring", color, 1.4F, 1, 0.0, 0.0);
        GearFx.burst(level, to.add(0.0, 0.1, 0.0), "ring", color, 1.0F, 1, 0.0, 0.0);
        GearFx.ring(level, to, 0.9, "strand", color, 0.9F, 10);
        GearFx.sound(level, from, ModSounds.of("act.gear.blink"), 0.8F, 1.6F);
        GearFx.sound(level, from, ModSounds.layer(SoundEvents.ELDER_GUARDIAN_CURSE), 0.25F, 2.0F);
        GearFx.sound(level, to, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0F, 1.4F);
        GearFx.sound(level, to, params.text("sound", ""), 1.0F, 1.0F);

        // Foes near the departure point lose their target and are blinded and slowed.
        double radius = params.number("radius", 4.0);
        int deafen = params.whole("blind", 40);
        int meddle = params.whole("slow", 40);
        // The box spans radius horizontally and 3 blocks vertically. The distance check then trims
        // it to a sphere around the departure feet.
        for (LivingEntity seen : Strike.foes(level, player, new AABB(from, from).inflate(radius, 3.0, radius))) {
            if (seen.position().distanceTo(from) > radius) continue;
            // Only mobs currently targeting the caster drop their target.
            if (seen instanceof Mob mob && mob.getTarget() == player) mob.setTarget(null);
            // A blind or slow value of 0 or less skips that effect. slow_level is the amplifier,
            // with 1 meaning level II.
            if (deafen > 0) seen.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, deafen, 0), player);
            if (meddle > 0) {
                seen.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, meddle, params.whole("slow_level", 1)), player);
            }
            cast.afflict(seen);
            GearFx.line(level, gaze, seen.position().add(0.0, seen.getBbHeight() * 0.7, 0.0), "strand", color, 0.8F, 0.5);
        }

        // The eye lingers at the departure point for the stare duration.
        int stare = Math.max(10, params.whole("stare", 60));
        // The eye pulses every 4 ticks, from tick 4 up to just before stare. Stare is at least 10.
        for (int tick = 4; tick < stare; tick += 4) {
            final int frame = tick;
            GearTasks.later(level, tick, () -> {
                // Pulses larger every eighth tick.
                GearFx.burst(level, gaze, glow, color, frame % 8 == 0 ? 1.8F : 1.4F, 1, 0.05, 0.0);
                if (frame % 12 == 0) GearFx.burst(level, gaze, "strand", color, 0.9F, 3, 0.3, 0.03);
            });
        }
        float burst = params.decimal("burst", 0.0F);
        // The eye closes exactly at tick stare, after the last pulse.
        GearTasks.later(level, stare, () -> close(cast, gaze, radius, burst));
        return true;
    }

    /**
     * Where the blink may leave you, or {@code null}. Clips the eye line against blocks, settles the
     * spot to the ground beneath, then looks for room for the player's whole box.
     */
    private static @Nullable Vec3 destination(Cast cast, double range) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult sight = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit, the aim stops half a block short of the surface.
        double reach = sight.getType() == HitResult.Type.MISS
                ? range
                : sight.getLocation().distanceTo(eye) - 0.5;

        // Step back from the stopping point until there's a spot your box fits.
        for (double backoff = 0.0; backoff <= 3.0 && reach - backoff > 1.0; backoff += 0.5) {
            Vec3 aim = eye.add(look.scale(reach - backoff));
            Vec3 floor = cast.ground(aim.x, aim.y, aim.z, 1, 3);
            // With no ground found, the spot sits 60 percent of eye height below the aim point.
            Vec3 stand = floor != null ? floor : aim.subtract(0.0, player.getEyeHeight() * 0.6, 0.0);
            // Tries the spot itself, then 1 and 2 blocks higher.
            for (int lift = 0; lift <= 2; lift++) {
                Vec3 spot = stand.add(0.0, lift, 0.0);
                AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
                // Shrinking the box by 0.1 means liquid only next to its faces does not reject the
                // spot.
                if (level.noCollision(player, box) && !level.containsAnyLiquid(box.deflate(0.1))) {
                    // Too short a hop counts as no blink.
                    return spot.distanceTo(player.position()) < 1.5 ? null : spot;
                }
            }
        }
        return null;
    }

    private static void close(Cast cast, Vec3 gaze, double radius, float burst) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // Burst defaults to 0, so by default the eye only fizzles.
        if (burst <= 0.0F || !player.isAlive() || player.level() != level) {
            // No burst damage, or the caster is gone: the eye just fizzles out.
            GearFx.burst(level, gaze, "strand", cast.color(0x8CE078), 0.9F, 6, 0.25, 0.03);
            return;
        }
        int color = cast.color(0x8CE078);
        GearFx.burst(level, gaze, "strand", color, 1.2F, 24, radius * 0.25, 0.2);
        GearFx.burst(level, gaze, cast.particle("eye"), color, 1.6F, 4, 0.4, 0.05);
        // The ring sits 1.05 below the gaze, which is 0.15 above the departure feet, the same
        // height as the departure ring.
        GearFx.burst(level, gaze.subtract(0.0, 1.05, 0.0), "ring", color, (float) radius * 0.7F, 1, 0.0, 0.0);
        GearFx.sound(level, gaze, ModSounds.of("act.gear.blink.eye"), 1.0F, 0.6F);
        GearFx.sound(level, gaze, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 0.8F, 1.3F);
        // Foes around the eye take the burst and are knocked away from it.
        for (LivingEntity caught : Strike.foes(level, player, new AABB(gaze, gaze).inflate(radius, 3.0, radius))) {
            // Targets get one extra block of slack beyond the radius used at departure.
            if (caught.position().distanceTo(gaze) > radius + 1.0) continue;
            cast.hurt(caught, burst);
            Strike.knock(caught, gaze, 0.4, 0.2);
            GearFx.line(level, gaze, caught.position().add(0.0, caught.getBbHeight() * 0.6, 0.0), "strand", color, 0.9F, 0.4);
        }
    }
}
