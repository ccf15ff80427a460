package me.welbevik.unbound.client.event;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.sky.CelestialBody;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.util.Since;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Celestial bodies added or replaced by events, plus light for the supernova. */
public final class EventSky {
    private EventSky() {}

    /**
     * One sprite to draw: the body's size and placement, the sprite, its angle in radians, and an
     * RGBA colour whose alpha carries the fade.
     */
    public record Drawn(CelestialBody body, Identifier sprite, float angle, Vector4f color) {}

    private static final float SUN = 11.0f;
    private static final float MOON = 7.0f;

    /**
     * Any visible solar eclipse hides the vanilla Sun, because the eclipse or corona sprite in
     * drawn() takes its place.
     */
    public static boolean hideSun(ClientLevel level) {
        return level.dimension().equals(Level.OVERWORLD)
            && Events.find(level, "solar_eclipse") != null
            && Events.strength(level, "solar_eclipse") > 0.001f;
    }

    /**
     * The Moon is hidden only near full strength; below that the blood moon is drawn over it with
     * alpha equal to the strength.
     */
    public static boolean hideMoon(ClientLevel level) {
        return level.dimension().equals(Level.OVERWORLD) && Events.strength(level, "lunar_eclipse") >= 0.999f;
    }

    public static List<Drawn> drawn(ClientLevel level, float sunAngle, float moonAngle, float novaAngle, float paradeFade) {
        List<Drawn> list = new ArrayList<>();
        if (!level.dimension().equals(Level.OVERWORLD)) return list;
        // Seconds into the current day, from 0 to 1200; it wraps every 24000 ticks, so the sine
        // pulses below jump at the wrap.
        float time = (level.getGameTime() % 24000L) / 20.0f;

        // Solar eclipse: a pulsing corona at totality, otherwise the eclipse
        // frame matching the current strength.
        float solar = Events.strength(level, "solar_eclipse");
        if (solar > 0.001f) {
            // Frames 0 to 7 follow the strength; rounding reaches 8, the corona, from strength
            // 0.9375 up (8 × 0.9375 = 7.5).
            int eclipseFrame = Math.round(solar * ECLIPSE_FRAMES);
            if (eclipseFrame >= ECLIPSE_FRAMES) {
                // Corona alpha pulses between 0.8 and 1.0.
                float corona = 0.9f + 0.1f * Mth.sin(time * 1.3f);
                list.add(new Drawn(body("corona", SUN * 3.2f, 0, 0), ModCommon.id("corona"),
                    sunAngle, new Vector4f(1, 1, 1, corona)));
            } else {
                // The "a" frames for the first half of the event, "b" for the second.
                boolean firstHalf = ClientEvents.progress("solar_eclipse") < 0.5f;
                list.add(new Drawn(body("eclipse", SUN, 0, 0), ModCommon.id("eclipse_" + (firstHalf ? "a" : "b") + "_" + eclipseFrame),
                    sunAngle, new Vector4f(1, 1, 1, 1)));
            }
        }

        // Lunar eclipse: a blood moon fading in with the event.
        float lunar = Events.strength(level, "lunar_eclipse");
        if (lunar > 0.001f) {
            list.add(new Drawn(body("blood_moon", MOON, 0, 0), ModCommon.id("blood_moon"),
                moonAngle, new Vector4f(1, 1, 1, lunar)));
        }

        // Planet parade: five tinted planets strung out behind the Sun.
        float parade = Events.strength(level, "planet_parade");
        if (parade > 0.001f) {
            // With paradeFade at 0 the planets keep 12% of the strength; from paradeFade 2/3 up
            // they get all of it.
            float glow = parade * (0.12f + 0.88f * Mth.clamp(paradeFade * 1.5f, 0, 1));
            for (int i = 0; i < PARADE_OFFSETS.length; i++) {
                int tint = PARADE_TINTS[i];
                Vector4f color = new Vector4f(((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, (tint & 255) / 255f, glow);
                list.add(new Drawn(body("parade", PARADE_SIZES[i], 0, 0), ModCommon.id("venus_star"),
                    sunAngle + PARADE_OFFSETS[i] * Mth.DEG_TO_RAD, color));
            }
        }

        // Supernova: a flaring star with halo, glow, rays, a shock ring and an
        // echo, shifting from blue-white toward warm colours as it fades.
        float nova = Events.strength(level, "supernova");
        if (nova > 0.001f) {
            float flicker = 0.88f + 0.12f * Mth.sin(time * 2.1f);
            float angle = novaAngle + NOVA_OFFSET;
            float progress = ClientEvents.progress("supernova"); // 0 at the flare, 1 at the end
            // Maps progress onto 4 × 24000 ticks, so the timings below are in ticks after the
            // flare.
            float age = progress * 4 * 24000;
            // Ramps up quickly right after the flare and swells briefly in size.
            float blast = age < 400 ? Math.max(nova, Mth.clamp(age / 20f, 0, 1)) : nova;
            // Starts at 2.1 times the size and falls back toward 1; at age 90 it is about 1.4.
            float swell = 1 + 1.1f * (float) Math.exp(-age / 90f);
            // Brightness falls linearly to half by the end of the event.
            float intensity = blast * (1f - 0.5f * progress);

            // Halo colour runs from blue-white (0.26, 0.46, 1.0) toward orange (1.0, 0.5, 0.2).
            float er = Mth.lerp(progress, 0.26f, 1.0f);
            float eg = Mth.lerp(progress, 0.46f, 0.5f);
            float eb = Mth.lerp(progress, 1.0f, 0.2f);
            // the outer halo and a mid glow
            list.add(new Drawn(body("nova_halo", 46 * swell, NOVA_TILT, NOVA_HEADING), ModCommon.id("anomaly/nova_glow"), angle,
                new Vector4f(er, eg, eb, 0.9f * intensity * flicker)));
            list.add(new Drawn(body("nova_glow", 20 * swell, NOVA_TILT, NOVA_HEADING), ModCommon.id("anomaly/nova_glow"), angle,
                new Vector4f(Mth.lerp(progress, 0.8f, 1.0f), Mth.lerp(progress, 0.9f, 0.88f),
                    Mth.lerp(progress, 1.0f, 0.62f), intensity * flicker)));
            // the star itself
            list.add(new Drawn(body("nova", 24 * swell, NOVA_TILT, NOVA_HEADING), ModCommon.id("anomaly/nova_star"), angle,
                new Vector4f(1, 1, 1, intensity * flicker)));
            // the rays, plus a longer and fainter copy that dims as the star brightens
            list.add(new Drawn(body("nova_rays", 96 * swell, NOVA_TILT, NOVA_HEADING), ModCommon.id("moment/nova_rays"), angle,
                new Vector4f(0.92f, 0.95f, 1.0f, 0.9f * intensity * flicker)));
            // Flicker lies between 0.76 and 1.0, so 1.76 - flicker moves in the opposite phase to
            // the other layers.
            list.add(new Drawn(body("nova_rays_far", 170 * swell, NOVA_TILT, NOVA_HEADING), ModCommon.id("moment/nova_rays"), angle,
                new Vector4f(Mth.lerp(progress, 0.6f, 1.0f), Mth.lerp(progress, 0.74f, 0.8f),
                    Mth.lerp(progress, 1.0f, 0.6f), 0.34f * intensity * (1.76f - flicker))));
            // Light cast on the world, only while the star is above the horizon.
            float altitude = novaDirection(novaAngle).y();
            // A short flash that decays over about 50 ticks, added to the steady light. The
            // horizon factor is 0 at altitude -0.05 and 1 from 0.25 up.
            novaLight = (0.4f * intensity + 0.45f * (float) Math.exp(-age / 50f))
                * Mth.clamp((altitude + 0.05f) / 0.3f, 0, 1);
            // Blends from 0xA8C4FF to 0xFFE0B0 as RRGGBB.
            novaColour = (int) Mth.lerp(progress, 168, 255) << 16 | (int) Mth.lerp(progress, 196, 224) << 8 | (int) Mth.lerp(progress, 255, 176);
            // Lets the scene light source see that the star was drawn recently.
            novaStamp = level.getGameTime();
            // an expanding shock ring shortly after the flare
            if (age < 1200) {
                // The ring grows from 14 to 164 degrees over 1200 ticks while its alpha falls off
                // quadratically.
                float it = age / 1200f;
                list.add(new Drawn(body("nova_shock", 14 + 150 * it, NOVA_TILT, NOVA_HEADING), ModCommon.id("anomaly/nova_echo"), angle,
                    new Vector4f(0.55f, 0.72f, 1.0f, 0.6f * (1 - it) * (1 - it) * blast)));
            }
            for (int i = 0; i < 1; i++) {
                float echo = 34 + 60 * progress;
                // The echo fades in between ages 60 and 260.
                float fade = 0.16f * intensity * (1f - progress * 0.6f) * Mth.clamp((age - 60) / 200f, 0, 1);
                list.add(new Drawn(body("nova_echo", echo, NOVA_TILT, NOVA_HEADING), ModCommon.id("anomaly/nova_echo"), angle,
                    new Vector4f(0.5f, 0.62f, 1.0f, fade)));
            }
        }

        return list;
    }

    private static final float NOVA_TILT = 30f;
    private static final float NOVA_HEADING = 40f;

    private static float novaLight;
    /**
     * Starts at the progress-0 colour.
     */
    private static int novaColour = 0xa8c4ff;
    private static long novaStamp = Long.MIN_VALUE;
    public static final int ECLIPSE_FRAMES = 8;

    // The supernova's offset from the celestial angle, in radians.
    private static final float NOVA_OFFSET = -2.1f;
    public static final Vector3f NOVA_DIRECTION = SkyFrame.direction(318f, 58f);
    /**
     * Planet spacing behind the Sun, in degrees, paired by index with PARADE_SIZES (angular
     * diameters) and PARADE_TINTS (RRGGBB).
     */
    private static final float[] PARADE_OFFSETS = {7f, 12.5f, 18.5f, 25.5f, 33.5f};
    private static final float[] PARADE_SIZES = {1.4f, 2.6f, 1.6f, 2.1f, 1.8f};
    private static final int[] PARADE_TINTS = {0xE8E8F0, 0xFFFFFF, 0xFFA070, 0xFFF0C8, 0xF8E0A0};

    /** Direction of the supernova at the given celestial angle, as a unit vector. */
    public static Vector3f novaDirection(float celestialAngle) {
        // Applied to the vector in reverse order: the spin by angle plus NOVA_OFFSET about X, then
        // the tilt about Z, then the -50° yaw about Y.
        return new Matrix4f()
            .rotateY(-50f * Mth.DEG_TO_RAD)
            .rotateZ(NOVA_TILT * Mth.DEG_TO_RAD)
            .rotateX(celestialAngle + NOVA_OFFSET)
            .transformDirection(new Vector3f(0, 1, 0)).normalize();
    }

    private static CelestialBody body(String id, float angularDiameterDegrees, float tilt, float headingYaw) {
        return new CelestialBody(ModCommon.id(id), angularDiameterDegrees, 0, 0, tilt, headingYaw, 1.0f, 0);
    }

    static {
        // Lights the overworld in the supernova's colour while it was drawn recently.
        MomentScene.source((shade, level, attachment, partialTick) -> {
            // The stamp is not kept per dimension, so the overworld check stops the light
            // elsewhere; the light also stops within 5 ticks of the last draw.
            if (novaLight > 0.01f && Math.abs(Since.elapsed(level.getGameTime(), novaStamp)) < 5
                && level.dimension().equals(Level.OVERWORLD))
                shade.light(novaLight, novaColour);
        });
    }
}
