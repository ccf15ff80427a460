/*
 * Draws a blind spot into a sky mesh as seen from a given origin. `draw` looks the spot up through
 * `BlindFx` and finds the direction and angular radius of its centre. It then builds one shared
 * array of rim radii and fills two `AnomalySky` batches. The first batch holds the dark shell and
 * its torn shards. The second holds the glowing seams, shockwaves, wisps, the inside view, node
 * halos and far node marks. Every shape is built from points placed by angular distance and angle
 * around an axis, and ends up as `quad` calls that append four coloured vertices each.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sky rendering for a blind spot: a dark shell around its centre with a glowing rim,
 * shockwave rings, wisps, burst-node halos and, from close up, the view from inside.
 */
final class BlindSky {
    /**
     * Colours here are plain 0xRRGGBB values; alpha is added separately through SkyMesh.argb.
     */
    private static final int VOID = 0x020108;
    /**
     * Number of latitude bands in the shell. The ring loop runs 0..RINGS, so the shell has RINGS+1
     * rows of points and RINGS bands of quads.
     */
    private static final int RINGS = 7;
    private static final int BRUISE = 0x4A32A0;
    private static final int HAZE = 0x6A4CD0;

    private BlindSky() {}

    /**
     * True exactly when BlindFx reports a spot for this level, the same lookup draw starts from.
     */
    static boolean shown(@Nullable ClientLevel level) {
        return BlindFx.spot(level) != null;
    }

