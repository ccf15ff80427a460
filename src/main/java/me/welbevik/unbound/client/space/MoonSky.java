package me.welbevik.unbound.client.space;

import java.util.Map;

import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Sky state for small worlds on a {@link SpaceMap} body: builds a rotation frame from the
 * body's spin axis and the sun direction, and for moons also places the parent body in the sky
 * and tracks the parent's shadow.
 */
public final class MoonSky {
    private MoonSky() {
    }

    /** Tilt of the sky frame, in degrees. */
    private static final float POLE = 42.0F;

    /** Default apparent size of the parent body, in degrees. */
    private static final float LOOM = 56.0F;

    /** Apparent size of the parent body in degrees, per body id. */
    private static final Map<String, Float> LOOMS = Map.of("titan", 32F, "pluto", 28F, "charon", 36F);

    /** Per-body overrides for the parent's apparent size, its tilt out of the orbit plane, and a sideways spin axis. */
    private static final Map<String, Look> LOOKS;

    /** Body to show as the parent for bodies that have none of their own. */
    private static final Map<String, String> ANCHORS;

    static {
        java.util.HashMap<String, Look> m = new java.util.HashMap<>();
        m.put("enceladus", new Look(46F, 6F, false));
        m.put("miranda", new Look(40F, 0F, true));
        m.put("triton", new Look(28F, 0F, false));
        m.put("titan", new Look(32F, 9F, false));
        LOOKS = java.util.Map.copyOf(m);
        java.util.HashMap<String, String> a = new java.util.HashMap<>();
        a.put("pluto", "charon");
        ANCHORS = java.util.Map.copyOf(a);
    }

    private record Look(float loom, float lift, boolean sideways) {
    }

    @Nullable
    private static String anchor;
    private static float loom = LOOM;
    private static float lift = 0F;

    /** Angle between the sun direction and the parent's noon plane, in radians. */
    private static float decline = 0F;

    /** Position of the viewer in space when this body is not a moon. */
    private static Vec3 eye = Vec3.ZERO;

    @Nullable
    private static ResourceKey<Level> cachedDimension;
    private static SpaceMap.@Nullable Body cachedBody;
    /** Throttles the retried body lookup for the wanderer dimension. */
    private static int wandererRetry;

    /** Sunward direction flattened onto the body's equator. */
    private static final Vector3f SUN = new Vector3f();
    /** Perpendicular to {@link #AXIS} and {@link #SUN}. */
    private static final Vector3f SIDE = new Vector3f();
    /** The body's spin axis. */
    private static final Vector3f AXIS = new Vector3f();

    /** The current sun angle, remapped by {@link #swift} on moons. */
    private static float sunAngle;
    /** Whether the current body has a parent shown in the sky. */
    private static boolean moon;
    /** Parent's spin axis, its noon direction, and the direction across both. */
    private static final Vector3f SPIN = new Vector3f();
    private static final Vector3f NOON = new Vector3f();
    private static final Vector3f CROSS = new Vector3f();
    private static Vec3 parentCenter = Vec3.ZERO;
    /** Distance from the parent's center at which it appears {@link #loom} degrees wide. */
    private static double distance;

    /**
     * Remaps the sun angle: stretched up to {@link #SWIFT_INNER} degrees from noon,
     * compressed from there to {@link #SWIFT_OUTER} degrees, unchanged beyond.
     */
    private static float swift(float radians) {
        float degrees = Mth.wrapDegrees(radians * Mth.RAD_TO_DEG);
        final float inside = SWIFT_INNER;
        final float outside = SWIFT_OUTER;
        final float swellTo = 31;
        float out = Math.abs(degrees);
        // Below 12.5 degrees the angle is scaled by 31/12.5 = 2.48, so 5 degrees becomes 12.4.
        // Between 12.5 and 48 it runs from 31 up to 48, so 30 becomes about 39.4. The pieces meet
        // at 12.5 and at 48, so the curve has no jumps.
        out = out <= inside ? out * (swellTo / inside)
                : out < outside
                        ? swellTo + (out - inside) * ((outside - swellTo) / (outside - inside))
                        : out;
        // The sign is kept, so angles on both sides of noon are remapped alike.
        return Math.copySign(out, degrees) * Mth.DEG_TO_RAD;
    }

