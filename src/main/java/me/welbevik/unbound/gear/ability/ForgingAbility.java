package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Set;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A chain of hammer slams. Each beat strikes the ground just ahead of the caster, in their horizontal
 * look direction, and sends a molten shockwave along the ground that burns and knocks back every foe it
 * passes. When {@code ring} is set, the last beat also rolls a ring of fire out along the same line.
 *
 * <p>Parameters:
 * {@code count} beats per cast (at least 1, default 3); {@code delay} ticks between beats (at least 4,
 * default 12); {@code range} blocks each shockwave travels (default 12); {@code speed} blocks the wave
 * advances per tick (at least 0.2, default 0.8); {@code width} blocks the wave covers across
 * (default 3); {@code damage} wave damage (default 6); {@code ring} when above 0, the last beat rolls the
 * ring (default 0); {@code ring_range} how far the ring rolls (default 18); {@code ring_damage} ring
 * damage (default 8); {@code push} knockback (default 0.35); {@code lift} upward toss (default 0.55);
 * {@code sound} extra sound id played on each beat.
 */
public final class ForgingAbility implements Ability {
    @Override
    public boolean cast(Cast cast) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        Params params = cast.params();
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a horizontal look length under 0.01. In that
        // case the direction comes from the body yaw.
        if (flat.lengthSqr() < 1.0E-4) {
            float yaw = (float) Math.toRadians(player.getYRot());
            flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        // The direction is fixed at cast time. Later beats keep it even if the caster turns.
        Vec3 dir = flat.normalize();
        int count = Math.max(1, params.whole("count", 3));
        int delay = Math.max(4, params.whole("delay", 12));
        // Schedule every beat up front, delay ticks apart; only the last one may call the ring.
        for (int i = 0; i < count; i++) {
            boolean last = i == count - 1;
            int strike = i;
            // Beat i fires i × delay ticks after the cast, and the first beat fires straight away.
            GearTasks.later(level, i * delay, () -> blow(cast, dir, strike, last));
        }
        return true;
    }

    /** One beat: the slam effects at the strike point, then the shockwave and, on the last beat, the ring. */
    private static void blow(Cast cast, Vec3 dir, int strike, boolean last) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        // Each beat is dropped if the caster has died or changed level by then.
        if (!player.isAlive() || player.level() != level) return;
        Params params = cast.params();
        int glow = cast.color(0xFFB040);

        // Measured from where the caster stands at this beat, not at the cast.
        Vec3 origin = player.position().add(dir.scale(1.6));
        Vec3 ground = cast.ground(origin.x, origin.y + 0.6, origin.z, 2, 4);
        Vec3 strikePoint = ground != null ? ground : origin;

        // Every strike is struck: a ring where the hammer lands, sparks leap clear of it, and the
        // ground flies — fired on each beat so the flurry reads as a flurry.
        GearFx.burst(level, strikePoint.add(0, 0.15, 0), "ring", glow, 1.4F, 1, 0, 0);
        GearFx.burst(level, strikePoint.add(0, 0.4, 0), "spark", glow, 1.2F, 12, 0.4, 0.22);
        GearFx.crumbs(level, strikePoint, 24, 0.6);
        // Pitch rises 0.12 per beat: 0.6, 0.72, 0.84 with the defaults.
        GearFx.sound(level, strikePoint, ModSounds.of("act.gear.forging"), 1.0F, 0.6F + strike * 0.12F);
        GearFx.sound(level, strikePoint, ModSounds.layer(SoundEvents.MACE_SMASH_GROUND), 0.9F, 0.7F);
        GearFx.sound(level, strikePoint, params.text("sound", ""), 1.0F, 1.0F);

        double range = params.number("range", 12.0);
        double speed = Math.max(0.2, params.number("speed", 0.8));
        // With range 12 and speed 0.8, this gives 15 steps. Math.min below clamps the last step to
        // the range.
        int steps = (int) Math.ceil(range / speed);
        // Advance the shockwave one step per tick along the look direction, following the ground.
        Set<Integer> hit = new HashSet<>();
        // A one-slot array so the step lambdas can carry the last ground point from one step to
        // the next.
        Vec3[] from = {strikePoint};
        for (int step = 1; step <= steps; step++) {
            double dist = Math.min(range, step * speed);
            GearTasks.later(level, step, () -> {
                Vec3 next = front(cast, strikePoint, dir, dist, from[0], hit, params.number("width", 3.0), params.decimal("damage", 6.0F), true);
                // A null step keeps the previous ground point. Later steps still run and measure
                // height against it.
                if (next != null) from[0] = next;
            });
        }

