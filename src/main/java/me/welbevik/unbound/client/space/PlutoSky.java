package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Pluto's sky: a haze band at the horizon and layered glow bands above it, brightest toward the
 * sun's azimuth. Nothing is painted outside Pluto or while {@link MoonSky#submerged()}.
 *
 * <p>Weather: {@code heart_breath} ({@link ClientWeather#strength}) brightens the bands, widens
 * them and can add a layer.
 */
final class PlutoSky {

    // Glow layers: centre elevation in degrees, width, peak alpha.
    private static final float[][] LAYERS = {
            {1.4f, 0.55f, 0.62f},
            {3.0f, 0.45f, 0.46f},
            {4.9f, 0.50f, 0.36f},
            {7.3f, 0.60f, 0.26f},
            {10.4f, 0.70f, 0.17f}};

    /**
     * Azimuth samples around the ring. The brightness array holds SEGMENTS + 1 entries, so band
     * can read i + 1 for the last segment; entry 48 sits at the same angle as entry 0.
     */
    private static final int SEGMENTS = 48;
    // Horizon haze colour.
    private static final int HAZE = 0x3F86F0;
    // Pale colour at the centre of each glow layer.
    private static final int PALE = 0xA8D0FF;

    private PlutoSky() {}

    static void paint(SkyMesh mesh, Vec3 eye, double seconds) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().equals(Worlds.PLUTO.dimension())
                || !MoonSky.active(level) || MoonSky.submerged()) return;

        // Sun direction in the planet's frame: its elevation and azimuth drive the bands.
        Matrix3f worldFromPlanet = new Matrix3f(MoonSky.rotation());
        // Band gets this transpose and applies it to every ring vertex. The transpose acts as the
        // inverse only while the matrix is a pure rotation.
        Matrix3f planetFromWorld = new Matrix3f(worldFromPlanet).transpose();
        Vec3 toSun = SpaceMap.sunward(eye);
        Vector3f axis = worldFromPlanet.transform(new Vector3f((float) toSun.x, (float) toSun.y, (float) toSun.z));
        // The clamp keeps asin from returning NaN when rounding pushes y just past ±1.
        float altitude = (float) Math.toDegrees(Math.asin(Mth.clamp(axis.y(), -1.0f, 1.0f)));
        double antiSunAz = Math.atan2(axis.z(), axis.x());

        // Strongest when the sun is near the horizon.
        float wedge = Mth.clamp(1.0f - Math.abs(altitude + 2.0f) / 16.0f, 0.0f, 1.0f);
        float hex = ClientWeather.strength("heart_breath");
        float surfaceBase = 0.07f + 0.09f * Mth.clamp(altitude / 10.0f, 0.0f, 1.0f) + 0.2f * hex;
        float falloff = 1.0f + 0.5f * hex;
        // The cap stops the extra weather layer from indexing past LAYERS.
        int layers = Math.min(LAYERS.length, Quality.layers(LAYERS.length) + (hex > 0.3f ? 1 : 0));
        // Brightness per azimuth sample, peaking toward the sun.
        float[] azimuths = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // Cubing the clamped cosine narrows the peak: 60 degrees off gives 0.125. The far half
            // only keeps the 0.16 floor.
            float gather = (float) Math.max(0.0, Math.cos(Math.PI * 2.0 * i / SEGMENTS - antiSunAz));
            azimuths[i] = surfaceBase + wedge * (0.16f + 0.84f * gather * gather * gather) * (0.75f + 0.45f * hex);
        }

        // Haze from below the horizon up, then fading out above.
        float limb = 2.5f * falloff;
        band(mesh, planetFromWorld, -9.0f, limb, azimuths, 0.5f, 0.5f, HAZE, HAZE);
        band(mesh, planetFromWorld, limb, 15.0f * falloff, azimuths, 0.5f, 0.0f, HAZE, HAZE);

        for (int k = 0; k < layers; k++) {
            float[] layer = LAYERS[k];
            // Each layer drifts slightly over time.
            float theta = layer[0] * falloff + 0.12f * (float) Math.sin(seconds * 0.05 + k * 1.7);
            float spread = layer[1];
            band(mesh, planetFromWorld, theta - spread, theta, azimuths, 0.0f, layer[2], HAZE, PALE);
            // The upper half is 1.6 times wider, so each layer fades out more slowly above its
            // centre than below.
            band(mesh, planetFromWorld, theta, theta + spread * 1.6f, azimuths, layer[2], 0.0f, PALE, HAZE);
        }
    }

    /** Ring band from {@code lo} to {@code hi} degrees of elevation, with the given lower/upper
     *  alphas and colours; alphas are scaled by the azimuth samples, capped at 1. */
    private static void band(SkyMesh mesh, Matrix3f worldFromPlanet, float lo, float hi, float[] azimuths,
                             float alphaInner, float alphaOuter, int colorInner, int colorOuter) {
        double loR = Math.toRadians(lo), hiR = Math.toRadians(hi);
        double sLo = Math.sin(loR), cLo = Math.cos(loR), sHi = Math.sin(hiR), cHi = Math.cos(hiR);
        Vector3f scratch = new Vector3f();
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2.0 * i / SEGMENTS;
            double a1 = Math.PI * 2.0 * (i + 1) / SEGMENTS;
            float w0 = Math.min(1.0f, azimuths[i]);
            float w1 = Math.min(1.0f, azimuths[i + 1]);
            int iRow0 = SkyMesh.argb(colorInner, alphaInner * w0);
            int oRow0 = SkyMesh.argb(colorOuter, alphaOuter * w0);
            int oRow1 = SkyMesh.argb(colorOuter, alphaOuter * w1);
            int iRow1 = SkyMesh.argb(colorInner, alphaInner * w1);

            // Corners go lo/a0, hi/a0, hi/a1, lo/a1, making one quad per segment.
            put(mesh, worldFromPlanet, scratch, cLo * Math.cos(a0), sLo, cLo * Math.sin(a0), iRow0);
            put(mesh, worldFromPlanet, scratch, cHi * Math.cos(a0), sHi, cHi * Math.sin(a0), oRow0);
            put(mesh, worldFromPlanet, scratch, cHi * Math.cos(a1), sHi, cHi * Math.sin(a1), oRow1);
            put(mesh, worldFromPlanet, scratch, cLo * Math.cos(a1), sLo, cLo * Math.sin(a1), iRow1);

            mesh.quads++;
        }
    }

    private static void put(SkyMesh mesh, Matrix3f worldFromPlanet, Vector3f scratch, double x, double y, double z, int argb) {
        worldFromPlanet.transform(scratch.set((float) x, (float) y, (float) z));
        mesh.vertex(scratch.x(), scratch.y(), scratch.z(), argb);
    }
}