    static void draw(SkyMesh mesh, Vec3 origin, ClientLevel level, double time) {
        BlindSpots.Spot spot = BlindFx.spot(level);
        if (spot == null) {
            return;
        }
        // Only the fractional part of time is passed to hold. Below a hold of 0.01 the whole spot
        // is skipped, so nothing is drawn at all.
        float hold = BlindFx.hold(spot, level, (float) (time - Math.floor(time)));
        if (hold <= 0.01F) {
            return;
        }
        Vec3 toCentre = spot.centre().subtract(origin);
        double dist = toCentre.length();
        // Within one block of the centre the direction is unstable, so the axis falls back to
        // straight up instead of dividing by a near-zero length.
        Vec3 axis = dist < 1.0 ? new Vec3(0, 1, 0) : toCentre.scale(1.0 / dist);
        Vec3[] basis = SkyMesh.basis(axis);
        double ratio = dist / 210.0;
        // Angular radius of the shell. Outside a distance of 210 it is the angle a sphere of that
        // radius fills: at dist 420, ratio 2 gives asin(0.5), about 0.52 rad. Inside, it grows
        // linearly from pi/2 at the surface to pi at the centre, so both branches meet at pi/2.
        double radius = ratio >= 1.0 ? Math.asin(1.0 / ratio) : Math.PI / 2.0 + (1.0 - ratio) * Math.PI * 0.5;
        // Fade is 0 up to ratio 0.8 and 1 from ratio 1.4. For example, ratio 1.1 gives 0.5. It
        // scales the rim wobble and the shards.
        double fade = Mth.clamp((ratio - 0.8) / 0.6, 0.0, 1.0);
        double ratioClamped = Mth.clamp(ratio, 0.0, 1.0);
        int segments = Math.max(16, Quality.count(40));
        float alpha = 0.97F * hold;

        // Burst nodes in state 2 (only consulted near the spot): direction and angular
        // size; the shell fades out around them.
        int nodeCount = 0;
        // The arrays are sized for the five node indices scanned below. Only the first nodeCount
        // entries are filled, and those are what the shell, inside view and halos read.
        Vec3[] nodeDirs = new Vec3[5];
        double[] nodeSizes = new double[5];
        if (ratio < 1.4) {
            for (int n = 0; n < 5; n++) {
                if (BlindFx.state(spot, n) == 2) {
                    Vec3 nodeVec = spot.node(n).subtract(origin);
                    // The distance is floored at 1 so the direction stays finite when the origin
                    // sits on a node.
                    double nodeDist = Math.max(1.0, nodeVec.length());
                    nodeDirs[nodeCount] = nodeVec.scale(1.0 / nodeDist);
                    // Angular size is atan(46/d)*1.25, clamped to 0.16..1.1. At d=46 that is
                    // 0.785*1.25, about 0.98. At d=460 the raw value of about 0.125 is raised to
                    // 0.16.
                    nodeSizes[nodeCount++] = Mth.clamp(Math.atan(46.0 / nodeDist) * 1.25, 0.16, 1.1);
                }
            }
        }

        // Rim radius per segment: the angular radius wobbled by a few drifting harmonics,
        // more strongly the farther away the spot is.
        double[] rim = new double[segments + 1];
        for (int s = 0; s <= segments; s++) {
            // s % segments makes the last entry use angle 0 again, so rim[segments] equals rim[0]
            // and the ring closes without a gap.
            double t = (s % segments) * Math.PI * 2.0 / segments;
            double drift = 0.10 * Math.sin(3.0 * t + time * 0.012) + 0.06 * Math.sin(7.0 * t - time * 0.019)
                    + 0.04 * Math.sin(13.0 * t + time * 0.031);
            double wobble = 1.0 + fade * drift;
            rim[s] = Math.min(Math.PI, radius * wobble);
        }

        // ---- shell: rings of the void from the centre out to the rim ----
        AnomalySky.begin(mesh, false);
        // Two rows of points and colours are kept, the previous ring and the current one. Quads
        // are only stitched between them once a previous ring exists.
        Vec3[] prevPts = new Vec3[segments + 1];
        int[] prevCols = new int[segments + 1];
        Vec3[] curPts = new Vec3[segments + 1];
        int[] curCols = new int[segments + 1];
        for (int ring = 0; ring <= RINGS; ring++) {
            double lat = ring / (double) RINGS;
            for (int seg = 0; seg <= segments; seg++) {
                double angle = (seg % segments) * Math.PI * 2.0 / segments;
                Vec3 pt = SkyMesh.aside(axis, basis[0], basis[1], rim[seg] * lat, angle);
                // The band toward the rim (lat 0.58 to 1) fades by ratioClamped. Seen from outside
                // (ratio 1 or more) the outermost ring reaches alpha 0. At ratio 0.5 the rim keeps
                // half the alpha.
                double a = alpha * (1.0 - ratioClamped * Num.smoothstep(0.58, 1.0, lat))
                        * (ratio >= 1.0 ? 1.0 - Num.smoothstep(0.58, 1.0, lat) * (1.0 - ratioClamped) : 1.0);
                for (int k = 0; k < nodeCount; k++) {
                    // Angular distance from the node, found as acos of the dot product. The clamp
                    // keeps rounding errors from pushing acos outside its domain.
                    double fromNode = Math.acos(Mth.clamp(pt.dot(nodeDirs[k]), -1.0, 1.0));
                    // The shell is fully cut away within 0.4 of the node's size and untouched
                    // beyond its full size, so each node shows as a soft-edged hole.
                    a *= Num.smoothstep(nodeSizes[k] * 0.4, nodeSizes[k], fromNode);
                }
                curPts[seg] = pt;
                curCols[seg] = SkyMesh.argb(VOID, (float) a);
            }
            if (ring > 0) {
                for (int seg = 0; seg < segments; seg++) {
                    quad(mesh, prevPts[seg], prevCols[seg], curPts[seg], curCols[seg], curPts[seg + 1],
                            curCols[seg + 1], prevPts[seg + 1], prevCols[seg + 1]);
                }
            }
            // Swapping the arrays turns the current ring into the previous one without allocating.
            // The stale contents of the new current arrays are overwritten on the next pass.
            Vec3[] swapPts = prevPts; prevPts = curPts; curPts = swapPts;
            int[] swapCols = prevCols; prevCols = curCols; curCols = swapCols;
        }

        // ---- torn shards reaching past the drifting rim, only built when far enough away ----
        if (fade > 0.05) {
            // Shards are only built once fade passes 0.05, which needs ratio above about 0.83.
            int count = Quality.count(9);
            for (int i = 0; i < count; i++) {
                // Shards are spaced evenly, each swaying up to 0.4 rad about its slot.
                double t = i * Math.PI * 2.0 / count + 0.4 * Math.sin(time * 0.004 + i * 1.9);
                // Maps the shard angle to a rim segment. positiveModulo handles the negative
                // angles the sway can produce. For example, t = pi with 40 segments gives segment
                // 20.
                int seg = (int) Math.floor(Mth.positiveModulo(t, Math.PI * 2.0) / (Math.PI * 2.0) * segments) % segments;
                double innerAngle = rim[seg] * 0.86;
                // Each shard reaches 1.06 to 1.5 times the rim, capped at pi.
                double outerRad = Math.min(Math.PI, rim[seg] * (1.28 + 0.22 * Math.sin(time * 0.009 + i * 2.7)));
                double half = 0.16 + 0.05 * Math.sin(i * 3.1);
                // The base stays opaque and the tips go fully transparent. The tip is only 12% as
                // wide as the base, which gives the tapered, torn look.
                int argb = SkyMesh.argb(VOID, (float) (alpha * 0.85 * fade));
                quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], innerAngle, t - half), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], innerAngle, t + half), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], outerRad, t + half * 0.12), SkyMesh.argb(VOID, 0.0F),
                        SkyMesh.aside(axis, basis[0], basis[1], outerRad, t - half * 0.12), SkyMesh.argb(VOID, 0.0F));
            }
        }
        // Closes the shell batch before the glow batch is opened, so the two layers stay in
        // separate batches.
        AnomalySky.end(mesh);

        // ---- glow layer: seams, shockwaves, wisps, inside view, node halos and marks ----
        AnomalySky.begin(mesh, true);
        // Glow is 0 up to ratio 0.9 and full from 1.4, so all seams, waves and wisps appear only
        // near or outside the rim.
        double glow = Mth.clamp((ratio - 0.9) / 0.5, 0.0, 1.0) * hold;
        if (glow > 0.02) {
            for (int i = 0; i < segments; i++) {
                double a0 = i * Math.PI * 2.0 / segments;
                double a1 = (i + 1) * Math.PI * 2.0 / segments;
                int argb = SkyMesh.argb(BRUISE, (float) (0.36 * glow));
                int argb1 = SkyMesh.argb(BRUISE, 0.0F);
                // bruised seam ribbon on the rim, transparent on both sides
                quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], rim[i] * 0.74, a0), argb1,
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i], a0), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1], a1), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1] * 0.74, a1), argb1);
                // A second band from the rim outward, fading to nothing at 1.9 times the rim, so
                // the seam is transparent on both sides.
                quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], rim[i], a0), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[i] * 1.9), a0), argb1,
                        SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[i + 1] * 1.9), a1), argb1,
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1], a1), argb);
                // Lobe is 1 at angle 2.2 rad and drops to 0 where cos falls to 0.15, about 1.42
                // rad either side. Only this arc gets the lick and the gleam.
                double lobe0 = Math.max(0.0, Math.cos(a0 - 2.2) - 0.15) / 0.85;
                double lobe1 = Math.max(0.0, Math.cos(a1 - 2.2) - 0.15) / 0.85;
                double spread0 = 0.03 + 0.08 * lobe0;
                double spread1 = 0.03 + 0.08 * lobe1;
                // The seam alpha runs from half of glow away from the lobe to full glow at its
                // peak.
                int argb2 = SkyMesh.argb(0x6F82FF, (float) ((0.5 + 0.5 * lobe0) * glow));
                int argb3 = SkyMesh.argb(0x6F82FF, (float) ((0.5 + 0.5 * lobe1) * glow));
                // outer energy lick: the seam flares past the boundary around one lobe
                if (lobe0 > 0.0 || lobe1 > 0.0) {
                    quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], rim[i], a0),
                            SkyMesh.argb(0x6F82FF, (float) (0.34 * lobe0 * glow)),
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[i] * (1.08 + 0.3 * lobe0)), a0), SkyMesh.argb(0x6F82FF, 0.0F),
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[i + 1] * (1.08 + 0.3 * lobe1)), a1), SkyMesh.argb(0x6F82FF, 0.0F),
                            SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1], a1),
                            SkyMesh.argb(0x6F82FF, (float) (0.34 * lobe1 * glow)));
                }
                // glow seam just inside the boundary
                quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], rim[i] * 0.975, a0), argb2,
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i] * (0.975 + spread0), a0), SkyMesh.argb(0x6F82FF, 0.0F),
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1] * (0.975 + spread1), a1), SkyMesh.argb(0x6F82FF, 0.0F),
                        SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1] * 0.975, a1), argb3);
                // bright gleam along the strongest part of the lobe
                if (lobe0 > 0.3 && Quality.glow()) {
                    // Gleam alpha climbs from 0 at lobe 0.3 to 0.8 at lobe 1. The end uses max
                    // because lobe1 can still be under 0.3 while lobe0 is above it.
                    int argb4 = SkyMesh.argb(0xE8EEFF, (float) (0.8 * (lobe0 - 0.3) / 0.7 * glow));
                    int argb5 = SkyMesh.argb(0xE8EEFF, (float) (0.8 * Math.max(0.0, lobe1 - 0.3) / 0.7 * glow));
                    quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], rim[i] * 0.982, a0), argb4,
                            SkyMesh.aside(axis, basis[0], basis[1], rim[i] * 0.996, a0), argb4,
                            SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1] * 0.996, a1), argb5,
                            SkyMesh.aside(axis, basis[0], basis[1], rim[i + 1] * 0.982, a1), argb5);
                }
            }
            // shockwave rings moving in toward the rim: staggered, fading
            int layers = Math.max(1, Quality.layers(2));
            // Each wave has a phase in [0,1), advancing 0.0125 per time unit and offset by
            // i/layers so the waves are staggered.
            for (int i = 0; i < layers; i++) {
                double phase = (time * 0.0125 + (double) i / layers) % 1.0;
                // The wave contracts from 1.8 times the rim to the rim itself. At phase 0.5 it
                // sits at 1.4 with width 0.085 and strength 0.15*glow; strength rises
                // quadratically and dies in the last 12% of the phase.
                double outer = 1.8 - 0.8 * phase;
                double strength = phase * phase * (1.0 - Num.smoothstep(0.88, 1.0, phase)) * 0.6 * glow;
                double width = 0.05 + 0.07 * (1.0 - phase);
                int argb = SkyMesh.argb(0x6F82FF, (float) strength);
                int argb1 = SkyMesh.argb(0x6F82FF, 0.0F);
                for (int j = 0; j < segments; j++) {
                    double a0 = j * Math.PI * 2.0 / segments;
                    double a1 = (j + 1) * Math.PI * 2.0 / segments;
                    quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j] * outer), a0), argb,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j] * (outer + width)), a0), argb1,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j + 1] * (outer + width)), a1), argb1,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j + 1] * outer), a1), argb);
                    // thin inner edge of the wave
                    quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j] * (outer - width * 0.35)), a0), argb1,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j] * outer), a0), argb,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j + 1] * outer), a1), argb,
                            SkyMesh.aside(axis, basis[0], basis[1], Math.min(Math.PI, rim[j + 1] * (outer - width * 0.35)), a1), argb1);
                }
            }
            // wisps drifting in from beyond the rim
            int particles = Quality.particles(60);
            // Each wisp takes a fixed angle, speed and start phase from seeded hashes, so they
            // stay stable from frame to frame.
            for (int i = 0; i < particles; i++) {
                double angle = PlanetNine.hash(i, 411) * Math.PI * 2.0;
                double life = (time * (0.004 + 0.005 * PlanetNine.hash(i, 413)) + PlanetNine.hash(i, 414)) % 1.0;
                // Brightness ramps in over the first 12% of life and out over the last 14%. Wisps
                // under 0.03 are skipped.
                double bright = (0.3 + 0.7 * life) * Num.smoothstep(0.0, 0.12, life) * (1.0 - Num.smoothstep(0.86, 1.0, life)) * glow;
                if (bright < 0.03) {
                    continue;
                }
                int seg = (int) Math.floor(angle / (Math.PI * 2.0) * segments) % segments;
                double reach = 1.55 + 0.35 * PlanetNine.hash(i, 412);
                // A wisp starts at 1.55 to 1.9 times the rim and ends at 0.97 of it. With reach
                // 1.6 at half life it sits at 1.6 - 0.63*0.5, about 1.285 times the rim.
                double inner = Math.min(Math.PI, rim[seg] * (reach - (reach - 0.97) * life));
                double outerEdge = Math.min(Math.PI, inner + rim[seg] * (0.05 + 0.1 * life));
                // Dividing by sin(inner) keeps the streak's visible width steady, because circles
                // of equal angle shrink toward the axis. The 0.05 floor bounds the width near the
                // axis and near its opposite point.
                double half = 0.0026 / Math.max(0.05, Math.sin(inner));
                int argb = SkyMesh.argb(0xDCE4FF, (float) bright);
                int argb1 = SkyMesh.argb(0xDCE4FF, 0.0F);
                quad(mesh, SkyMesh.aside(axis, basis[0], basis[1], inner, angle - half), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], inner, angle + half), argb,
                        SkyMesh.aside(axis, basis[0], basis[1], outerEdge, angle + half * 0.3), argb1,
                        SkyMesh.aside(axis, basis[0], basis[1], outerEdge, angle - half * 0.3), argb1);
                // A bright dot marks the head of the streak, on top of its fading tail.
                Vec3 spark = SkyMesh.aside(axis, basis[0], basis[1], inner, angle);
                mesh.dot(spark.x, spark.y, spark.z, 0.003 + 0.0045 * bright, argb);
            }
        }
        // the view from inside, fading out once the observer is beyond the rim
        double core = hold * (1.0 - Num.smoothstep(0.9, 1.25, ratio));
        if (core > 0.02) {
            inside(mesh, axis, basis, time, core, nodeCount, nodeDirs, nodeSizes);
        }
        // halo around each active burst node
        for (int n = 0; n < nodeCount; n++) {
            // Each halo uses its own basis around the node direction, with at least 10 slices.
            Vec3[] nodeBasis = SkyMesh.basis(nodeDirs[n]);
            int max = Math.max(10, Quality.count(20));
            // The halo is two bands: transparent at 0.7 of the node size, brightest at 0.95,
            // transparent again at 1.15.
            int argb = SkyMesh.argb(0xFFD070, 0.22F * hold);
            int argb1 = SkyMesh.argb(0xFFD070, 0.0F);
            for (int s = 0; s < max; s++) {
                double a0 = s * Math.PI * 2.0 / max;
                double a1 = (s + 1) * Math.PI * 2.0 / max;
                quad(mesh, SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.7, a0), argb1,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.95, a0), argb,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.95, a1), argb,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.7, a1), argb1);
                quad(mesh, SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.95, a0), argb,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 1.15, a0), argb1,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 1.15, a1), argb1,
                        SkyMesh.aside(nodeDirs[n], nodeBasis[0], nodeBasis[1], nodeSizes[n] * 0.95, a1), argb);
            }
        }
        // from far away, every non-idle burst node gets a glow mark in its real direction;
        // active ones are brighter
        if (dist > Quality.far(640.0) * 0.9) {
            for (int n = 0; n < 5; n++) {
                int state = BlindFx.state(spot, n);
                if (state == 0) {
                    continue;
                }
                Vec3 nodeVec = spot.node(n).subtract(origin);
                double nodeDist = nodeVec.length();
                Vec3 nodeAxis = nodeVec.scale(1.0 / nodeDist);
                Vec3[] nodeBasis = SkyMesh.basis(nodeAxis);
                // Size is 3.2 divided by the distance, clamped to 0.0022..0.012. At distance 640
                // it is 0.005. At 100, the raw 0.032 is lowered to 0.012.
                double size = Mth.clamp(3.2 / nodeDist, 0.0022, 0.012);
                mesh.dot(nodeAxis, nodeBasis[0], nodeBasis[1], size * 2.4,
                        SkyMesh.argb(0xFFD070, state == 2 ? 0.45F : 0.2F));
                mesh.dot(nodeAxis, nodeBasis[0], nodeBasis[1], size,
                        SkyMesh.argb(0xFFF6DC, state == 2 ? 1.0F : 0.5F));
            }
        }
        // Closes the glow batch that holds everything drawn since the second begin, including
        // inside's output.
        AnomalySky.end(mesh);
    }

    /**
     * The view from inside: a pulsing glow wash around the centre, spiral streamers,
     * drifting puffs that brighten and stretch near burst nodes, and rising sparks.
     */
    private static void inside(SkyMesh mesh, Vec3 centre, Vec3[] basis, double time, double strength,
            int nodeCount, Vec3[] nodeDirs, double[] nodeSizes) {
        // Pulse swings between 0.5 and 1.0 and scales both wash layers.
        double pulse = 0.75 + 0.25 * Math.sin(time * 0.045);
        // soft glow wash around the centre
        mesh.annulus(centre, basis[0], basis[1], 0.0, 0.66, SkyMesh.argb(HAZE, (float) (0.30 * strength * pulse)),
                SkyMesh.argb(HAZE, 0.0F), 14);
        if (Quality.glow()) {
            mesh.annulus(centre, basis[0], basis[1], 0.0, 0.26, SkyMesh.argb(0x6F82FF, (float) (0.26 * strength * pulse)),
                    SkyMesh.argb(0x6F82FF, 0.0F), 12);
        }
        // spiral streamers rising from the depths toward the centre, tapering at the tip
        int count = Quality.count(6);
        // Low quality uses 10 points per streamer instead of 16.
        int steps = Quality.low() ? 10 : 16;
        for (int i = 0; i < count; i++) {
            double base = i * Math.PI * 2.0 / count + time * 0.0016 + 0.5 * PlanetNine.hash(i, 541);
            Vec3 prevA = null;
            Vec3 prevB = null;
            Vec3 prevC = null;
            int prevColour = 0;
            for (int s = 0; s <= steps; s++) {
                double u = s / (double) steps;
                // Latitude is the angle from the spot's direction. A streamer runs from 2.70 rad,
                // nearly opposite, at u=0 to 0.24 rad at u=1.
                double lat = 2.70 - 2.46 * u;
                double lon = base + 2.4 * u * u; // quadratic twist along the streamer
                // Half width tapers from 0.13 to 0.045 and is divided by sin(lat) for the same
                // reason as the wisps, with a floor of 0.2.
                double halfWidth = (0.13 - 0.085 * u) / Math.max(0.2, Math.sin(lat));
                // sin(pi*min(1, 1.12u)) is 0 at the start and reaches 0 again at u of about 0.89,
                // staying there. This makes the last part of each streamer invisible.
                float f = (float) (0.26 * strength * Math.sin(Math.PI * Math.min(1.0, u * 1.12))
                        * (0.8 + 0.2 * Math.sin(time * 0.02 + i * 1.7 - u * 5.0)));
                int argb = SkyMesh.argb(mix(HAZE, 0x6F82FF, 0.6 * u * u), f);
                Vec3 ptA = SkyMesh.aside(centre, basis[0], basis[1], lat, lon);
                Vec3 ptB = SkyMesh.aside(centre, basis[0], basis[1], lat, lon - halfWidth);
                Vec3 ptC = SkyMesh.aside(centre, basis[0], basis[1], lat, lon + halfWidth);
                // Each step adds two quads from the centre line out to each edge. The edges are
                // transparent, so the streamer is soft on both sides; the first point only seeds
                // the previous-point values.
                if (prevA != null) {
                    int argb1 = SkyMesh.argb(HAZE, 0.0F);
                    quad(mesh, prevA, prevColour, prevB, argb1, ptB, argb1, ptA, argb);
                    quad(mesh, prevA, prevColour, prevC, argb1, ptC, argb1, ptA, argb);
                }
                prevA = ptA;
                prevB = ptB;
                prevC = ptC;
                prevColour = argb;
            }
        }
        int count1 = Quality.count(16);
        for (int i = 0; i < count1; i++) {
            double life = (time * (0.0011 + 0.0012 * PlanetNine.hash(i, 521)) + PlanetNine.hash(i, 522)) % 1.0;
            // Latitude falls from 2.70 at life 0 to 0.34 at life 1, fast at first because of the
            // 1.4 power.
            double lat = 0.34 + 2.36 * Math.pow(1.0 - life, 1.4); // rises toward the centre over its life
            double lon = PlanetNine.hash(i, 523) * Math.PI * 2.0
                    + time * 0.0016 + 2.4 * life * life; // the same spiral twist
            Vec3 p = SkyMesh.aside(centre, basis[0], basis[1], lat, lon);
            // The tangent comes from a finite difference toward higher latitude and lower
            // longitude. That points back along the path, so the second puff trails behind the
            // head.
            Vec3 tangent = SkyMesh.aside(centre, basis[0], basis[1], lat + 0.02, lon - 0.03 * life).subtract(p).normalize();
            Vec3 bitangent = p.cross(tangent).normalize();
            // Puffs shrink as they near the centre: the factor is 1.0 at lat 2.7 and about 0.48 at
            // lat 0.34.
            double size = (0.20 + 0.16 * PlanetNine.hash(i, 524)) * (0.4 + 0.6 * lat / 2.7);
            double band = 0.42 * strength * Num.smoothstep(0.0, 0.14, life) * (1.0 - Num.smoothstep(0.82, 1.0, life));

            double bestNear = 0.0;
            Vec3 nearDir = null;
            // near is 1 within 0.9 of a node's size and 0 beyond 2.8 of it. Only the strongest
            // node is kept, and it decides both colour and direction.
            for (int k = 0; k < nodeCount; k++) {
                double fromNode = Math.acos(Mth.clamp(p.dot(nodeDirs[k]), -1.0, 1.0));
                double near = 1.0 - Num.smoothstep(nodeSizes[k] * 0.9, nodeSizes[k] * 2.8, fromNode);
                if (near > bestNear) {
                    bestNear = near;
                    nearDir = nodeDirs[k];
                }
            }
            int mixColour = mix(HAZE, 0xFFD070, 0.85 * bestNear);
            // Nearness shifts the colour up to 85% toward gold and raises alpha by up to 2.9
            // times, capped at 0.85.
            float f = (float) Math.min(0.85, band * (1.0 + 1.9 * bestNear));
            // twin puffs shifted along the flow tangent: a head and a tail
            puff(mesh, p, tangent, bitangent, size * 1.9, size, mixColour, f, i * 16);
            // The tail is offset sideways to alternating sides by index parity, so neighbouring
            // puffs do not line up.
            puff(mesh, p.add(tangent.scale(size * 1.3)).add(bitangent.scale(size * 0.35 * (i % 2 == 0 ? 1 : -1))).normalize(),
                    tangent, bitangent, size * 1.2, size * 0.62, mixColour, f * 0.7F, i * 16 + 8);

            // near a burst node the puff stretches toward it with a bright leading knot
            if (nearDir != null && bestNear > 0.1 && Quality.glow()) {
                // Removing the part along p leaves the direction toward the node within the local
                // sky plane. When the node is almost exactly behind p that part vanishes, and the
                // stretch is skipped.
                Vec3 side = nearDir.subtract(p.scale(p.dot(nearDir)));
                if (side.lengthSqr() > 1e-6) {
                    Vec3 sideDir = side.normalize();
                    Vec3 sideCross = p.cross(sideDir).normalize();
                    float f1 = (float) Math.min(0.8, (0.25 + f) * bestNear);
                    puff(mesh, p.add(sideDir.scale(size * 0.42)).normalize(), sideCross, sideDir,
                            size * 1.25, size * 0.50, mix(0xFFD070, 0xFFF6DC, 0.3), f1, i * 16 + 4);
                    puff(mesh, p.add(sideDir.scale(size * 0.66)).normalize(), sideCross, sideDir,
                            size * 0.70, size * 0.20, mix(0xFFD070, 0xFFF6DC, 0.6), f1 * 0.75F * (float) bestNear,
                            i * 16 + 12);
                }
            }
        }
        // sparks rising toward the centre with short fading tails
        int particles = Quality.particles(120);
        for (int i = 0; i < particles; i++) {
            // Sparks use their own hash channels, so their timing does not follow the wisps or
            // puffs.
            double life = (time * (0.0035 + 0.005 * PlanetNine.hash(i, 533)) + PlanetNine.hash(i, 534)) % 1.0;
            double bright = (0.25 + 0.75 * life) * Num.smoothstep(0.0, 0.15, life)
                    * (1.0 - Num.smoothstep(0.9, 1.0, life)) * strength;
            if (bright < 0.03) {
                continue;
            }
            double reach = 1.2 + 1.6 * PlanetNine.hash(i, 532);
            // Latitude falls quadratically from the start reach (1.2 to 2.8) to 0.2, so sparks
            // speed up as they near the centre.
            double lat = reach - (reach - 0.2) * life * life;
            // The tail reaches 0.04 to 0.2 rad farther out and lags 0.07 rad in longitude, leaving
            // a short trail behind the spark.
            double outerEdge = Math.min(Math.PI, lat + 0.04 + 0.16 * life);
            double lon = PlanetNine.hash(i, 531) * Math.PI * 2.0 + 0.9 * life * life; // spiral twist
            double half = 0.003 / Math.max(0.05, Math.sin(lat));
            int argb = SkyMesh.argb(0xC8D0FF, (float) (0.8 * bright));
            int argb1 = SkyMesh.argb(0x6F82FF, 0.0F);
            quad(mesh, SkyMesh.aside(centre, basis[0], basis[1], lat, lon - half), argb,
                    SkyMesh.aside(centre, basis[0], basis[1], lat, lon + half), argb,
                    SkyMesh.aside(centre, basis[0], basis[1], outerEdge, lon - 0.07 + half * 0.3), argb1,
                    SkyMesh.aside(centre, basis[0], basis[1], outerEdge, lon - 0.07 - half * 0.3), argb1);
            Vec3 dot = SkyMesh.aside(centre, basis[0], basis[1], lat, lon);
            mesh.dot(dot.x, dot.y, dot.z, 0.0028 + 0.004 * bright, argb);
        }
    }

    /** A soft blob: a ten-sided fan around the centre, fading out toward its jittered outline. */
    private static void puff(SkyMesh mesh, Vec3 centre, Vec3 uAxis, Vec3 vAxis, double ru, double rv,
            int colour, float alpha, int seedBase) {
        // Nearly invisible puffs are skipped before any vertex is emitted.
        if (alpha < 0.01F) {
            return;
        }
        int argb = SkyMesh.argb(colour, alpha);
        int argb1 = SkyMesh.argb(colour, 0.0F);
        final int ringPts = 10;
        Vec3 prev = null;
        for (int s = 0; s <= ringPts; s++) {
            double angle = s * Math.PI * 2.0 / ringPts;
            // uneven outline so puffs read as blobs, not discs
            double jitter = 0.72 + 0.56 * PlanetNine.hash(seedBase + s % ringPts, 525);
            Vec3 pt = centre.add(uAxis.scale(Math.cos(angle) * ru * jitter))
                    .add(vAxis.scale(Math.sin(angle) * rv * jitter)).normalize();
            if (prev != null) {
                // The centre vertex is repeated, so each quad collapses to a triangle of the fan.
                // It is opaque at the centre and transparent at the rim.
                quad(mesh, centre, argb, prev, argb1, pt, argb1, centre, argb);
            }
            prev = pt;
        }
    }

    /**
     * Blends each RGB channel linearly, with t clamped to 0..1, and rounds the result. Anything
     * above the low 24 bits is dropped. For example, mixing HAZE toward 0xFFD070 at 0.5 gives red
     * 181, green 142, blue 160.
     */
    private static int mix(int from, int to, double t) {
        double clamp = Mth.clamp(t, 0.0, 1.0);
        int r = (int) Math.round(Mth.lerp(clamp, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int g = (int) Math.round(Mth.lerp(clamp, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int b = (int) Math.round(Mth.lerp(clamp, from & 0xFF, to & 0xFF));
        return r << 16 | g << 8 | b;
    }

    /**
     * Appends four vertices in the order given and counts one quad. Callers list corners in order
     * around the patch, so the same order must be kept when adding shapes.
     */
    private static void quad(SkyMesh mesh, Vec3 v0, int c0, Vec3 v1, int c1, Vec3 v2, int c2, Vec3 v3, int c3) {
        mesh.vertex(v0.x, v0.y, v0.z, c0);
        mesh.vertex(v1.x, v1.y, v1.z, c1);
        mesh.vertex(v2.x, v2.y, v2.z, c2);
        mesh.vertex(v3.x, v3.y, v3.z, c3);
        mesh.quads++;
    }
}
