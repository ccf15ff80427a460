package me.welbevik.unbound.client.flight;

import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.rocket.FlightPath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * The camera shown while the local player rides a rocket, framing the rocket by flight phase and
 * easing back to the player's own view after leaving it.
 */
public final class FlightCamera {

    /** A camera position and rotation in world space. */
    public record Shot(Vec3 position, float yaw, float pitch) {

        /**
         * Yaw follows the game's convention: 0 faces +Z and 90 faces -X. Pitch is negative when
         * looking up.
         */
        static Shot looking(Vec3 from, Vec3 at) {
            Vec3 to = at.subtract(from);
            float yaw = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
            float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
            return new Shot(from, yaw, pitch);
        }

        /**
         * Yaw takes the short way across the ±180 wrap. Pitch is interpolated directly.
         */
        Shot blend(Shot other, float t) {
            return new Shot(position.lerp(other.position, t),
                    Mth.rotLerp(t, yaw, other.yaw), Mth.lerp(t, pitch, other.pitch));
        }
    }

    /** Period, in milliseconds, of the shake's time base. */
    private static final long SHAKE_LOOP = 100_000L;

    /** Returning control over this many seconds, so the view does not snap back to the player. */
    private static final float RELEASE = 1.2f;
    /** Degrees per second the camera circles the rocket. */
    private static final float ORBIT = 9f;

    @Nullable
    private static Shot last;
    private static long releasedAt = -1L;
    private static boolean flying;

    private FlightCamera() {}

    /** Whether this client's camera is taken. */
    public static boolean active() {
        return flying || last != null;
    }

