package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sky glow of the lantern at a fixed spot on Titan: two opposite rotating
 * beams of light and a disc with a soft corona.
 */
final class TitanSky {

    private static final BlockPos LANTERN = new BlockPos(552, 101, 472);
    private static final double X = LANTERN.getX() + 0.5;
    /**
     * The glow source is centred on the block and sits 3.5 above it.
     */
    private static final double Y = LANTERN.getY() + 3.5;
    private static final double Z = LANTERN.getZ() + 0.5;
    private static final double FAR = 900;
    /**
     * Full brightness within 520 horizontal blocks, falling to zero at FAR. At 710 it is (900 -
     * 710) / 380 = 0.5.
     */
    private static final double FULL = 520;
    private static final double LENGTH = 280;
    private static final double TURN = 14;
    private static final int LIGHT = 0xFFE4AC;
    private static final int CORE = 0xFFF6DC;

    private TitanSky() { }

    static void world(SkyMesh mesh, ClientLevel level, Vec3 eye, double t) {
        double hx = X - eye.x, hy = Y - eye.y, hz = Z - eye.z;
        double plan = Math.sqrt(hx * hx + hz * hz);
        if (plan > FAR) return;
        // Skip once the lantern's chunk is loaded and the lantern block is gone.
        if (level.getChunkSource().hasChunk(LANTERN.getX() >> 4, LANTERN.getZ() >> 4)
                && level.getBlockState(LANTERN).isAir()) return;
        // A rotation's transpose is its inverse, so this holds the reverse of MoonSky's rotation.
        IoSky.TO_SPACE.set(MoonSky.rotation()).transpose();
        // Fades out with horizontal distance and dims by day.
        float bright = (float) Mth.clamp((FAR - plan) / (FAR - FULL), 0, 1) * (0.7F + 0.3F * (1 - MoonSky.daylight()));
        // Always at least one layer, even if quality allows none.
        int layers = Math.max(1, Quality.layers(3));
        // The beams make one full turn every TURN time units.
        double swing = t * Mth.TWO_PI / TURN;
        // Best alignment over both beams. It is 0 below a cosine of 0.93, 1 when exactly in line,
        // and 0.5 at 0.965. The plan > 1 guard avoids dividing by a tiny distance.
        float dawn = 0;
        for (int lift = 0; lift < 2; lift++) {
            // The second beam is offset by π, pointing opposite.
            double ang = swing + Math.PI * lift;
            double dx = Math.cos(ang), dz = Math.sin(ang);
            // How closely the viewer lines up with this beam.
            if (plan > 1) dawn = Math.max(dawn, (float) Mth.clamp(((-hx * dx - hz * dz) / plan - 0.93) / 0.07, 0, 1));
            for (int l = 0; l < layers; l++) {
                // Core, middle and outer layers: widths 0.7, 1.8 and 3.6, alphas 1, 0.6 and 0.32.
                double w = l == 0 ? 0.7 : l == 1 ? 1.8 : 3.6;
                float a = l == 0 ? 1 : l == 1 ? 0.6F : 0.32F;
                int col = l == 0 ? CORE : LIGHT;
                // The ribbon rises 1.5% of LENGTH (4.2 blocks at the tip). It widens ninefold
                // toward the tip, and its alpha falls as (1 - f)^1.25 to zero.
                IoSky.ribbon(mesh, 8, (f, p) -> {
                    p[0] = hx + dx * LENGTH * f;
                    p[1] = hy + LENGTH * f * 0.015;
                    p[2] = hz + dz * LENGTH * f;
                }, f -> w * (1 + 8 * f),
                        f -> SkyMesh.argb(col, bright * a * (float) Math.pow(1 - f, 1.25)));
            }
        }
        // The lantern itself: a pale disc with a soft corona.
        double d = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (d > 6) {
            Vec3 c = IoSky.space(hx / d, hy / d, hz / d);
            Vec3[] basis = SkyMesh.basis(c);
            // atan(5 / d) is the angular radius of 5 blocks. The core fills 0.4 of it and the
            // corona reaches 2.4 times it.
            double r = Math.atan(5.0 / d) * (1 + 1.6 * dawn); // wider while inside a beam
            float disc = bright * (0.5F + 0.5F * dawn); // brighter while inside a beam
            mesh.annulus(c, basis[0], basis[1], 0, r * 0.4,
                    SkyMesh.argb(CORE, disc), SkyMesh.argb(LIGHT, disc * 0.6F), 14);
            mesh.annulus(c, basis[0], basis[1], r * 0.4, r * 2.4,
                    SkyMesh.argb(LIGHT, disc * 0.6F), SkyMesh.argb(LIGHT, 0), 14);
        }
    }
}