    /** Inner bound of the remapped band in {@link #swift}, in degrees. */
    private static final float SWIFT_INNER = 12.5F;

    /** Outer bound of the remapped band in {@link #swift}, in degrees. */
    private static final float SWIFT_OUTER = 48F;

    /**
     * The space body for the given level, cached per dimension; null when the level is not a
     * small world with a body.
     */
    public static SpaceMap.@Nullable Body body(@Nullable ClientLevel level) {
        if (level == null) {
            return null;
        }

        ResourceKey<Level> current = level.dimension();
        // A null cache never equals a key, so the first call always looks the body up. The frame
        // is rebuilt only when the dimension changes or the wanderer retry finds a body.
        if (!current.equals(cachedDimension)) {
            cachedDimension = current;
            cachedBody = SmallWorlds.is(Worlds.of(current)) ? SpaceMap.bodyOf(current) : null;
            if (cachedBody != null) {
                frame(cachedBody);
            }
        }

        // The wanderer may have no body yet; retry the lookup once every 32 calls.
        if (cachedBody == null && current.equals(Worlds.WANDERER.dimension()) && (wandererRetry++ & 0x1F) == 0) {
            // The counter may overflow. 2^32 is a multiple of 32, so the mask keeps the same
            // spacing across the wrap.
            cachedBody = SpaceMap.bodyOf(current);
            if (cachedBody != null) {
                frame(cachedBody);
            }
        }
        return cachedBody;
    }

    public static boolean active(@Nullable ClientLevel level) {
        return body(level) != null;
    }

    public static boolean active() {
        return active(Minecraft.getInstance().level);
    }

    /** Whether the given body is the one the player is currently on. */
    public static boolean hides(SpaceMap.Body body) {
        // Compares by reference with the cached body.
        return body == cachedBody && active();
    }

    /** Whether the main camera is in water. */
    public static boolean submerged() {
        return Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER;
    }

    /** The space dimension the level's body belongs to, or the solar system when there is none. */
    public static ResourceKey<Level> space(ClientLevel level) {
        SpaceMap.Body body = body(level);
        return body == null ? SpaceMap.SOLAR_SYSTEM : SpaceMap.spaceOf(body);
    }

    /** The viewer's position in space. */
    public static Vec3 eye() {
        if (cachedBody == null) {
            return Vec3.ZERO;
        }

        if (!moon) {
            return eye;
        }
        Vector3f toParent = toParent();
        // Steps back from the parent's center, opposite the parent direction, by distance, so the
        // parent fills loom degrees at the current sun angle.
        return parentCenter.subtract(toParent.x() * distance, toParent.y() * distance, toParent.z() * distance);
    }

    /** Strength of the diamond-ring effect at the parent's limb, 0..1. */
    public static float diamond() {
        if (cachedBody == null || !moon || !active()) {
            return 0.0F;
        }
        // Narrow peak as the sun angle passes 27.8 degrees.
        float openness = (Math.abs(Mth.wrapDegrees(sunAngle * Mth.RAD_TO_DEG)) - 27.8F) / 0.17F;
        // Equals 1 at exactly 27.8 degrees and falls to 0 at 0.17 degrees to either side.
        return Math.max(0.0F, 1.0F - openness * openness);
    }

    /** How far the parent covers the sun, 0..1. */
    public static float eclipse() {
        if (cachedBody == null || !moon || !active()) {
            return 0.0F;
        }
        // Angle between the sun and parent directions: the cosine product combines the
        // out-of-plane offset with the turn along the orbit. The clamp keeps acos from returning
        // NaN after float rounding.
        float angle = (float) Math.acos(Mth.clamp(Mth.cos(decline + lift) * Mth.cos(sunAngle), -1.0F, 1.0F));
        // Coverage ramps over 5 degrees. With loom 56 it is full below 24.5 degrees and zero above
        // 29.5.
        return Mth.clamp((loom * 0.5F + 1.5F - angle * Mth.RAD_TO_DEG) / 5.0F, 0.0F, 1.0F);
    }

