package me.welbevik.unbound.space.autopilot;

import me.welbevik.unbound.space.Orbit;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ship's flight on one leg, as an <b>exact trajectory</b>: every place the ship
 * can be is a closed-form function of time, so every reader of it agrees.
 *
 * <p>The profile per leg:
 * <ol>
 *   <li>accelerate from {@code v0} up to {@code cruise} ({@link #ACCEL_TICKS} full-throttle ticks to reach it),</li>
 *   <li>cruise at {@code cruise},</li>
 *   <li>brake so that it stops <i>exactly</i> at the target (constant deceleration, kinematics).</li>
 * </ol>
 * If the leg is short the cruise is skipped and it is a triangle (accelerate and
 * brake with the distance split between the two).
 *
 * <p>The camera turns from {@code yaw0}/{@code pitch0} to the leg's heading over
 * {@link #TURN} ticks.
 *
 * <p>Units are the ship's own: blocks·tick⁻² for acceleration, blocks·tick⁻¹
 * for velocity.
 */
public final class Voyage {

    /** Full-throttle ticks to reach cruise from a standstill. */
    private static final double ACCEL_TICKS = 40.0;

    /** Ticks to brake from cruise to a stop. */
    private static final double BRAKE_TICKS = 60.0;

    /** Ticks the camera takes to turn from the departure heading to the new one. */
    public static final int TURN = 30;

    public final ResourceKey<Level> space;
    public final Vec3 from;
    public final Vec3 course;
    public final double v0;
    public final double cruise;
    public final double length;
    public final long start;
    public final float yaw0;
    public final float pitch0;
    public final float yaw;
    public final float pitch;
    public final String target;
    /**
     * The constructor keeps jumpTicks and jump paired: jumpTicks is 0 exactly when jump is null.
     */
    public final int jumpTicks;
    public final @Nullable Vec3 jump;

    // ---- Durations of each phase, precomputed once ----
    private final double accel; // blocks/tick² (>0 acceleration, <0 deceleration)
    /**
     * t1, t2 and t3 count ticks after the jump, not since start; s1 and s2 are the distances
     * covered by t1 and t2.
     */
    private final double t1; // end of the leg's own acceleration
    private final double s1;
    private final double peak; // velocity after the acceleration (= cruise or triangle peak)
    private final double t2; // end of cruise
    private final double s2;
    private final double brake; // blocks/tick², deceleration
    private final double t3; // end of the trip

    /**
     * @param space      where it is flying
     * @param from       departure point
     * @param dir        the fixed direction of the leg (normalised here)
     * @param v0         velocity at departure
     * @param cruise     cruise velocity
     * @param length     blocks to the waypoint
     * @param start      the {@code gameTime} at which the leg — or the portal from which it is launched — starts
     * @param yaw0       heading at departure
     * @param pitch0     pitch at departure
     * @param yaw        camera heading on the leg
     * @param pitch      camera pitch on the leg
     * @param target     name of the waypoint (display)
     * @param jumpTicks  ticks of hyperwarp-transit BEFORE the trip starts ({@code 0} = none)
     * @param jump       departure portal: where it emerges from ({@code null} = none)
     */
    public Voyage(ResourceKey<Level> space, Vec3 from, Vec3 dir, double v0, double cruise,
            double length, long start, float yaw0, float pitch0, float yaw, float pitch,
            String target, int jumpTicks, @Nullable Vec3 jump) {
        this.space = space;
        this.from = from;
        // A zero or near-zero direction falls back to +Z, so normalize() never divides by a zero
        // length and the trajectory stays finite.
        this.course = dir.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : dir.normalize();
        // Negative speeds and lengths are clamped to zero, so a leg only runs forward along
        // course.
        this.v0 = Math.max(0.0, v0);
        this.cruise = Math.max(0.0, cruise);
        this.length = Math.max(0.0, length);
        this.start = start;
        this.yaw0 = yaw0;
        this.pitch0 = pitch0;
        this.yaw = yaw;
        this.pitch = pitch;
        this.target = target;
        // Without a portal there is no jump; with one but no time, there is no jump either.
        this.jumpTicks = jump == null ? 0 : Math.max(0, jumpTicks);
        this.jump = this.jumpTicks > 0 ? jump : null;

        // Out of a portal the ship comes at cruise.
        double vc = this.jump != null ? this.cruise : this.v0;
        // The 0.01 floor keeps a zero cruise from giving a zero rate, which would divide by zero
        // in sA, sB and sDec. For example, cruise 2 gives accel 0.05 and brake 2/60 ≈ 0.033.
        double accel = Math.max(this.cruise / ACCEL_TICKS, 0.01);
        double brake = Math.max(this.cruise / BRAKE_TICKS, 0.01);
        double vPeak; // maximum speed of the leg
        double sAccel; // blocks spent changing speed
        double sCruise; // blocks at vPeak
        double sBrake; // blocks braking to a stop
        double aCur; // rate of the first phase (0 = none)
        // A leg of (near) zero length has no phases: t3 stays 0, so the ship has arrived as soon
        // as any jump ends.
        if (this.length <= 1.0E-6) {
            vPeak = 0.0;
            sAccel = 0.0;
            sCruise = 0.0;
            sBrake = 0.0;
            aCur = 0.0;
        } else if (vc <= this.cruise) {
            // It has the room to reach cruise: is there cruise, or a triangle?
            double sA = (this.cruise * this.cruise - vc * vc) / (2 * accel); // accelerate to cruise
            double sB = this.cruise * this.cruise / (2 * brake); // brake to a stop
            if (sA + sB <= this.length) {
                vPeak = this.cruise; // there is cruise
            } else {
                // Triangle: sB(v) + sA(v) = L → peak² = (2·accel·L + vc²) / (1 + accel/brake)
                vPeak = Math.sqrt((this.length + vc * vc / (2 * accel)) / (1.0 / (2 * accel) + 1.0 / (2 * brake)));
            }
            // This happens when even braking from vc overshoots L. There is then no speed-up
            // phase, the whole leg is braking, and the brake rate is recomputed below to stop at
            // L.
            if (vPeak < vc) vPeak = vc; // it barely accelerates
            sAccel = (vPeak * vPeak - vc * vc) / (2 * accel);
            aCur = accel;
            // The stop is capped at what is left of the leg, so the three distances never sum to
            // more than length.
            double sStop = Math.min(this.length - sAccel, vPeak * vPeak / (2 * brake));
            sCruise = Math.max(0.0, this.length - sAccel - sStop);
            sBrake = this.length - sAccel - sCruise;
        } else {
            // It carries v > cruise: slow down to cruise first.
            double sDec = (vc * vc - this.cruise * this.cruise) / (2 * brake);
            double sB = this.cruise * this.cruise / (2 * brake);
            // With zero cruise, this branch would leave a cruise stretch at speed zero. The guard
            // sends it to braking over the whole leg instead.
            if (sDec + sB <= this.length && this.cruise > 1.0E-6) {
                vPeak = this.cruise;
                sAccel = sDec;
                aCur = -brake;
                sBrake = sB;
                sCruise = this.length - sDec - sB;
            } else {
                // Too close to slow down first: it keeps its speed and brakes over the whole leg.
                vPeak = vc;
                sAccel = 0.0;
                aCur = 0.0;
                sCruise = 0.0;
                sBrake = this.length;
            }
        }
        // After a deceleration to cruise, vEnd is the cruise speed; with no first phase it is the
        // start speed.
        double vEnd = aCur == 0.0 ? vc : vPeak;
        // The rate is recomputed from the distances actually chosen, so the closed forms in
        // travelled() meet s1 exactly. It is negative when slowing down to cruise.
        this.accel = sAccel <= 1.0E-9 ? 0.0 : (vEnd * vEnd - vc * vc) / (2 * sAccel);
        this.t1 = sAccel <= 1.0E-9 ? 0.0 : (vEnd - vc) / this.accel;
        this.s1 = sAccel;
        // With no first phase the leg continues at the start speed, and that speed becomes the
        // cruise and brake speed.
        this.peak = sAccel <= 1.0E-9 ? vc : vEnd;
        this.t2 = this.t1 + (this.peak > 1.0E-9 ? sCruise / this.peak : 0.0);
        this.s2 = this.s1 + sCruise;
        // The brake is derived from sBrake rather than taken from the nominal rate, so the ship
        // ends at length with zero speed. Example: vc 0, cruise 2, L 200 gives t1 40, t2 90, brake
        // 4/120 and t3 150.
        this.brake = sBrake <= 1.0E-9 ? 0.0 : this.peak * this.peak / (2 * sBrake);
        // Braking from peak to zero at a constant rate takes peak/brake ticks, which is
        // 2·sBrake/peak.
        this.t3 = this.t2 + (this.brake > 0 ? this.peak / this.brake : 0.0);
    }

    /** Ticks since the flight began — including the jump, if any. */
    private double since(double gameTime) {
        return gameTime - start;
    }

    /** Where the leg begins in open space (the portal, or the departure point). */
    public Vec3 departure() {
        return jump != null ? jump : from;
    }

    /** Still on the other side: set at the portal, departure can wait. */
    public boolean jumping(double gameTime) {
        double t = since(gameTime);
        return jump != null && t >= 0 && t < jumpTicks;
    }

    /** How far the jump has come in [0,1]. */
    public float jumpProgress(double gameTime) {
        if (jump == null) return 0f;
        return (float) Mth.clamp(since(gameTime) / jumpTicks, 0, 1);
    }

    /** Travelled distance on its leg (ticks already discounted of the jump). */
    public double travelled(double gameTime) {
        double t = since(gameTime) - jumpTicks;
        if (t <= 0) return 0.0;
        // The start speed (cruise out of a portal, v0 otherwise) is counted in vc·t.
        double vc = jump != null ? cruise : v0;
        if (t < t1) return vc * t + 0.5 * accel * t * t;
        if (t < t2) return s1 + peak * (t - t1);
        if (t < t3) {
            double td = t - t2;
            // The cap absorbs rounding near t3, so the ship never passes the waypoint.
            return Math.min(length, s2 + peak * td - 0.5 * brake * td * td);
        }
        return length;
    }

    /** Speed along the course (zero during the jump and after arrival). */
    public double speed(double gameTime) {
        double t = since(gameTime) - jumpTicks;
        if (t < 0) return 0.0;
        double vc = jump != null ? cruise : v0;
        if (t < t1) return vc + accel * t;
        if (t < t2) return peak;
        if (t < t3) return Math.max(0.0, peak - brake * (t - t2));
        return 0.0;
    }

    /** Where the ship is: at the departure point during the jump, then on the course. */
    public Vec3 position(double gameTime) {
        // During the jump the ship stays at from; once it ends, it appears at the portal, because
        // departure() is then jump.
        if (jump != null && since(gameTime) < jumpTicks) return from;
        return departure().add(course.scale(travelled(gameTime)));
    }

    public Vec3 velocity(double gameTime) {
        return course.scale(speed(gameTime));
    }

    /** Camera heading, turning the short way over the first {@link #TURN} ticks. */
    public float yaw(double gameTime) {
        // The result is not wrapped back into [-180, 180); only the difference takes the short way
        // round.
        return yaw0 + Mth.wrapDegrees(yaw - yaw0) * turned(gameTime);
    }

    public float pitch(double gameTime) {
        return Mth.lerp(turned(gameTime), pitch0, pitch);
    }

    private float turned(double gameTime) {
        // The turn clock starts at start, not after the jump, so when jumpTicks ≥ TURN the ship
        // emerges already facing its heading.
        float k = (float) Mth.clamp(since(gameTime) / TURN, 0, 1);
        // Smoothstep has zero slope at both ends; for example k = 0.25 gives about 0.16 and k =
        // 0.5 gives 0.5.
        return k * k * (3 - 2 * k); // smoothstep
    }

    public boolean arrived(double gameTime) {
        // The comparison uses t3, so a zero-length leg arrives the moment the jump is over.
        return since(gameTime) - jumpTicks >= t3;
    }

    /** Ticks of journey pending. */
    public double remainingTicks(double gameTime) {
        return Math.max(0.0, start + jumpTicks + t3 - gameTime);
    }

    /** Blocks to the waypoint. */
    public double remaining(double gameTime) {
        double r = length - travelled(gameTime);
        // During the jump, the stretch from the departure point to the portal is added and shrinks
        // linearly with the jump's progress.
        if (jump != null && since(gameTime) < jumpTicks) r += from.distanceTo(jump) * (1.0 - jumpProgress(gameTime));
        return Math.max(0.0, r);
    }

    /** Where the leg ends. */
    public Vec3 stop() {
        return departure().add(course.scale(length));
    }

    public double arrival() {
        return start + jumpTicks + t3;
    }

    /** The same voyage with its start moved {@code back} ticks earlier. */
    public Voyage advanced(double back) {
        // start is a whole tick count, so the shift is rounded. course is already unit length, so
        // normalising it again keeps it.
        return new Voyage(space, from, course, v0, cruise, length, start - Math.round(back), yaw0, pitch0, yaw, pitch,
                target, jumpTicks, jump);
    }

    // ------------------------------------------------------------------------
    // Persistence. Two formats: NBT and a compact string.
    // ------------------------------------------------------------------------

    public static Voyage hold(ResourceKey<Level> space, Vec3 pos, float yaw, float pitch, long gameTime) {
        // Zero length and zero speeds give t3 = 0, so the ship stays at pos with the same angles
        // at every tick.
        return new Voyage(space, pos, Orbit.direction(0, 0), 0.0, 0.0, 0.0, gameTime, yaw, pitch, yaw, pitch, "", 0, null);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("space", space.identifier().toString());
        put(tag, "from", from);
        put(tag, "course", course);
        tag.putDouble("v0", v0);
        tag.putDouble("cruise", cruise);
        tag.putDouble("length", length);
        tag.putLong("start", start);
        tag.putFloat("yaw0", yaw0);
        tag.putFloat("pitch0", pitch0);
        tag.putFloat("yaw", yaw);
        tag.putFloat("pitch", pitch);
        tag.putString("target", target);
        // jumpTicks is only written with a portal. Without one it reads back as 0, which is the
        // value the constructor would force anyway.
        if (jump != null) {
            tag.putInt("jumpTicks", jumpTicks);
            put(tag, "jump", jump);
        }
        return tag;
    }

    public static @Nullable Voyage load(@Nullable CompoundTag tag) {
        // A tag without a space is no voyage.
        if (tag == null || tag.isEmpty() || tag.getString("space").isEmpty()) return null;
        Identifier id = Identifier.tryParse(tag.getStringOr("space", ""));
        if (id == null) return null;
        // Missing vectors read as zero through get().
        Vec3 jump = tag.contains("jump") ? get(tag, "jump") : null;
        return new Voyage(ResourceKey.create(Registries.DIMENSION, id), get(tag, "from"),
                get(tag, "course"), tag.getDoubleOr("v0", 0), tag.getDoubleOr("cruise", 0),
                tag.getDoubleOr("length", 0), tag.getLongOr("start", 0), tag.getFloatOr("yaw0", 0),
                tag.getFloatOr("pitch0", 0), tag.getFloatOr("yaw", 0), tag.getFloatOr("pitch", 0),
                tag.getStringOr("target", ""), tag.getIntOr("jumpTicks", 0), jump);
    }

    /**
     * Compact form: the fields separated by {@code ';'}.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder(space.identifier().toString());
        // The field order is fixed: 0 space, 1–3 from, 4–6 course, 7–9 v0/cruise/length, 10 start,
        // 11–14 angles, 15 target, 16 jumpTicks, 17–19 the portal. decode() reads by these
        // positions.
        for (double v : new double[]{from.x, from.y, from.z, course.x, course.y, course.z,
                v0, cruise, length}) sb.append(';').append(v);
        sb.append(';').append(start).append(';').append(yaw0).append(';').append(pitch0)
                .append(';').append(yaw).append(';').append(pitch);
        // Trailer: target and jump ticks, then the portal if any.
        sb.append(';').append(target.replace(";", "")).append(';').append(jumpTicks);
        if (jump != null) sb.append(';').append(jump.x).append(';').append(jump.y)
                .append(';').append(jump.z);
        return sb.toString();
    }

    public static @Nullable Voyage decode(String s) {
        if (s.isEmpty()) return null;
        try {
            // Split WITHOUT swallowing trailing empty fields.
            String[] p = s.split(";", -1);
            Identifier id = Identifier.tryParse(p[0]);
            // The portal (optional, 17-19) never shifts the core fields.
            if (id == null || p.length < 17) return null;
            // With 18 or 19 fields the portal is ignored. A jumpTicks without a portal then
            // becomes 0 in the constructor.
            Vec3 jump = p.length >= 20
                    ? new Vec3(Double.parseDouble(p[17]), Double.parseDouble(p[18]), Double.parseDouble(p[19]))
                    : null;
            return new Voyage(ResourceKey.create(Registries.DIMENSION, id),
                    new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])),
                    new Vec3(Double.parseDouble(p[4]), Double.parseDouble(p[5]), Double.parseDouble(p[6])),
                    Double.parseDouble(p[7]), Double.parseDouble(p[8]), Double.parseDouble(p[9]),
                    Long.parseLong(p[10]), Float.parseFloat(p[11]), Float.parseFloat(p[12]),
                    Float.parseFloat(p[13]), Float.parseFloat(p[14]), p[15],
                    Integer.parseInt(p[16]), jump);
        } catch (RuntimeException malformed) {
            // Any parse error or missing field yields no voyage instead of an exception.
            return null;
        }
    }

    private static void put(CompoundTag tag, String key, Vec3 v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x);
        t.putDouble("y", v.y);
        t.putDouble("z", v.z);
        tag.put(key, t);
    }

    private static Vec3 get(CompoundTag tag, String key) {
        CompoundTag t = tag.getCompoundOrEmpty(key);
        // A missing vector or component reads as 0.
        return new Vec3(t.getDoubleOr("x", 0), t.getDoubleOr("y", 0), t.getDoubleOr("z", 0));
    }
}
