/*
 * Decides whether a cast lands on the beat of a repeating tick cycle, judged after shifting the
 * clock back by the caster's latency, and turns that into a damage multiplier before firing a
 * beam. cast works out the beat and updates a per-player streak kept in a weak map, then hands the
 * result to fire. fire clips a ray against blocks and collects living targets whose padded boxes
 * the ray crosses. It hits them nearest first, up to the pierce count, then draws the beam, trail
 * particles and sounds and sends a cue to nearby players.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rhythm-timed beam: casts on the beat hit harder, pierce and build a streak; timing allows for latency. */
public final class PulseAbility implements Ability {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Each array holds the streak count and the latency-adjusted tick of the last cast; the
     * timestamp is updated on misses as well as beats.
     */
    private static final Map<ServerPlayer, long[]> STREAKS = new WeakHashMap<>(); // streak, last cast tick

    @Override
    public boolean cast(Cast cast) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        Params params = cast.params();
        int period = Math.max(4, params.whole("period", 16));
        int window = Math.max(0, params.whole("window", 2));
        // Latency is in milliseconds and one tick is 50 ms, so 120 ms rounds to 2 ticks; the beat
        // is judged at the tick the input probably left the client.
        long lagTicks = Math.round(Math.max(0, player.connection.latency()) / 50.0);
        long time = level.getGameTime() - lagTicks;
        int phase = (int) Math.floorMod(time, (long) period);
        // The window wraps around the start of the cycle: with period 16 and window 2, phases 0,
        // 1, 2, 14 and 15 count as on the beat.
        boolean beat = phase <= window || phase >= period - window;
        long[] streak = STREAKS.computeIfAbsent(player, p -> new long[2]);
        // A beat extends the streak only if the previous cast was at most two periods earlier (32
        // ticks by default); otherwise it restarts at 1. A miss resets it to 0.
        if (beat) streak[0] = time - streak[1] <= period * 2L ? streak[0] + 1 : 1;
        else streak[0] = 0;
        streak[1] = time;
        // The first beat in a streak earns no bonus. With the defaults, the third beat in a row
        // gives 2.0 × (1 + 0.1 × 2) = 2.4. The bonus stops at 4 steps, so the maximum is 2.8, and
        // a miss gives 0.5.
        double power = beat
                ? params.number("beat", 2.0)
                        * (1 + params.number("streak", 0.1)
                                * Math.min(Math.max(0, streak[0] - 1), params.whole("cap", 4)))
                : params.number("miss", 0.5);
        fire(cast, beat, power, (int) streak[0]);
        return true;
    }

    private static void fire(Cast cast, boolean beat, double power, int streak) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        Params params = cast.params();
        double range = params.number("range", 28.0);
        double radius = params.number("width", 0.35);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult wall = level.clip(
                new ClipContext(eye, eye.add(look.scale(range)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
        boolean block = wall.getType() != HitResult.Type.MISS;
        Vec3 end = block ? wall.getLocation() : eye.add(look.scale(range));

        List<LivingEntity> foes = new ArrayList<>();
        List<Vec3> points = new ArrayList<>();
        // The box spans the whole ray, widened by the beam radius plus one, and gathers
        // candidates; each one is then tested exactly against the segment.
        for (LivingEntity foe : Strike.foes(level, player, new AABB(eye, end).inflate(radius + 1))) {
            AABB padded = foe.getBoundingBox().inflate(radius + 0.2);
            // A clip that starts inside the box finds no entry point, so a foe already overlapping
            // the eye is hit at its box centre.
            Optional<Vec3> hit = padded.contains(eye)
                    ? Optional.of(foe.getBoundingBox().getCenter())
                    : padded.clip(eye, end);
            if (hit.isPresent()) {
                foes.add(foe);
                points.add(hit.get());
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < foes.size(); i++) order.add(i);
        // Sorting indices rather than foes keeps each foe paired with its hit point in the
        // parallel lists.
        order.sort(Comparator.comparingDouble(i -> points.get(i).distanceToSqr(eye)));

        // On the beat the beam hits the configured pierce count plus one (at least one); a miss
        // always stops at the first foe.
        int pierce = beat ? Math.max(1, params.whole("pierce", 0) + 1) : 1;
        int core = cast.color(0x9FD8FF);
        int tint = beat ? 0xF4FBFF : core;
        float damage = (float) (params.decimal("damage", 5f) * power);
        int hits = 0;
        for (int i : order) {
            if (hits >= pierce) break;
            LivingEntity foe = foes.get(i);
            Vec3 motion = foe.getDeltaMovement();
            cast.hurt(foe, damage);
            foe.setDeltaMovement(motion.add(look.scale(beat ? 0.35 : 0.1)));
            foe.syncVelocity = true;
            foe.needsSync = true;
            Vec3 struck = points.get(i);
            // 6.25 is 2.5 squared, so hits within 2.5 blocks of the eye get half-size sparks and
            // no ring.
            boolean point = struck.distanceToSqr(eye) < 6.25;
            GearFx.burst(level, struck, "spark", tint,
                    (beat ? 1.3f : 0.8f) * (point ? 0.5f : 1f), beat ? 10 : 4, 0.2, 0.12);
            if (beat && !point) GearFx.burst(level, struck, "ring", core, 1.4f, 1, 0, 0);
            // Moving the end to each struck point makes the beam stop at the last foe it hit.
            end = struck;
            hits++;
        }
        // If the beam still had pierce to spare after hitting something, it reaches on to the
        // wall; with no hits the end set earlier stays.
        if (hits < pierce && hits > 0 && block) end = wall.getLocation();

        // The pulse is drawn as a beam starting beside the player, offset from the eye.
        Vec3 side = look.cross(UP);
        // Looking straight up or down makes the cross product almost zero, so the offset falls
        // back to the x axis.
        Vec3 outward = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 muzzle = eye.add(look.scale(0.9)).add(outward.scale(0.35)).add(0, -0.25, 0);
        BossBeam pulse = BossBeam.spawn(level, muzzle, "pulse", tint, beat ? 0.7f : 0.35f);
        // The low bits record what the beam ended on: 2 for a foe, 1 for a block, 0 for open air.
        int kind = (hits > 0 ? 2 : block ? 1 : 0) | 0x10;
        pulse.aim(muzzle, null, end, kind);
        Vec3 point = end;
        // The beam is re-aimed on each of the next four ticks unless it has already been removed,
        // and it fades on tick 5.
        for (int step = 1; step <= 4; step++) {
            GearTasks.later(level, step, () -> {
                if (!pulse.isRemoved()) pulse.aim(muzzle, null, point, kind);
            });
        }
        GearTasks.later(level, 5, pulse::fade);
        Vec3 delta = end.subtract(muzzle);
        double len = delta.length();
        if (len > 2.0) {
            Vec3 dir = delta.scale(1 / len);
            // The first ring particle sits 2 blocks out from the muzzle; after that they are
            // spaced 2 blocks apart on a beat and 4 on a miss.
            for (double along = 2.0; along < len; along += beat ? 2.0 : 4.0) {
                Vec3 seg = muzzle.add(dir.scale(along));
                level.sendParticles(GearFx.particle(cast.particle("ring"), core, beat ? 0.7f : 0.45f),
                        seg.x, seg.y, seg.z, 1, 0, 0, 0, 0);
            }
        }
        if (beat) {
            GearFx.sound(level, player.position(), ModSounds.of("act.gear.pulse"), 1.2f,
                    (float) Math.min(2.0, 1.2 + streak * 0.1));
            GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.5f, 2.0f);
        } else {
            GearFx.sound(level, player.position(), ModSounds.of("act.gear.pulse.off"), 0.8f, 0.6f);
        }
        GearFx.sound(level, player.position(), params.text("sound", ""), 1.0f, 1.0f);

        StarGearCuePayload beam = StarGearCuePayload.pulse(player.getId(), beat, streak, core);
        for (ServerPlayer viewer : level.players()) {
            // Distances are compared squared, so only players within 64 blocks receive the cue.
            if (viewer.distanceToSqr(player) < 64 * 64) Services.NETWORK.sendToPlayer(viewer, beam);
        }
    }
}
