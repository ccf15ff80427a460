package me.welbevik.unbound.client.space;

import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.network.BeltFieldsPayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The debris fields' content, as motes hanging where a server's patch says - each
 * patch a cloud over a deterministic point set, the same patch on every client.
 */
final class FieldSwarm {
    /** Farthest distance past a field's edge that it is drawn at. */
    private static final double FAR = 2600;
    /** Mote colour per patch kind. */
    private static final int[] TONES = {0xC8B8A0, 0xA8B0BC, 0x6A6470, 0xB0A878, 0x9A5A44, 0xD0E4F4};

    private FieldSwarm() {
    }

    /** The distance inside which motes are left out, growing with the render distance. */
    private static double near() {
        // Render distance in chunks times 16 blocks times 1.6, with a floor of 260. At 12 chunks
        // that is 307.2.
        return Math.max(260, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 * 1.6);
    }

    /** A soft glow over each field seen from far enough outside it. */
    static void haze(SkyMesh mesh, Vec3 eye) {
        double near = near();
        for (BeltFieldsPayload.Patch patch : BeltDebris.fields()) {
            double dist = Math.sqrt(Mth.square(patch.x() - eye.x) + Mth.square(patch.y() - eye.y)
                    + Mth.square(patch.z() - eye.z));
            // Skipped once the eye is within near plus half the radius, where the motes take over.
            // Fades in over 300 blocks past that, and out over the last 700 before FAR.
            if (dist - patch.radius() > FAR || dist < near + patch.radius() * 0.5) continue;
            float fade = (float) (Mth.clamp((FAR - (dist - patch.radius())) / 700.0, 0, 1)
                    * Mth.clamp((dist - near - patch.radius() * 0.5) / 300.0, 0, 1));
            // Kinds outside the table reuse its first or last colour.
            int rind = TONES[Mth.clamp(patch.kind(), 0, TONES.length - 1)];
            Vec3 dir = new Vec3((patch.x() - eye.x) / dist, (patch.y() - eye.y) / dist,
                    (patch.z() - eye.z) / dist);
            Vec3[] local = SkyMesh.basis(dir);
            double reach = Math.atan2(patch.radius() * 0.8, dist);
            mesh.annulus(dir, local[0], local[1], 0, reach * 0.45,
                    SkyMesh.argb(rind, 0.12f * fade), SkyMesh.argb(rind, 0.06f * fade), 16);
            mesh.annulus(dir, local[0], local[1], reach * 0.45, reach,
                    SkyMesh.argb(rind, 0.06f * fade), SkyMesh.argb(rind, 0), 16);
        }
    }

    /** The fields' motes. Returns the nearest drawn mote's distance
     *  (MAX_VALUE when none is drawn). */
    static double paint(SkyMesh mesh, Vec3 eye) {
        List<BeltFieldsPayload.Patch> caught = BeltDebris.fields();
        if (caught.isEmpty()) return Double.MAX_VALUE; // no fields
        double near = near();
        // Motes are lit on the side facing the sun.
        Vec3 sun = SpaceMap.SUN.center();
        double deepest = Double.MAX_VALUE;
        float perf = Quality.particles();
        for (BeltFieldsPayload.Patch patch : caught) {
            double dist = Math.sqrt(Mth.square(patch.x() - eye.x) + Mth.square(patch.y() - eye.y)
                    + Mth.square(patch.z() - eye.z));
            if (dist - patch.radius() > FAR) continue;
            float fade = (float) Mth.clamp((FAR - (dist - patch.radius())) / 700.0, 0, 1);
            int rind = TONES[Mth.clamp(patch.kind(), 0, TONES.length - 1)];
            // Radius times 0.6, clamped to 30 to 200, then scaled by particle quality. Radius 150
            // at quality 0.5 gives 45 motes.
            int count = Math.round((float) Mth.clamp(patch.radius() * 0.6, 30, 200) * perf);
            // Seeded from the bits of x and z only, so a patch gets the same motes on every
            // client. Two patches at the same x and z share a point set.
            long h = Float.floatToIntBits(patch.x()) * 0x9E3779B97F4A7C15L
                    ^ Float.floatToIntBits(patch.z()) * 0xC2B2AE3D27D4EB4FL;
            // Four draws per mote in fixed order. Reordering them changes every field's layout.
            for (int i = 0; i < count; ++i) {
                h = Hashing.splitMix(h);
                double range = unit(h);
                h = Hashing.splitMix(h);
                double azim = unit(h) * Math.PI * 2;
                h = Hashing.splitMix(h);
                double cosy = unit(h) * 2 - 1;
                h = Hashing.splitMix(h);
                double bright = unit(h);
                // Cube-rooted radius, stretched to the cloud's radius and thickness.
                double r = Math.cbrt(range) * (0.35 + 0.65 * range);
                double sy = Math.sqrt(1 - cosy * cosy);
                double bx = patch.x() + Math.cos(azim) * sy * r * patch.radius();
                double by = patch.y() + cosy * r * patch.thick();
                double bz = patch.z() + Math.sin(azim) * sy * r * patch.radius();
                double ox = bx - eye.x, oy = by - eye.y, oz = bz - eye.z;
                double d = Math.sqrt(ox * ox + oy * oy + oz * oz);
                if (d < near) continue; // too close to draw here
                // Fade motes in past the near limit.
                float over = fade * (float) Mth.clamp((d - near) / 120.0, 0, 1);
                if (over <= 0.02f) continue;
                // Angular size from the mote's brightness and distance.
                double size = Mth.clamp((2 + 13 * bright * bright) * 0.5 / d, 0.0006, 0.0018);
                double lx = sun.x - bx, ly = sun.y - by, lz = sun.z - bz;
                // Largest when the sun lies behind the eye as seen from the mote, so the lit face
                // is visible. Never below 0.3.
                double lit = 0.3 + 0.7 * Math.max(0, -(lx * ox + ly * oy + lz * oz)
                        / (Math.sqrt(lx * lx + ly * ly + lz * lz) * d));
                mesh.dot(ox / d, oy / d, oz / d, size,
                        SkyMesh.argb(shade(rind, 0.5f + 0.5f * (float) lit), over));
                // Only motes that were actually drawn count toward the nearest distance.
                deepest = Math.min(deepest, d);
            }
        }
        return deepest;
    }

    /**
     * Scales each channel by light. Channels are capped at 255 so a light above 1 cannot spill
     * into the next channel.
     */
    private static int shade(int rgb, float light) {
        int r = Math.round(((rgb >> 16) & 255) * light);
        int g = Math.round(((rgb >> 8) & 255) * light);
        int b = Math.round((rgb & 255) * light);
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    private static double unit(long h) {
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