    /** Daylight level, 0..1, dimmed by {@link #eclipse}. */
    public static float daylight() {
        if (cachedBody == null) {
            return 0.0F;
        }
        // Full daylight while the cosine is at least 0.4, about 66 degrees from noon, and dark
        // past 90.
        float rise = Mth.clamp(Mth.cos(sunAngle) * 2.5F, 0.0F, 1.0F);
        return rise * (1.0F - eclipse());
    }

    /** Haze tint for hazy worlds, white otherwise. */
    public static Vector4f veil() {
        if (!hazy()) {
            return new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
        }

        float light = daylight();
        // Mth.lerp takes the factor first. At night the tint is (1, 0.74, 0.62, 0.20) and at full
        // day (1, 0.86, 0.66, 0.36).
        return new Vector4f(1.0F, Mth.lerp(light, 0.74F, 0.86F), Mth.lerp(light, 0.62F, 0.66F), Mth.lerp(light, 0.20F, 0.36F));
    }

    /** Whether the current world is Titan. */
    public static boolean hazy() {
        return cachedBody != null && cachedBody.id().equals("titan") && active();
    }

    /** Whether the given body is the parent shown in the current sky. */
    public static boolean parent(SpaceMap.Body body) {
        return moon && cachedBody != null && body.id().equals(anchor);
    }

    /** Direction toward the parent for the current sun angle. */
    private static Vector3f toParent() {
        // NOON and CROSS are orthonormal, so this stays unit length. At sun angle 0 it equals
        // NOON, and it turns toward negative CROSS as the angle grows.
        Vector3f pole = new Vector3f(NOON).mul(Mth.cos(sunAngle)).sub(new Vector3f(CROSS).mul(Mth.sin(sunAngle)));
        if (lift == 0.0F) {
            return pole;
        }
        // Tilt out of the turning plane, toward the negative spin axis.
        return pole.mul(Mth.cos(lift)).sub(new Vector3f(SPIN).mul(Mth.sin(lift))).normalize();
    }

    /** Takes the sun angle from the render state and turns the stars off. */
    public static void adjust(ClientLevel level, Camera camera, SkyRenderState state) {
        if (!active(level)) {
            return;
        }

        // Only moons get the remapped angle. Stars are switched off on every active small world.
        sunAngle = moon ? swift(state.sunAngle) : state.sunAngle;
        state.starBrightness = 0.0F;
    }

    /** The sky rotation as a 4x4 matrix. */
    public static Matrix4f rotation() {
        return new Matrix4f(turn());
    }

    /** Transforms a sky direction into space coordinates. */
    public static Vector3f toSpace(Vector3f towardAstro) {
        // The frame is orthonormal, so its transpose is its inverse. JOML writes the result into
        // the argument, which is changed and returned.
        return turn().transpose().transform(towardAstro);
    }

    private static Matrix3f turn() {
        if (!moon && cachedBody != null && cachedBody.id().equals("wanderer")) {
            return WandererSky.turn();
        }

        // The sky pole is tilted 42 degrees from vertical, within the y-z plane.
        float carry = POLE * Mth.DEG_TO_RAD;
        float sin = Mth.sin(carry), cos = Mth.cos(carry);

        Vector3f north = new Vector3f(0, sin, -cos);
        Vector3f up = new Vector3f(0, cos, sin);
        Vector3f west = new Vector3f(-1, 0, 0);
        if (moon) {
            Vector3f toSun = toParent();
            // Parent spin with its component along the parent direction removed. It stays nonzero
            // while lift is short of 90 degrees.
            Vector3f west2 = new Vector3f(SPIN).sub(new Vector3f(toSun).mul(toSun.dot(SPIN))).normalize();
            Vector3f north2 = new Vector3f(west2).cross(toSun);
            // Maps the parent direction to the tilted north and the flattened parent spin to up.
            return new Matrix3f(north, up, new Vector3f(up).cross(north)).mul(new Matrix3f(toSun, west2, north2).transpose());
        }

        float sunCos = Mth.cos(sunAngle), sunSin = Mth.sin(sunAngle);
        Vector3f sunDirection = new Vector3f(up).mul(sunCos).add(new Vector3f(west).mul(sunSin));
        Vector3f horizonNorth = new Vector3f(up).mul(sunSin).sub(new Vector3f(west).mul(sunCos));

        // Maps the flattened sun to the sun's place in the sky, SIDE to the horizon north and the
        // spin axis to the tilted north, so the sky turns around that pole by sunAngle.
        return new Matrix3f(sunDirection, horizonNorth, north).mul(new Matrix3f(SUN, SIDE, AXIS).transpose());
    }