        // Only the last beat, and only when ring is set, rolls a ring of fire out along the same line.
        if (last && params.whole("ring", 0) > 0) {
            double rangeRing = params.number("ring_range", 18.0);
            // The ring moves at three quarters of the wave speed. With the defaults, 0.6 per tick
            // gives 30 hops over 18 blocks.
            double pace = speed * 0.75;
            int hops = (int) Math.ceil(rangeRing / pace);
            Set<Integer> ringHit = new HashSet<>();
            Vec3[] rolled = {strikePoint};
            GearFx.sound(level, strikePoint, ModSounds.layer(SoundEvents.BELL_RESONATE), 1.2F, 0.7F);
            for (int step = 1; step <= hops; step++) {
                double dist = Math.min(rangeRing, step * pace);
                GearTasks.later(level, step, () -> {
                    // The ring uses a fixed width of 1.6, draws no molten front, and also hits
                    // airborne foes.
                    Vec3 ring = front(cast, strikePoint, dir, dist, rolled[0], ringHit, 1.6, params.decimal("ring_damage", 8.0F), false);
                    if (ring != null) {
                        rolled[0] = ring;
                        roll(cast, ring, dir, dist);
                    }
                });
            }
        }
    }

    /** One step of a wave: finds the ground at {@code dist} along {@code dir}, optionally draws the molten front, and hits each foe in its band once. Returns the ground point, or null when the wave stops. */
    private static Vec3 front(Cast cast, Vec3 strike, Vec3 dir, double dist, Vec3 fromGround, Set<Integer> hit, double width, float per, boolean ignite) {
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();
        if (!player.isAlive() || player.level() != level) return null;
        Vec3 point = strike.add(dir.scale(dist));
        // The search starts 1.5 above the previous ground point. A change of over 2.1 in height
        // rejects the step, so the wave neither climbs walls nor drops down cliffs.
        Vec3 ground = cast.ground(point.x, fromGround.y + 1.5, point.z, 2, 3);
        if (ground == null || Math.abs(ground.y - fromGround.y) > 2.1) return null;
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Params params = cast.params();
        int glow = cast.color(0xFFB040);

        if (ignite) {
            String ember = cast.particle("ember");
            // Recovers the step number from the distance travelled, to pace the alternating
            // visuals.
            int beat = (int) Math.round(dist / Math.max(0.2, params.number("speed", 0.8)));
            // Samples every 0.75 across the width, with a small tolerance so the far edge is kept.
            // A width of 3 gives -1.5, -0.75, 0, 0.75 and 1.5.
            for (double off = -width / 2.0; off <= width / 2.0 + 0.01; off += 0.75) {
                Vec3 at = ground.add(side.scale(off));
                GearFx.burst(level, at.add(0, 0.35, 0), ember, glow, 1.8F, 1, 0.06, 0.05);
                // wave plates on every other step
                if (beat % 2 == 0) GearFx.burst(level, at.add(0, 0.12, 0), "wave", glow, 2.2F, 1, 0.02, 0);
            }
            // slag on the odd steps, flying ground every third
            if (beat % 2 == 1) GearFx.burst(level, ground.add(0, 0.5, 0), "slag", glow, 1.4F, 1, 0.2, 0.12);
            if (beat % 3 == 0) GearFx.crumbs(level, ground, 8, width * 0.4);
        }

        AABB wall = new AABB(ground, ground).inflate(width / 2.0 + 1.0, 2.0, width / 2.0 + 1.0);
        for (LivingEntity foe : Strike.foes(level, player, wall)) {
            if (hit.contains(foe.getId())) continue;
            Vec3 delta = foe.position().subtract(ground);
            double along = delta.x * dir.x + delta.z * dir.z;
            double across = delta.x * side.x + delta.z * side.z;
            // Only foes within 0.9 of the front along the travel direction are hit.
            if (Math.abs(along) > 0.9) continue;
            if (Math.abs(across) > width / 2.0 + foe.getBbWidth() * 0.5) continue;
            // Feet more than 1.5 below the ground are skipped. The molten wave also misses
            // airborne foes more than 0.6 above it, so they can jump it.
            if (delta.y < -1.5 || (ignite && !foe.onGround() && delta.y > 0.6)) continue;
            hit.add(foe.getId());
            cast.hurt(foe, per);
            // The knockback source is one block behind the front, so foes are pushed along the
            // wave's direction.
            Strike.knock(foe, ground.subtract(dir), params.number("push", 0.35), params.number("lift", 0.55));
            cast.burn(foe);
            cast.afflict(foe);
            GearFx.burst(level, foe.position().add(0, foe.getBbHeight() * 0.6, 0), "spark", glow, 1.1F, 6, 0.25, 0.1);
        }
        return ground;
    }

    /** The roll: a wheel of glints turning as it crosses, with embers at its foot. */
    private static void roll(Cast cast, Vec3 ring, Vec3 dir, double traveled) {
        ServerLevel level = cast.level();
        double radius = 1.1;
        double phase = traveled / radius; // the wheel turns with the ground under it
        for (int spoke = 0; spoke < 10; spoke++) {
            double angle = phase + spoke * Math.PI * 2 / 10;
            // The wheel turns in the vertical plane along dir, centred one radius above the
            // ground.
            Vec3 rim = ring.add(dir.scale(Math.cos(angle) * radius)).add(0, radius + Math.sin(angle) * radius, 0);
            GearFx.burst(level, rim, "molten_glint", 0xFFC848, 1.0F, 1, 0, 0);
        }
        GearFx.burst(level, ring.add(0, 0.1, 0), "ember", 0xFF8A2A, 0.9F, 2, 0.2, 0.02);
        // Plays about once per two blocks travelled, depending on how the pace lands on half-block
        // steps.
        if ((int) Math.round(traveled * 2) % 4 == 0) GearFx.sound(level, ring, ModSounds.of("act.gear.forging.ring"), 0.8F, 0.6F);
    }

}