    /** The rocket this client is riding, if any. */
    @Nullable
    public static RocketEntity rocket() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !(player.getVehicle() instanceof RocketEntity rocket)) return null;
        return rocket;
    }

    /** Where the camera sits and looks for this frame, or null when the player's own view is used. */
    @Nullable
    public static Shot shot(float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            last = null;
            flying = false;
            return null;
        }

        RocketEntity rocket = rocket();
        if (rocket != null) {
            flying = true;
            // Clears any running release so the next exit starts a fresh blend.
            releasedAt = -1L;
            last = shake(of(rocket, partialTick), rocket, partialTick);
            return last;
        }

        flying = false;
        if (last == null) return null;

        if (releasedAt < 0) releasedAt = Util.getMillis();
        // Goes from 0 to 1 over 1.2 s. At 600 ms it is 0.5, and the smoothstep maps that to 0.5.
        float progress = (Util.getMillis() - releasedAt) / 1000f / RELEASE;
        if (progress >= 1f) {
            last = null;
            return null;
        }
        // No easing back while the space scene is showing.
        if (SpaceScene.active()) { last = null; return null; }

        Vec3 eye = player.getEyePosition(partialTick);
        Shot mine = new Shot(eye, player.getViewYRot(partialTick), player.getViewXRot(partialTick));
        // Blends from the last rocket shot, which stays fixed during release, toward the player's
        // live eye view.
        return last.blend(mine, smooth(progress));
    }

    private static Shot of(RocketEntity rocket, float partialTick) {
        FlightPath.Phase phase = rocket.phase();
        float t = (rocket.phaseTicks() + partialTick) / 20f;
        int height = rocket.structure().height();
        BlockPos base = rocket.base();
        Vec3 at = new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        Vec3 lift = at.add(0, rocket.altitude(partialTick), 0);
        // The middle of the hull, which the camera looks at.
        Vec3 object = lift.add(0, height * 0.5, 0);
        float range = 5f + height * 1.05f;
        float spin = rocket.getYRot() + 205f;
        float windup = FlightPath.Phase.COUNTDOWN.ticks() / 20f;

        // Sinking or surfacing: the camera stays on the ground and circles instead of following.
        FlightPath.Course course = rocket.course();
        if ((course.sinks() && (phase == FlightPath.Phase.ASCENT || phase == FlightPath.Phase.DEPARTING))
                || (course.surfaces() && (phase == FlightPath.Phase.ARRIVING || phase == FlightPath.Phase.DESCENT))) {
            // Continues the countdown's orbit angle at half speed. Departing adds the full ascent
            // time so the angle carries on from where ascent left it.
            float angle = spin + ORBIT * (windup + (switch (phase) {
                case ASCENT -> t;
                case DESCENT -> t;
                case DEPARTING -> FlightPath.Phase.ASCENT.ticks() / 20f + t;
                default -> 0f;
            }) * 0.5f);
            Vec3 window = onGround(rocket, at, angle, range * 0.9f, 2.2f);
            // The look target follows the hull down only to 1.5 blocks below the base.
            double water = Math.max(rocket.altitude(partialTick), -1.5);
            return Shot.looking(window, at.add(0, water + height * 0.4, 0));
        }

        return switch (phase) {
            case COUNTDOWN, LANDED -> {
                Vec3 position = onGround(rocket, at, spin + ORBIT * t, range, 1.8f);
                yield Shot.looking(position, object);
            }
            case ASCENT, DEPARTING -> {
                float climb = phase == FlightPath.Phase.ASCENT
                        ? t
                        : FlightPath.Phase.ASCENT.ticks() / 20f + t;
                // Starts on the ground and swings up to orbit the rising hull.
                Vec3 fromGround = onGround(rocket, at, spin + ORBIT * windup, range, 1.8f);
                Vec3 orbit = lift.add(around(spin + ORBIT * (windup + climb * 0.6f), range * 0.95f))
                        .add(0, -range * 0.28 + height * 0.3, 0);
                // Stays on the ground until 2.6 s into the climb and has fully swung up by 5.0 s.
                float swing = smooth((climb - 2.6f) / 2.4f);
                Vec3 kept = object.add(0, -height * 0.25 * swing, 0);
                yield Shot.looking(fromGround.lerp(orbit, swing), kept);
            }
            case ARRIVING, DESCENT -> {
                float descent = phase == FlightPath.Phase.DESCENT ? t : 0f;
                // Starts above the rocket and settles onto a ground spot near the end of the descent.
                float steep = spin + 40f + ORBIT * descent * 0.6f;
                Vec3 fromAbove = lift.add(around(steep, range))
                        .add(0, range * 0.3 + height * 0.5, 0);
                Vec3 tower = onGround(rocket, at, spin + 40f + ORBIT * (FlightPath.Phase.DESCENT.ticks() / 20f) * 0.6f, range * 1.15f, height * 0.9f + 2f);
                // Begins settling 5.5 s before the descent ends and finishes 2.5 s before it.
                float settle = smooth((descent - (FlightPath.Phase.DESCENT.ticks() / 20f - 5.5f)) / 3f);
                Vec3 kept = object.add(0, -height * 0.2 * settle, 0);
                yield Shot.looking(fromAbove.lerp(tower, settle), kept);
            }
        };
    }

    private static Vec3 around(float degrees, float range) {
        float a = degrees * Mth.DEG_TO_RAD;
        // Points the offset along the same yaw convention as the shot's rotation.
        return new Vec3(-Mth.sin(a) * range, 0, Mth.cos(a) * range);
    }

    /** A point near the ground at a bearing from the center, turned aside when that spot is blocked. */
    private static Vec3 onGround(RocketEntity rocket, Vec3 center, float degrees, float range, float standoff) {
        return spot(rocket, center, degrees + shift(rocket, center, degrees, range, standoff), range, standoff);
    }

    private static Vec3 spot(RocketEntity rocket, Vec3 center, float degrees, float range, float standoff) {
        Vec3 at = center.add(around(degrees, range));
        int top = rocket.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(at.x), Mth.floor(at.z));
        // The heightmap top is only used when it is above the world floor and under 12 blocks
        // above the centre. Otherwise the centre height is used.
        double ground = top > rocket.level().getMinY() && top < center.y + 12 ? top + 1.2 : center.y;
        // Never lower than the standoff above the centre.
        return new Vec3(at.x, Math.max(center.y + standoff, ground), at.z);
    }

    /**
     * Bearing offsets tried, in order of preference, to find a camera spot that is neither inside a
     * block nor cut off from the rocket.
     */
    private static final float[] SHIFTS = {0f, 30f, -30f, 60f, -60f, 90f, -90f, 125f, -125f, 180f};
    private static int shiftedFor = -1;
    private static boolean shiftedLanding;
    private static float shifted;

    private static float shift(RocketEntity rocket, Vec3 center, float degrees, float range, float standoff) {
        FlightPath.Phase phase = rocket.phase();
        boolean landing = phase == FlightPath.Phase.ARRIVING || phase == FlightPath.Phase.DESCENT
                || phase == FlightPath.Phase.LANDED;
        // Chosen once per rocket and per landing state; re-scoring every frame would make the view jump.
        if (rocket.getId() == shiftedFor && landing == shiftedLanding) return shifted;

        Vec3 to = center.add(0, rocket.structure().height() * 0.5, 0);
        float best = 0f;
        double score = Double.MAX_VALUE;
        for (float shift : SHIFTS) {
            Vec3 spot = spot(rocket, center, degrees + shift, range, standoff);
            // Each degree of turn costs 0.5 and each block away from the wanted height costs 10. A
            // spot inside a block adds 1000 and a blocked view adds 300. For example, a clear spot
            // 30 degrees off (15) beats a blocked straight spot (300). Ties keep the earlier
            // offset.
            double cost = Math.abs(shift) * 0.5 + Math.abs(spot.y - center.y - standoff) * 10;
            if (!rocket.level().getBlockState(BlockPos.containing(spot)).getCollisionShape(rocket.level(), BlockPos.containing(spot)).isEmpty()) {
                cost += 1000;
            } else if (rocket.level().clip(new ClipContext(spot, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS) {
                cost += 300;
            }
            if (cost < score) {
                score = cost;
                best = shift;
            }
        }
        shiftedFor = rocket.getId();
        shiftedLanding = landing;
        return shifted = best;
    }

    /** Shakes the camera while the engines burn, with a strength depending on the phase. */
    private static Shot shake(Shot shot, RocketEntity rocket, float partialTick) {
        if (!rocket.burning()) return shot;
        FlightPath.Phase phase = rocket.phase();
        float t = rocket.phaseTicks() + partialTick;
        float power;
        switch (phase) {
            // The countdown shake ramps in over the final 30 ticks to 0.12.
            case COUNTDOWN -> power = 0.12f * Mth.clamp((t - (FlightPath.Phase.COUNTDOWN.ticks() - 30)) / 30f, 0f, 1f);
            // The ascent shake eases from 0.3 down to 0.08 over the first 80 ticks.
            case ASCENT -> power = Mth.lerp(Mth.clamp(t / 80f, 0f, 1f), 0.3f, 0.08f);
            // The descent shake grows from 0.05 to 0.22 over the last 60 ticks before touchdown.
            case DESCENT -> power = Mth.lerp(Mth.clamp((FlightPath.Phase.DESCENT.ticks() - t) / 60f, 0f, 1f), 0.22f, 0.05f);
            default -> power = 0.06f;
        }
        // Time is mapped to 0..2π over a 100 s loop. Because the multipliers below are whole
        // numbers, every sine returns to the same value at the wrap and the shake never jumps.
        double time = Util.getMillis() % SHAKE_LOOP * (Math.PI * 2 / SHAKE_LOOP);
        // Two sines per axis, so the offset reaches at most twice the power, in degrees.
        float yaw = (float) (Math.sin(time * 653.0) + Math.sin(time * 1066.0 + 1.3)) * power;
        float pitch = (float) (Math.sin(time * 844.0 + 0.7) + Math.sin(time * 1257.0)) * power;
        return new Shot(shot.position(), shot.yaw() + yaw, shot.pitch() + pitch);
    }

    private static float smooth(float slant) {
        float clamp = Mth.clamp(slant, 0f, 1f);
        // Smoothstep: 0.25 gives 0.156 and 0.5 gives 0.5, with zero slope at both ends.
        return clamp * clamp * (3f - 2f * clamp);
    }
}