    /** Builds the sky frame for the given body and, if it has one, its parent. */
    private static void frame(SpaceMap.Body body) {
        Vec3 wLocal = body.axis();
        Vec3 radius = body.center();

        // Every per-body field is reset first, so nothing from the previous body carries over when
        // no parent is found.
        eye = radius;
        moon = false;
        // A real parent wins. ANCHORS only fills in bodies without one, such as pluto showing
        // charon.
        anchor = body.parent() != null ? body.parent() : ANCHORS.get(body.id());
        loom = LOOMS.getOrDefault(body.id(), LOOM);
        Look look = LOOKS.get(body.id());
        lift = 0F;
        // A Look overrides the LOOMS size. Lift is stored in radians.
        if (look != null) {
            loom = look.loom();
            lift = look.lift() * Mth.DEG_TO_RAD;
        }

        decline = 0F;
        if (anchor != null) {
            SpaceMap.Body parent = SpaceMap.byId(anchor);
            // An anchor id with no body leaves moon false, so the sky uses the plain spin frame.
            if (parent != null) {
                Vec3 pivot = parent.axis().normalize();
                if (look != null && look.sideways()) {
                    // Use world up, flattened onto the plane perpendicular to the parent's axis.
                    Vec3 toward = new Vec3(0, 1, 0);
                    Vec3 sideways = toward.subtract(pivot.scale(toward.dot(pivot)));
                    // Falls back to a vector across Z when the parent's axis points straight up.
                    if (sideways.lengthSqr() < 1.0e-6) {
                        sideways = pivot.cross(new Vec3(0, 0, 1));
                    }
                    pivot = sideways.normalize();
                }

                Vec3 sunward = SpaceMap.sunward(parent.center());
                // Decline is the sun's elevation above the plane perpendicular to pivot. The clamp
                // keeps asin in range.
                decline = (float) Math.asin(Mth.clamp(sunward.dot(pivot), -1, 1));
                Vec3 flattened = sunward.subtract(pivot.scale(sunward.dot(pivot)));
                // When the sun lies along pivot there is no noon direction, so a vector across
                // pivot is used.
                if (flattened.lengthSqr() < 1.0e-6) {
                    flattened = pivot.cross(new Vec3(0, 0, 1));
                }
                Vec3 toward = flattened.normalize();
                Vec3 sideways = pivot.cross(toward);
                // SPIN, NOON and CROSS form a right-handed frame with CROSS = SPIN × NOON.
                SPIN.set((float) pivot.x, (float) pivot.y, (float) pivot.z);
                NOON.set((float) toward.x, (float) toward.y, (float) toward.z);
                CROSS.set((float) sideways.x, (float) sideways.y, (float) sideways.z);
                parentCenter = parent.center();
                // Distance at which the parent spans loom degrees, but no farther than the body really is.
                distance = Math.min(parent.radius() / Math.sin(Math.toRadians(loom * 0.5)), parent.center().distanceTo(body.center()));
                // With loom 56 the distance is radius / sin 28 degrees, about 2.13 parent radii.
                moon = true;
            }
        }

        Vec3 sunward = SpaceMap.sunward(radius);
        Vec3 flatSun = sunward.subtract(wLocal.scale(sunward.dot(wLocal)));
        // Same fallback for when the sun lies along the body's own axis.
        if (flatSun.lengthSqr() < 1.0e-6) {
            flatSun = wLocal.cross(new Vec3(0, 0, 1));
        }
        flatSun = flatSun.normalize();
        Vec3 flatOther = wLocal.cross(flatSun);
        AXIS.set((float) wLocal.x, (float) wLocal.y, (float) wLocal.z);
        SUN.set((float) flatSun.x, (float) flatSun.y, (float) flatSun.z);
        SIDE.set((float) flatOther.x, (float) flatOther.y, (float) flatOther.z);
    }
}
