package me.welbevik.unbound.client.space.combat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.render.BeamPainter;
import me.welbevik.unbound.client.render.BeamStyles;
import me.welbevik.unbound.client.render.BossBeamRenderer;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side gun effects: travelling bolts with muzzle and hit glows, rail lances, homing
 * torpedoes, shield rings and flashes, plus per-hardpoint recoil.
 */
public final class GunFx {
    private static final double SPEED = 14.0;
    private static final double SLUG = 9.0;
    private static final double LIFE = 20.0;
    private static final double FLASH = 2.0;
    private static final double SPLASH = 5.0;
    private static final double TONGUE = 3.4;
    private static final float FULL = 2.5F;

    private record Bolt(@Nullable WeakReference<ShipEntity> ship, int barrel, int count, @Nullable Muzzle source,
        Vec3 muzzle, Vec3 to, @Nullable WeakReference<Entity> target, Vec3 offset, boolean hit, boolean stone,
        boolean low, float power, int colour, double born, int seed) {
        /** Live aim point: the carried offset off the target's current position, or the
         *  fixed point when the target is unknown or gone. */
        Vec3 end(float partial) {
            Entity victim = target == null ? null : target.get();
            // A target that is dead, collected or never given falls back to the fixed end point.
            return victim != null && victim.isAlive() ? victim.getPosition(partial).add(offset) : to;
        }
    }

    /** Live muzzle position for shots not fired from a ship; {@code null} falls back to the
     *  position captured at firing. */
    @FunctionalInterface
    public interface Muzzle {
        @Nullable Vec3 at(float partial);
    }

    private static final List<Bolt> BOLTS = new ArrayList<>();
    private record Flash(Vec3 at, int colour, float size, double born, double life) {}
    private static final List<Flash> FLASHES = new ArrayList<>();

    /** Recoil settle time in ticks, and the last fire time of each of the two hardpoints per ship. */
    private static final double KICK = 3.0;
    private static final Map<ShipEntity, double[]> KICKS = new WeakHashMap<>();

    /** Ticks subtracted from the clock when drawing and lighting bolts. */
    public static volatile float rewind;

    static {
        // Registers feed with Stage when the class first loads. Nothing is pruned or lit before
        // that.
        Stage.source(GunFx::feed);
    }

    private GunFx() {}

    static void bolt(ShipEntity ship, int barrel, int count, Vec3 muzzle, @Nullable Entity target, boolean hit,
            boolean stone, float power, int colour) {
        // The oldest bolt is dropped first, so the list holds at most 97 bolts.
        if (BOLTS.size() > 96) BOLTS.removeFirst();
        long now = ship.level().getGameTime();
        // The muzzle argument becomes the bolt's end point (to) and the start is the barrel
        // position, so the stored offset is the end point relative to the target and the shot
        // keeps landing on the same spot of a moving target.
        BOLTS.add(new Bolt(new WeakReference<>(ship), barrel, count, null,
            ShipGuns.barrel(ship, barrel, count, 1f), muzzle,
            target == null ? null : new WeakReference<>(target),
            target == null ? Vec3.ZERO : muzzle.subtract(target.position()), hit, stone, !ship.inSpace(), power,
            colour, now, seeds++));
        // Weak map keyed by ship, so departed ships drop out on their own.
        int[] hards = ShipGuns.mount(ship).hard();
        // Only hardpoints 0 and 1 keep recoil times. Any other value fires without recoil.
        if (barrel < hards.length && hards[barrel] >= 0 && hards[barrel] < 2)
            KICKS.computeIfAbsent(ship, k -> new double[]{-100, -100})[hards[barrel]] = now;
    }

    private static int seeds;

    /**
     * A bolt from a muzzle with no ship behind it. It counts as a hit when an anchor is given.
     *
     * @param from    position of the muzzle at firing, used when the muzzle reports none
     * @param end     end point of the shot
     * @param anchor  entity the end point follows while it is alive, or null for a fixed point
     */
    public static void shot(Muzzle muzzle, Vec3 from, Vec3 end, @Nullable Entity anchor,
            float power, int colour, double now) {
        if (BOLTS.size() > 96) BOLTS.removeFirst();
        // A hit splash is drawn only when an anchor is given. With stone and low false, these
        // shots cast no lights.
        BOLTS.add(new Bolt(null, 0, 1, muzzle, from, end,
            anchor == null ? null : new WeakReference<>(anchor),
            anchor == null ? Vec3.ZERO : end.subtract(anchor.position()), anchor != null, false, false, power, colour,
            now, seeds++));
    }

