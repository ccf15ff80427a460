package me.welbevik.unbound.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.space.MoonSky;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.depths.LowSun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The seam between us and the shader-pack mods (Iris and its forks).
 *
 * <p>Each of our render pipelines is told which shader-pack program draws it,
 * or is left alone. A pipeline of ours that {@link #PROGRAMS} and
 * {@link #PREFIXES} do not know is reported in the development environment.
 * Runtime failures warn and disable the seam: the game then behaves as without
 * a shader mod.
 *
 * <p>Everything is reached by reflection, so there is no compile dependency on
 * the shader mod.
 */
public final class RenderCompat {
    private RenderCompat() {}

    /** Iris programs, named as the constants of
        {@code net.irisshaders.iris.api.v0.IrisProgram}. */
    public enum Program {
        SKY_TEXTURED,
        EMISSIVE_ENTITIES,
        PARTICLES_TRANSLUCENT,
        ENTITIES_TRANSLUCENT,
        BEACON_BEAM,
        /** Not assigned to any program. */
        NONE
    }

    /** Keyed by pipeline path under the unbound namespace. */
    private static final Map<String, Program> PROGRAMS = Map.ofEntries(
            Map.entry("pipeline/sky_canvas", Program.SKY_TEXTURED),
            Map.entry("pipeline/sky_canvas_behind", Program.NONE),
            Map.entry("pipeline/space_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/space_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/realm_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/realm_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/stellar_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/stellar_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/weave_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/weave_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/deep_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/deep_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/anomaly_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/anomaly_sky_glow", Program.SKY_TEXTURED),
            // The behind twins are left to no program.
            Map.entry("pipeline/anomaly_sky_behind", Program.NONE),
            Map.entry("pipeline/anomaly_sky_glow_behind", Program.NONE),
            Map.entry("pipeline/station_sky", Program.SKY_TEXTURED),
            Map.entry("pipeline/station_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/station_sky_behind", Program.NONE),
            Map.entry("pipeline/station_sky_glow_behind", Program.NONE),
            Map.entry("pipeline/comet_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/comet_sky_body", Program.SKY_TEXTURED),
            Map.entry("pipeline/comet_sky_glow_behind", Program.NONE),
            Map.entry("pipeline/comet_sky_body_behind", Program.NONE),
            Map.entry("pipeline/emitter_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/emitter_sky_body", Program.SKY_TEXTURED),
            Map.entry("pipeline/emitter_sky_glow_behind", Program.NONE),
            Map.entry("pipeline/emitter_sky_body_behind", Program.NONE),
            Map.entry("pipeline/planet_rings", Program.SKY_TEXTURED),
            Map.entry("pipeline/planet_rings_shade", Program.SKY_TEXTURED),
            Map.entry("pipeline/weather_sky_glow", Program.SKY_TEXTURED),
            Map.entry("pipeline/weather_sky_glow_behind", Program.NONE),
            Map.entry("pipeline/weather_bolt", Program.NONE),
            Map.entry("pipeline/anomaly_small", Program.NONE),
            Map.entry("pipeline/anomaly_overlay", Program.NONE),
            // Exact paths for the boss beams rather than a prefix.
            Map.entry("pipeline/boss_beam_glow", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/boss_beam_body", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/boss_beam_shade", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/ray_glow", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/ray_body", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/field_glow", Program.EMISSIVE_ENTITIES),
            Map.entry("pipeline/field_tint", Program.EMISSIVE_ENTITIES),
            // The stored twins, unlike the rest of the field family, get no program.
            Map.entry("pipeline/field_glow_stored", Program.NONE),
            Map.entry("pipeline/field_tint_stored", Program.NONE),
            Map.entry("pipeline/cloud_veil", Program.NONE));

    /** Prefix rules, consulted only when no exact path in {@link #PROGRAMS} matches. */
    private static final Map<String, Program> PREFIXES = Map.of(
            "pipeline/flight_", Program.NONE,
            "pipeline/moment_", Program.NONE);

    // Whether a shader pack is in use is asked at most this often (milliseconds).
    private static final long CHECK_EVERY = 250;
    /**
     * This is half of Long.MIN_VALUE, so now - checkedAt cannot overflow. With MIN_VALUE itself
     * the difference would wrap negative, look recent, and skip the first real check.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;
    private static long checkedAt = NEVER;
    private static boolean pack;

    /** When set, {@link #shaderPack()} answers true regardless. */
    private static boolean pretend;

    private static boolean broken;
    private static @Nullable Object api;
    private static @Nullable Method inUse;
    private static @Nullable Method inShadow;
    /**
     * Path set that keeps each pipeline from being assigned more than once.
     */
    private static final Set<String> ASSIGNED = new HashSet<>();

    /** Whether Sodium is present. */
    public static boolean sodium() {
        return Services.RENDER.sodium();
    }

    /** Whether a shader mod is present at all. Presence is not usage: see
        {@link #shaderPack()}. */
    public static boolean shaders() {
        return Services.RENDER.shaders();
    }

    /**
     * Whether a shader pack is in use right now. The answer is cached for
     * {@link #CHECK_EVERY} milliseconds; after a failure it stays false.
     */
    public static boolean shaderPack() {
        // pretend is checked first, so it wins even after a failure has set broken.
        if (pretend) return true;
        if (broken || !Services.RENDER.shaders()) return false;
        long now = Util.getMillis();
        // Between checks, the cached answer is returned, even if the pack was switched in the
        // meantime.
        if (now - checkedAt < CHECK_EVERY) return pack;
        checkedAt = now;
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            pack = Boolean.TRUE.equals(isShaderPackInUse().invoke(api()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // broken is shared with shadowPass(). One failure here turns off both queries for the
            // rest of the session. Plain-sky handling has its own flag.
            broken = true;
            pack = false;
            ModCommon.LOGGER.warn("Cannot ask the shader mod whether a shader pack is in use: the mod behaves as without it", e);
        }
        return pack;
    }

    /** Whether the shader mod is drawing its shadow pass; false on any failure. */
    public static boolean shadowPass() {
        if (broken || !Services.RENDER.shaders()) return false;
        try {
            if (inShadow == null) {
                inShadow = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                        .getMethod("isRenderingShadowPass");
            }
            return Boolean.TRUE.equals(inShadow.invoke(api()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            ModCommon.LOGGER.warn("Cannot ask the shader mod whether it draws shadows: the mod behaves as without it", e);
            return false;
        }
    }

    // ---- pack-off rendering -----------------------------------------------

    private static final Map<ResourceKey<Level>, Object> PLAIN_IDS = new HashMap<>();
    private static boolean plainBroken;

    /** When false, {@link #plain(ClientLevel)} never applies. */
    public static boolean plainSkies = true;

    /**
     * Whether shader packs should not be applied in this level: any space
     * dimension of ours, the aboard dimension, a level under the moon sky, a
     * low-sun level, or one of our levels whose sky is black where the camera is.
     */
    public static boolean plain(@Nullable ClientLevel level) {
        // Turning plainSkies off makes every level non-plain, and plainDimension() then returns
        // null.
        if (level == null || !plainSkies) return false;
        ResourceKey<Level> dimension = level.dimension();
        // Only the mod's own dimensions.
        if (!"unbound".equals(dimension.identifier().getNamespace())) return false;
        if (!SpaceMap.isSpace(dimension)
                && !Aboard.DIMENSION.equals(dimension)
                && !MoonSky.active(level)) {
            // A low-sun level is plain without sampling the sky color.
            if (LowSun.is(level)) return true;
            // Otherwise plain only where the sky at the camera is black.
            Vector3fc fogColor = level.environmentAttributes().getValue(
                    EnvironmentAttributes.SKY_COLOR,
                    Minecraft.getInstance().gameRenderer.mainCamera().position());
            // A sky counts as black when red, green and blue sum below 0.01. A missing color is
            // not plain.
            return fogColor != null && fogColor.x() + fogColor.y() + fogColor.z() < 0.01F;
        }
        return true;
    }

    /**
     * The shader mod's dimension id for the current level when it is
     * {@link #plain(ClientLevel)}, built once per dimension; null otherwise or
     * after a failure.
     */
    public static @Nullable Object plainDimension() {
        if (plainBroken) return null;
        ClientLevel level = Minecraft.getInstance().level;
        if (!plain(level)) return null;
        try {
            // One id per dimension key, built on first use and never removed.
            Object id = PLAIN_IDS.get(level.dimension());
            if (id == null) {
                var identifier = level.dimension().identifier();
                id = Class.forName("net.irisshaders.iris.shaderpack.materialmap.NamespacedId")
                        .getConstructor(String.class, String.class)
                        .newInstance(identifier.getNamespace(), identifier.getPath());
                PLAIN_IDS.put(level.dimension(), id);
                ModCommon.LOGGER.debug("Shader packs are not applied in {}: it renders as without a pack", identifier);
            }
            return id;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            plainBroken = true;
            // plainBroken is separate from broken, so this failure leaves the pack and shadow
            // queries working.
            ModCommon.LOGGER.warn("Cannot give the shader mod an own dimension key: shader packs draw the mod's space dimensions", e);
            return null;
        }
    }

    /**
     * A vanilla rendering pipeline for a dimension id handed out by
     * {@link #plainDimension()}, or null for any other.
     */
    public static @Nullable Object plainPipeline(@Nullable Object dimension) {
        // Only ids handed out by plainDimension() qualify. Every call constructs a new pipeline
        // object.
        if (plainBroken || dimension == null || !PLAIN_IDS.containsValue(dimension)) return null;
        try {
            return Class.forName("net.irisshaders.iris.pipeline.VanillaRenderingPipeline")
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            plainBroken = true;
            ModCommon.LOGGER.warn("Cannot give the shader mod a plain pipeline: shader packs draw the mod's space dimensions", e);
            return null;
        }
    }

    /** Makes {@link #shaderPack()} answer true while set. */
    public static void pretend(boolean pretend) {
        RenderCompat.pretend = pretend;
    }

    public static boolean pretending() {
        return pretend;
    }

    /**
     * The seam itself: called for every built pipeline, and assigns ours to
     * their program once each when a shader mod is present.
     */
    public static void built(RenderPipeline pipeline) {
        Identifier location = pipeline.getLocation();
        // Only pipelines in the unbound namespace under pipeline/ are handled. All others pass
        // through untouched.
        if (!"unbound".equals(location.getNamespace()) || !location.getPath().startsWith("pipeline/")) return;
        Program program = program(location.getPath());
        if (program == null) {
            // Outside development, a pipeline with no mapping is skipped without any log.
            if (Services.PLATFORM.isDevelopmentEnvironment()) {
                ModCommon.LOGGER.warn(
                        "Render pipeline {} has no shader-pack program: add it to RenderCompat.PROGRAMS (docs/compat.md)",
                        location);
            }
            return;
        }
        // Paths are recorded before assign runs, so an assignment that fails is never retried.
        // NONE pipelines and sessions without a shader mod never reach assign.
        if (program == Program.NONE || !Services.RENDER.shaders() || !ASSIGNED.add(location.getPath())) return;
        assign(pipeline, program);
    }

    /**
     * An exact path always beats a prefix. PREFIXES has no iteration order, so overlapping
     * prefixes would match arbitrarily; the current two do not overlap.
     */
    private static @Nullable Program program(String path) {
        Program exact = PROGRAMS.get(path);
        if (exact != null) return exact;
        for (var row : PREFIXES.entrySet()) {
            if (path.startsWith(row.getKey())) return row.getValue();
        }
        return null;
    }

    private static void assign(RenderPipeline pipeline, Program program) {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Object value = iris.getField(program.name()).get(null);
            Object irisApi = api();
            irisApi.getClass().getMethod("assignPipeline", RenderPipeline.class, iris).invoke(irisApi, pipeline, value);
            ModCommon.LOGGER.debug("Shader packs draw render pipeline {} as {}", pipeline.getLocation(), program);
        } catch (InvocationTargetException e) {
            // The shader mod's own rejection.
            ModCommon.LOGGER.warn("The shader mod refused render pipeline {}", pipeline.getLocation(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            ModCommon.LOGGER.warn("Cannot tell the shader mod how to draw render pipeline {}", pipeline.getLocation(), e);
        }
    }

    private static Object api() throws ReflectiveOperationException {
        if (api == null) {
            // The instance is cached only once the lookup has returned something; a null result is
            // looked up again on the next call.
            api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
        }
        return api;
    }

    private static Method isShaderPackInUse() throws ReflectiveOperationException {
        if (inUse == null) {
            inUse = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                    .getMethod("isShaderPackInUse");
        }
        return inUse;
    }
}