    /** A torpedo flying a quadratic bezier from the launcher towards its target. */
    private static final class Torpedo {
        final WeakReference<Entity> target;
        final Vec3 from, bend;
        final double born, flight;
        final int seed;
        Vec3 aim; // last known target position; the burst happens here
        boolean burst;

        Torpedo(Entity target, Vec3 from, Vec3 bend, double born, double flight, int seed) {
            this.target = new WeakReference<>(target);
            this.from = from; this.bend = bend; this.born = born; this.flight = flight; this.seed = seed;
            aim = middle(target, 1f);
        }

        /** Position on the bezier at time now; its tangent, the flight direction, goes into aimOut[0]. */
        Vec3 at(double now, float partial, Vec3[] aimOut) {
            Entity victim = target.get();
            // A dead or collected target freezes aim at its last seen point, and the burst lands
            // there.
            if (victim != null && victim.isAlive()) aim = middle(victim, partial);
            // t2 runs from 0 to 1 over the flight. At t2 = 0.5 the point is 0.25 from + 0.5 ctrl +
            // 0.25 aim.
            double t2 = Mth.clamp((now - born) / flight, 0, 1);
            Vec3 ctrl = from.add(bend);
            // Derivative of the bezier, 2(1-t)(ctrl-from) + 2t(aim-ctrl). Its length does not
            // matter because only its direction is used.
            Vec3 dir = ctrl.subtract(from).scale(2 * (1 - t2)).add(aim.subtract(ctrl).scale(2 * t2));
            // A zero tangent cannot be normalised, so the direction falls back to +Z.
            aimOut[0] = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            return from.scale((1 - t2) * (1 - t2)).add(ctrl.scale(2 * t2 * (1 - t2))).add(aim.scale(t2 * t2));
        }
    }

    /** Aim point at the entity's mid-height; raiders report their own position. */
    private static Vec3 middle(Entity entity, float partial) {
        if (entity instanceof RaiderEntity raider) return raider.at(entity.level().getGameTime() + (double) partial);
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5, 0);
    }

    private record Rail(Vec3 from, Vec3 to, int colour, double born) {}
    private static final List<Rail> RAILS = new ArrayList<>();
    private static final double RAIL_LIFE = 9;

    public static void rail(ShipEntity ship, Vec3 to, int colour, double now) {
        ShipArsenal.Heavy heavy = ShipArsenal.arms(ship).driver();
        int hard = heavy == null ? -1 : heavy.hard();
        if (RAILS.size() > 16) RAILS.removeFirst();
        // With no driver, hardpoint -1 is passed and no recoil is recorded.
        RAILS.add(new Rail(ShipGuns.hardpoint(ship, hard, 1f), to, colour, now));
        if (hard >= 0 && hard < 2) KICKS.computeIfAbsent(ship, k -> new double[]{-100, -100})[hard] = now;
    }

    private static final List<Torpedo> TORPEDOES = new ArrayList<>();
    private static final int TORPEDO_FLAME = 0xFFC070;

    /** Launches count torpedoes, 4 ticks apart, on paths fanned around the nose towards the target. */
    public static void torpedoes(ShipEntity ship, Entity target, int count, int flight, double now) {
        ShipArsenal.Heavy heavy = ShipArsenal.arms(ship).torpedo();
        Vec3 muzzle = ShipGuns.hardpoint(ship, heavy == null ? -1 : heavy.hard(), 1f);
        Vec3 fore = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
        Vec3 right = fore.cross(new Vec3(0, 1, 0));
        // When the nose points straight up or down, the cross product vanishes, so X stands in as
        // the side axis.
        right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(fore);
        double span = middle(target, 1f).distanceTo(muzzle);
        // No more than 24 torpedoes fly at once. Launches past that are dropped without notice.
        for (int i = 0; i < count && TORPEDOES.size() < 24; i++) {
            // Launch paths are spread evenly around the nose. With one torpedo the angle is just
            // 0.6 rad.
            double angle = Math.PI * 2 * i / Math.max(1, count) + 0.6;
            Vec3 wobble = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
                .scale(Math.min(14, span * 0.22));
            TORPEDOES.add(new Torpedo(target, muzzle, fore.scale(span * 0.35).add(wobble),
                now + i * 4.0, flight, seeds++));
        }
    }

    private record Ring(WeakReference<Entity> around, int colour, float size, double born, double life) {}
    private static final List<Ring> RINGS = new ArrayList<>();

    public static void ring(Entity around, int colour, float size, double now, double life) {
        if (RINGS.size() > 12) RINGS.removeFirst();
        RINGS.add(new Ring(new WeakReference<>(around), colour, size, now, life));
    }

    /** Recoil for fires cued elsewhere. */
    static void recoil(ShipEntity ship, int hard, double now) {
        if (hard >= 0 && hard < 2) KICKS.computeIfAbsent(ship, k -> new double[]{-100, -100})[hard] = now;
    }

    /** Recoil amount (0..1): full at firing, settling back quadratically over KICK ticks.
     *  0 when the ship has not fired. */
    public static float kick(ShipEntity ship, int hard, float partial) {
        double[] kicks = KICKS.get(ship);
        if (kicks == null) return 0;
        // Hard must be 0 or 1 once the ship has an entry. The initial -100 puts t far past KICK,
        // so an unfired hardpoint gives 0.
        double t = ship.level().getGameTime() + partial - kicks[hard];
        if (t < 0 || t >= KICK) return 0;
        double k = 1 - t / KICK;
        // Quadratic settle. Halfway through KICK (t = 1.5) gives 0.25.
        return (float) (k * k);
    }

    /** A flash at every barrel of the ship's mount. */
    static void vent(ShipEntity ship) {
        ShipGuns.Mount mount = ShipGuns.mount(ship);
        for (int i = 0; i < mount.count(); i++)
            flash(ShipGuns.barrel(ship, i, mount.count(), 1f), 0xFF7A30, 1.6f,
                ship.level().getGameTime(), 12);
    }

    /** A brief bright mote at a world point; sized and faded in feed. */
    public static void flash(Vec3 at, int colour, float size, double now, double life) {
        if (FLASHES.size() > 48) FLASHES.removeFirst();
        FLASHES.add(new Flash(at, colour, size, now, life));
    }

    /** Where the bolt starts now: the live source, the ship's barrel, or the position
     *  captured at firing when neither is available. */
    private static Vec3 muzzle(Bolt bolt, float partial) {
        if (bolt.source() != null) {
            Vec3 at = bolt.source().at(partial);
            return at == null ? bolt.muzzle() : at;
        }
        ShipEntity ship = bolt.ship() == null ? null : bolt.ship().get();
        return ship == null || !ship.isAlive() ? bolt.muzzle()
            : ShipGuns.barrel(ship, bolt.barrel(), bolt.count(), partial);
    }

    public static void submit(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || RenderCompat.shadowPass()) return;
        float partial = cam.cameraEntityPartialTicks;
        // Rewind is taken off the drawing clock, so recently fired bolts may not have started yet
        // (negative age) and are skipped.
        double now = level.getGameTime() + (double) partial - rewind;
        // Wrapping the clock keeps the float small enough to hold fractional ticks for animation.
        float sync = (float) (now % 16384);
        long budget = System.nanoTime();
        heat(collector, pose, cam, level, partial, sync);
        heavy(collector, pose, cam, level, partial, now, sync);
        WeaponFx.submit(collector, pose, cam, level, partial, now, sync);
        // Returning here skips the counters, so frames without bolts are neither timed nor counted
        // in cpuMicros.
        if (BOLTS.isEmpty()) return;
        for (Bolt bolt : BOLTS) {
            double age = now - bolt.born();
            if (age < 0 || age >= LIFE) continue;
            Vec3 muzzle = muzzle(bolt, partial);
            Vec3 to = bolt.end(partial);
            Vec3 along = to.subtract(muzzle);
            double range = along.length();
            // Also keeps the division below away from a zero length.
            if (range < 1.0) continue;
            Vec3 fore = along.scale(1.0 / range);
            // Ticks for the slug to reach the end. At a range of 70 blocks that is 70 / 14 = 5
            // ticks.
            double flight = range / SPEED;
            // Distance travelled, capped at the end point. The trail behind it is at most SLUG
            // blocks and never reaches back past the muzzle.
            double head = Math.min(range, age * SPEED);
            // The travelling slug, drawn until it reaches the end point.
            if (age <= flight && head > 0.5) {
                Vec3 at = muzzle.add(fore.scale(head));
                paint(collector, pose, cam, level, "pulse", at, fore.scale(-Math.min(SLUG, head)),
                    bolt.colour(), (1.3f + 0.06f * bolt.power()) * near(at, cam.pos, 8),
                    1, 8f, 0, 0, bolt.seed(), sync);
            }
            if (age < FLASH) {
                // Goes from 1 to 0 over FLASH ticks. The tongue shrinks from 3.4 to 3.4 * 0.6 =
                // 2.04 blocks.
                float lit = (float) (1 - age / FLASH);
                paint(collector, pose, cam, level, "pulse_muzzle", muzzle,
                    fore.scale(TONGUE * (0.6 + 0.4 * lit)), bolt.colour(),
                    (0.9f + 0.04f * bolt.power()) * near(muzzle, cam.pos, 6), lit, 8f, 0, 0,
                    bolt.seed(), sync);
            }
            if (bolt.hit() && age >= flight && age < flight + SPLASH) {
                // The hit glow fades as 1 - dying² while its smear grows from 35% to 100% of 12.
                float dying = (float) ((age - flight) / SPLASH);
                paint(collector, pose, cam, level, "pulse_hit", to, fore.scale(-1), bolt.colour(),
                    FULL * (0.7f + 0.05f * bolt.power()) * near(to, cam.pos, 26), 1 - dying * dying, 0,
                    12f * (0.35f + 0.65f * dying), 4, bolt.seed(), sync);
            }
        }
        CPU_NANOS += System.nanoTime() - budget;
        CPU_FRAMES++;
    }

    /** Rail lances, torpedoes and shield rings. */
    private static void heavy(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam,
            ClientLevel level, float partial, double now, float sync) {
        for (Rail rail : RAILS) {
            double age = now - rail.born();
            if (age < 0 || age >= RAIL_LIFE) continue;
            float lit = (float) (1 - age / RAIL_LIFE);
            Vec3 along = rail.to().subtract(rail.from());
            // Skips rails shorter than a block, which also keeps normalize off a zero vector.
            if (along.lengthSqr() < 1.0) continue;
            paint(collector, pose, cam, level, "pulse", rail.from(), along, rail.colour(),
                (0.5f + 1.3f * lit) * near(rail.from(), cam.pos, 6), lit, 8f, 0, 16,
                (int) rail.born(), sync);
            if (age < 3.0) // muzzle flare
                paint(collector, pose, cam, level, "pulse_muzzle", rail.from(),
                    along.normalize().scale(5.44), rail.colour(),
                    1.7f * near(rail.from(), cam.pos, 6), (float) (1 - age / 3.0), 8f, 0, 0,
                    (int) rail.born(), sync);
            if (age < 6.0) { // impact glow
                float dying = (float) (age / 6.0);
                paint(collector, pose, cam, level, "pulse_hit", rail.to(), along.normalize().scale(-1),
                    rail.colour(), FULL * 1.3f * near(rail.to(), cam.pos, 26), 1 - dying * dying, 0,
                    12f * (0.35f + 0.65f * dying), 4, (int) rail.born(), sync);
            }
        }
        Vec3[] dir = new Vec3[1];
        for (Torpedo torpedo : TORPEDOES) {
            double age = now - torpedo.born;
            if (age < 0 || age >= torpedo.flight) continue;
            Vec3 at = torpedo.at(now, partial, dir);
            float lit = near(at, cam.pos, 16);
            // Not drawn within 4 blocks of the camera.
            if (at.distanceToSqr(cam.pos) > 16)
                paint(collector, pose, cam, level, "pulse_muzzle", at, dir[0].scale(-3.2),
                    TORPEDO_FLAME, 1.1f * lit * lit, 1, 8f, 0, 0, torpedo.seed, sync);
        }
        for (Ring ring : RINGS) {
            double age = now - ring.born();
            Entity victim = ring.around().get();
            // Rings need only their entity to still exist. A dead but uncollected entity keeps its
            // ring.
            if (age < 0 || age >= ring.life() || victim == null) continue;
            float spent = (float) (age / ring.life());
            Vec3 at = victim.getPosition(partial).add(0, victim.getBbHeight() * 0.5, 0);
            paint(collector, pose, cam, level, "pulse_shield", at, new Vec3(0, 1, 0), ring.colour(),
                FULL * ring.size() / 4f * near(at, cam.pos, 3), 1 - spent, 0,
                12f * (0.6f + 0.4f * spent), 4, victim.getId(), sync);
        }
    }

    /** Barrel glow while the guns are hot, across every muzzle of the mount. */
    private static void heat(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam,
            ClientLevel level, float partial, float sync) {
        GunsClient.fires((ship, glow, firing) -> {
            // Skips faint glows and ships from another level.
            if (glow < 0.06f || !ship.isAlive() || ship.level() != level) return;
            // Firing flickers red and orange; otherwise the ship's own gun colour.
            int heat = firing ? (Mth.sin(sync * 1.1f) > 0 ? 0xFF3A20 : 0xFF7A30)
                : GunsClient.colour(ship);
            ShipGuns.Mount mount = ShipGuns.mount(ship);
            Vec3 dir = Vec3.directionFromRotation(ship.getXRot(partial), ship.getYRot(partial));
            for (int i = 0; i < mount.count(); i++) {
                Vec3 at = ShipGuns.barrel(ship, i, mount.count(), partial);
                paint(collector, pose, cam, level, "pulse_heat", at, dir, heat,
                    FULL * (0.3f + 0.4f * glow) * near(at, cam.pos, 4),
                    firing ? 1f : 0.45f + 0.55f * glow, 0, 12f * (0.45f + 0.55f * glow), 4,
                    ship.getId() * 4 + i, sync);
            }
        });
    }

    /** Submits one beam from start along delta, placed relative to the camera and dimmed by daylight. */
    static void paint(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam, ClientLevel level,
            String style, Vec3 start, Vec3 delta, int colour, float radius, float lit, float depth,
            float smear, int chains, int seed, float sync) {
        // Beams that would be invisible are not submitted.
        if (radius <= 0.02f || lit <= 0.01f) return;
        BossBeamRenderer.State state = new BossBeamRenderer.State();
        state.start = start;
        state.end.set((float) delta.x, (float) delta.y, (float) delta.z);
        state.style = BeamStyles.of(style);
        state.color = colour;
        state.width = radius;
        state.power = lit;
        state.fired = depth;
        state.charge = smear;
        state.flags = chains;
        state.seed = seed;
        state.time = sync;
        // Daylight is sampled two blocks above the start.
        state.daylight = BossBeamRenderer.daylight(level, BlockPos.containing(start).above(2));
        pose.pushPose();
        // The beam is placed relative to the camera and drawn as a delta from its start.
        pose.translate(start.x - cam.pos.x, start.y - cam.pos.y, start.z - cam.pos.z);
        BeamPainter.paint(state, pose, collector, cam);
        pose.popPose();
    }

    /** A small heat glow at a point. */
    public static void ember(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam, Vec3 at,
            int colour, float size, float lit, int seed, float sync) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        paint(collector, pose, cam, level, "pulse_heat", at, new Vec3(0, 1, 0), colour,
            FULL * size * near(at, cam.pos, 4), lit, 0, 12f, 4, seed, sync);
    }

    /** A muzzle flame along fore. */
    public static void flame(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam, Vec3 at,
            Vec3 fore, int colour, float length, float lit, int seed, float sync) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        paint(collector, pose, cam, level, "pulse_muzzle", at, fore, colour,
            length * near(at, cam.pos, 5), lit, 8f, 0, 0, seed, sync);
    }

    /** A thin beam along run; skipped when run is 2 blocks or shorter. */
    public static void thread(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam, Vec3 from,
            Vec3 run, int colour, float lit, int seed, float sync) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && run.lengthSqr() > 4)
            paint(collector, pose, cam, level, "pulse", from, run, colour, 0.22f, lit, 8f, 0, 18, seed, sync);
    }

    /** A drive wake beam along a direction. */
    public static void wake(SubmitNodeCollector collector, PoseStack pose, CameraRenderState cam, Vec3 from,
            Vec3 along, int colour, float lit, int seed, float sync) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        paint(collector, pose, cam, level, "pulse", from, along, colour,
            1.1f * near(from, cam.pos, 5), lit, 8f, 0, 16, seed, sync);
    }

    /** 0 at the eye, rising with distance to 1 at span blocks away. */
    private static float near(Vec3 at, Vec3 eye, double span) {
        // Example: 4 blocks away with a span of 8 gives 0.5.
        return (float) Mth.clamp(at.distanceTo(eye) / span, 0, 1);
    }

    /** Average submit time per frame in microseconds since the last call; resets the counters. */
    public static float cpuMicros() {
        // CPU_NANOS also collects feed time, but only submit raises CPU_FRAMES, so the average is
        // feed plus submit cost per counted frame.
        float result = CPU_FRAMES == 0 ? 0 : CPU_NANOS / 1000f / CPU_FRAMES;
        CPU_NANOS = 0;
        CPU_FRAMES = 0;
        return result;
    }

    private static long CPU_NANOS;
    private static int CPU_FRAMES;

    private static void feed(Stage.Frame frame) {
        if (!RAILS.isEmpty())
            RAILS.removeIf(rail -> frame.time - rail.born() > RAIL_LIFE + 1);
        // Rings also go as soon as their entity has been collected.
        if (!RINGS.isEmpty()) RINGS.removeIf(ring -> frame.time - ring.born() > ring.life() + 1 || ring.around().get() == null);
        // A torpedo ends when its flight time is up, bursting once at its last aim point.
        for (int i = TORPEDOES.size() - 1; i >= 0; i--) {
            Torpedo torpedo = TORPEDOES.get(i);
            if (frame.time - torpedo.born < torpedo.flight) continue;
            TORPEDOES.remove(i);
            // Without a level the torpedo is still removed, but it never bursts.
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || torpedo.burst) continue;
            torpedo.burst = true;
            Vec3 impact = torpedo.aim;
            flash(impact, 0xFFFFFF, 4f, frame.time, 7);
            flash(impact, TORPEDO_FLAME, 7f, frame.time, 16);
            level.addParticle(new BossParticle(BossParticle.Kind.RING, TORPEDO_FLAME, 2.6f),
                impact.x, impact.y, impact.z, 0, 0, 0);
            for (int f = 0; f < Quality.cues(8); f++)
                level.addParticle(new BossParticle(
                    BossParticle.Kind.SPARK, f % 2 == 0 ? 0xFFFFFF : TORPEDO_FLAME, 1.2f),
                    impact.x, impact.y, impact.z, level.getRandom().nextGaussian() * 0.45,
                    level.getRandom().nextGaussian() * 0.4, level.getRandom().nextGaussian() * 0.45);
        }
        if (BOLTS.isEmpty() && FLASHES.isEmpty()) return;
        boolean glow = Quality.glow();
        Vec3 eye = frame.camera;
        long t0 = System.nanoTime();
        for (int i = BOLTS.size() - 1; i >= 0; i--) {
            Bolt bolt = BOLTS.get(i);
            double age = frame.time - bolt.born();
            // Flight here comes from the fixed points captured at firing, not the live ones submit
            // uses, so pruning and lighting can drift slightly from what is drawn.
            double flight = bolt.to().distanceTo(bolt.muzzle()) / SPEED;
            // A bolt is dropped 2 ticks after its last visible effect, or when its birth is over
            // 60 ticks ahead of the frame clock.
            if (age > Math.min(LIFE, flight + SPLASH) + 2 || age < -60) { BOLTS.remove(i); continue; }
            // Lights use the same rewound clock as drawing, so a muzzle light and its drawn flash
            // fade together.
            double shown = Math.max(0, age - rewind);
            // With glow off, bolts are still pruned above but no lights are cast.
            if (!glow) continue;
            // Muzzle light, only for bolts fired outside space.
            if (bolt.low() && shown < FLASH)
                frame.light(new Stage.Light(
                    muzzle(bolt, frame.partial), 4.5f, bolt.colour(), 0.7f * (float) (1 - shown / FLASH)));
            // Impact light at the bolt's end point.
            if (bolt.stone() && shown >= flight && shown < flight + SPLASH) {
                frame.light(new Stage.Light(
                    bolt.to(), 4.5f, bolt.colour(),
                    0.8f * (float) (1 - (shown - flight) / SPLASH)));
            }
        }
        for (int i = FLASHES.size() - 1; i >= 0; i--) {
            Flash flash = FLASHES.get(i);
            double age = frame.time - flash.born();
            // Flashes born more than 2 ticks ahead of the frame clock are dropped.
            if (age > flash.life() || age < -2) { FLASHES.remove(i); continue; }
            float spent = (float) (1 - Math.max(0, age) / flash.life());
            double dist = flash.at().distanceTo(eye);
            // Size floor grows with distance and is capped at half the distance.
            float paint = (float) Math.min(Math.max(flash.size(), dist * 0.02) * (1.6f - spent * 0.6f),
                dist * 0.5);
            // Fades out within a few blocks of the camera.
            float showing = (float) Mth.clamp((dist - 1.4) / 2.6, 0.0, 1.0);
            // A white core at half size that fades faster (spent²) than the coloured halo.
            frame.star(new Stage.Star(
                flash.at(), 0xFFFFFF, paint * 0.5f, spent * spent * showing));
            frame.star(new Stage.Star(
                flash.at(), flash.colour(), paint, spent * showing));
        }
        CPU_NANOS += System.nanoTime() - t0;
    }

    public static int live() {
        return BOLTS.size();
    }
}
