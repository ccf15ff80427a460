package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.weave.WeaveField;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.far.weave.WeaveWork;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The sky pieces that belong to one place: Sargasso's tangles and larvae, Scarfield's scars. */
final class WeavePlaceSky {
    private WeavePlaceSky() {}

    /**
     * pickTangles must run first. It fills tanglePick, sets tangleEdge and tangleLimit, and calls
     * look(). tangleEnds here, and tangleBodies (called from cover), read what it leaves behind.
     */
    static void build(SkyMesh into, ClientLevel level, Vec3 eye, FarPlace place, double time) {
        if (place == WeavePlaces.SARGASSO) {
            pickTangles(eye, place);
            tangleEnds(into, eye, time);
            larvae(into, eye, place, time);
            eels(into, eye, place, time);
        } else if (place == WeavePlaces.SCARFIELD) scars(into, level, eye, place, time);
        else
            WeaveFarSky.build(into, level, eye, place, time);
    }

    // The Sargasso's tangles beyond the render distance, out to TANGLE_FAR. A histogram of
    // their distances sets how far out they can be picked within the quality's budget.
    private static final int[] TANGLE_BUCKETS = new int[64];
    private static final double TANGLE_FAR = 960;   // how far out tangles are drawn
    private static long[] tanglePick = new long[0];
    private static int tanglePicked;
    private static double tangleEdge;               // nearer than this (horizontally), tangles are left out
    private static double tangleLimit;              // the distance they fade out towards
    private static double lookX, lookY, lookZ;      // the look, shared by the tangles of a frame
    private static double leftX, leftY, leftZ;
    private static double topX, topY, topZ;
    private static double tanWide, tanTall;
    private static double baseX, baseY, baseZ, sideX, sideZ, riseX, riseY, riseZ;   // one tangle's frame

    private static double @Nullable [] tangleData;  // per tangle: x, y, z, radius, skeins (1 or 0)

    /**
     * Built once, from the first place it is asked for, and then kept. Only the Sargasso path
     * calls it.
     */
    private static double[] tangleData(FarPlace place) {
        if (tangleData == null) {
            List<WeaveField.Tangle> knots = new ArrayList<>();
            for (WeaveField.Body b : WeaveField.of(place).bodies())
                if (b instanceof WeaveField.Tangle t) knots.add(t);
            tangleData = new double[knots.size() * 5];
            for (int t = 0; t < knots.size(); t++) {
                WeaveField.Tangle knot = knots.get(t);
                tangleData[t * 5]     = knot.x;
                tangleData[t * 5 + 1] = knot.y;
                tangleData[t * 5 + 2] = knot.z;
                tangleData[t * 5 + 3] = knot.radius;
                tangleData[t * 5 + 4] = knot.skeins ? 1 : 0;
            }
        }
        return tangleData;
    }

    /**
     * Always returns a value in [0, 1), even when the sine is negative. The same index and salt
     * always give the same value, so each tangle keeps its look from frame to frame.
     */
    private static double chance(int index, int salt) {
        double v = Math.sin(index * 12.9898 + salt * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    private static void pickTangles(Vec3 eye, FarPlace place) {
        double[] data = tangleData(place);
        int count = data.length / 5;
        Vec3 center = place.center();
        double edge = Math.hypot(eye.x - center.x, eye.z - center.z);
        int radius = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        double near = radius - 24;
        double nearSq = near * near;
        // The budget of tangles by quality, halved near the centre.
        int max = Quality.high() ? 200 : Quality.low() ? 90 : 160;
        if (edge < 800) max /= 2;
        // tanglePicked and tangleEdge are reset before the early return. That way tangleEnds and
        // tangleBodies draw nothing stale when no tangles are picked.
        tanglePicked = 0;
        tangleEdge = near;
        // Example: 12 chunks gives radius 192, near 168 and width (960 - 168) / 64 = 12.375. From
        // 62 chunks on, near is at or past TANGLE_FAR, width is no longer positive, and nothing is
        // picked.
        double width = (TANGLE_FAR - near) / TANGLE_BUCKETS.length;
        if (width <= 0 || !WeaveSky.farTangles) return;
        // Count tangles by distance; the limit is where the budget is reached.
        Arrays.fill(TANGLE_BUCKETS, 0);
        for (int t = 0; t < count; t++) {
            double dx = data[t * 5] - eye.x, dz = data[t * 5 + 2] - eye.z;
            // Every tangle that passes this test has a horizontal distance of at least near, so
            // dist - near is never negative and the bucket index is never below 0.
            if (dx * dx + dz * dz < nearSq) continue;   // within the render distance
            double dy = data[t * 5 + 1] - eye.y;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Math.min keeps a distance that rounds up to the last edge inside bucket 63.
            if (dist < TANGLE_FAR)
                TANGLE_BUCKETS[Math.min(TANGLE_BUCKETS.length - 1, (int) ((dist - near) / width))]++;
        }
        double limit = TANGLE_FAR;
        int dealt = 0;
        // Running total over the buckets. When bucket b pushes the total past the budget, the
        // limit is set to the start of b, so every earlier bucket stays in. Math.max(1, b) always
        // keeps the first bucket, even when it alone is over budget. Example: max 160 with buckets
        // 0..4 holding 150 and bucket 5 holding 20 gives limit = near + 5 * width.
        for (int b = 0; b < TANGLE_BUCKETS.length; b++) {
            dealt += TANGLE_BUCKETS[b];
            if (dealt > max) { limit = near + Math.max(1, b) * width; break; }
        }
        tangleLimit = limit;
        // The buffer only ever grows. The 64 spare entries hold the overflow when the first bucket
        // alone exceeds the budget, and the fill loop below stops once the buffer is full.
        if (tanglePick.length < max + 64) tanglePick = new long[max + 64];
        look();
        // This loop must use the same near test as the histogram above so the two agree. The
        // histogram ignores the view, so the limit is set by tangles in every direction, not only
        // those on screen.
        for (int t = 0; t < count && tanglePicked < tanglePick.length; t++) {
            double dx = data[t * 5] - eye.x, dz = data[t * 5 + 2] - eye.z;
            if (dx * dx + dz * dz < nearSq) continue;
            double dy = data[t * 5 + 1] - eye.y;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist >= limit || !inView(dx, dy, dz, data[t * 5 + 3])) continue;
            // The entry packs the distance (in sixteenths) high and the index low: one sort
            // by distance, the nearest first.
            tanglePick[tanglePicked++] = ((long) (dist * 16) << 32) | t;
        }
        Arrays.sort(tanglePick, 0, tanglePicked);
    }

    // Caches the camera's view frame, in space coordinates, for the culling tests.
    static void look() {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        Vector3f look = SpaceEye.toSpace(new Vector3f(camera.forwardVector()));
        Vector3f left = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
        lookX = look.x; lookY = look.y; lookZ = look.z;
        leftX = left.x; leftY = left.y; leftZ = left.z;
        // top = look × left, the third axis of the view frame.
        topX = lookY * leftZ - lookZ * leftY;
        topY = lookZ * leftX - lookX * leftZ;
        topZ = lookX * leftY - lookY * leftX;
        double fov = Math.toRadians(Mth.clamp(camera.getFov(), 30, 150)) / 2;
        // The half-angle tangent is widened by 25% plus a fixed margin, so edges are not culled
        // early.
        tanTall = Math.tan(fov) * 1.25 + 0.06;
        // Math.max(1, …) avoids dividing by zero when the window has no height.
        tanWide = tanTall * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
    }

    // Whether anything of a sphere of this radius, at this offset, could be in view.
    static boolean seen(double x, double y, double z, double radius) {
        // seen and inView read the frame cached by the last look() call.
        double f = x * lookX + y * lookY + z * lookZ;
        // The sphere is entirely behind the eye plane. A sphere that straddles that plane gets
        // reach 0 and is tested by its radius alone.
        if (f < -radius) return false;
        double reach = Math.max(0, f);
        return Math.abs(x * leftX + y * leftY + z * leftZ) - radius <= reach * tanWide
                && Math.abs(x * topX + y * topY + z * topZ) - radius <= reach * tanTall;
    }

    static boolean inView(double x, double y, double z, double radius) {
        // The pad, 1.7r + 6, covers more than the tufts and tips, which reach out to 1.45r + 2.5.
        double pad = radius * 1.7 + 6;
        double f = x * lookX + y * lookY + z * lookZ;
        if (f < -pad) return false;
        double reach = Math.max(0, f);
        return Math.abs(x * leftX + y * leftY + z * leftZ) - pad <= reach * tanWide
                && Math.abs(x * topX + y * topY + z * topZ) - pad <= reach * tanTall;
    }

    /**
     * Example: rxz 16 past the edge (0.5), dist 60 short of the limit (0.5) and dist 560 (0.75)
     * give a fade of 0.1875.
     */
    private static float tangleFade(double rxz, double dist) {
        // Fades in past the near edge, out towards the limit, and far tangles dim overall.
        return (float) (Mth.clamp((rxz - tangleEdge) / 32, 0, 1) * Mth.clamp((tangleLimit - dist) / 120, 0, 1)
                * (1 - 0.5 * Mth.clamp((dist - 240) / 640, 0, 1)));
    }

    private static final int[] TANGLE_TONES = {0x1A0F27, 0x2B183A, 0x38264E, 0x432F5B, 0x5B4672};
    private static final int TANGLE_SNARL = 0x130A1C, TANGLE_YARN = 0x785F9E, TANGLE_FLUFF = 0x4A3566,
            TANGLE_SKEIN = 0xE0A044;
    // Beyond TANGLE_PLAIN, or when smaller than TANGLE_SMALL of its distance, a tangle is
    // drawn without its details.
    private static final double TANGLE_PLAIN = 420, TANGLE_SMALL = 0.045;
    /**
     * ROW_LEFT, ROW_RIGHT and ROW_TONE are refilled for each tangle and read by thread and the
     * snarl code. rows never exceeds baseRows, and baseRows never exceeds TANGLE_ROWS.
     */
    private static final int TANGLE_ROWS = 16;
    private static final int[] ROW_LEFT = new int[TANGLE_ROWS], ROW_RIGHT = new int[TANGLE_ROWS],
            ROW_TONE = new int[TANGLE_ROWS];

    // Whether a tangle is far or small enough to be drawn plain.
    private static boolean plain(double radius, double dist) {
        // Example: a radius of 15 at distance 400 is under 400 * 0.045 = 18, so it is drawn plain.
        return dist > TANGLE_PLAIN || radius < dist * TANGLE_SMALL;
    }

    // A frame on the tangle's face as seen from the eye; false when the tangle is straight
    // above or below.
    private static boolean frame(double dx, double dy, double dz, double rxz, double dist) {
        // Without this guard, rxz close to zero would divide by almost nothing.
        if (rxz < 0.001) return false;
        baseX = dx; baseY = dy; baseZ = dz;
        // Side is the horizontal unit vector across the line of sight. Rise is the unit vector
        // perpendicular to both side and the line of sight, so both measure blocks at the tangle's
        // distance.
        sideX = -dz / rxz; sideZ = dx / rxz;
        riseX = -dx * dy / (rxz * dist);
        riseY = rxz / dist;
        riseZ = -dz * dy / (rxz * dist);
        return true;
    }

    // One point of a tangle's face: side and rise in blocks from its centre.
    private static void spot(SkyMesh into, double side, double rise, int rgb) {
        double ux = baseX + sideX * side + riseX * rise;
        double uy = baseY + riseY * rise;
        double uz = baseZ + sideZ * side + riseZ * rise;
        // Sky vertices are directions. Normalizing puts each face point on the unit sphere seen
        // from the eye.
        double m = Math.sqrt(ux * ux + uy * uy + uz * uz);
        into.vertex(ux / m, uy / m, uz / m, rgb);
    }

    // A run of cells from column i0 to i1, with its top at j0 and cells j1 in size.
    private static void cells(SkyMesh into, double i0, double i1, double j0, double j1, int rgb) {
        // i0 and i1 count cells and are scaled by the cell size j1. j0 is the run's top rise in
        // blocks.
        patch(into, i0 * j1, i1 * j1, j0 - j1, j0, rgb);
    }

    // A rectangle on the tangle's face.
    private static void patch(SkyMesh into, double s0, double s1, double r0, double r1, int rgb) {
        spot(into, s0, r0, rgb);
        spot(into, s1, r0, rgb);
        spot(into, s1, r1, rgb);
        spot(into, s0, r1, rgb);
        into.quads++;
    }

    // One thread across one row of the body, the range clipped to the row.
    private static void thread(SkyMesh into, int j, int i0, int i1, double inner, double deep, int rgb) {
        // The range is clipped to one cell inside each ragged edge. Rows of tone 0 get no thread.
        int from = Math.max(i0, 1 - ROW_LEFT[j]);
        int to = Math.min(i1, ROW_RIGHT[j] - 1);
        if (to > from && ROW_TONE[j] > 0) cells(into, from, to, inner - j * deep, deep, rgb);
    }

    // Each picked tangle, farthest first, as rows of cells on its face, with a dark snarl
    // over it and, when not plain, highlights, a skein and loose tufts.
    private static void tangleBodies(SkyMesh into, Vec3 eye) {
        double[] data = tangleData;
        if (data == null) return;
        int baseRows = Quality.high() ? TANGLE_ROWS : Quality.low() ? 10 : 12;
        int minRows = Quality.low() ? 4 : 5;
        int warps = Quality.low() ? 1 : 2;
        int petals = Quality.high() ? 2 : Quality.low() ? 0 : 1;
        // Nearest-first sort read backwards, so nearer tangles are drawn over farther ones.
        for (int n = tanglePicked - 1; n >= 0; n--) {
        int t = (int) tanglePick[n];
        double dx = data[t * 5] - eye.x, dy = data[t * 5 + 1] - eye.y, dz = data[t * 5 + 2] - eye.z;
        double rxz = Math.sqrt(dx * dx + dz * dz);
        double dist = Math.sqrt(rxz * rxz + dy * dy);
        float fade = tangleFade(rxz, dist);
        if (fade < 0.03F || !frame(dx, dy, dz, rxz, dist)) continue;
        double r = data[t * 5 + 3];
        boolean small = plain(r, dist);
        double lobe = r * 1.06, inner = r * 0.90;
        float argb = 0.96f * fade;
        // Rows by how big the tangle looks from the eye.
        int rows = Mth.clamp((int) Math.round(r / dist * WeaveSky.tangleGrain), minRows, baseRows);
        // The rows span from +inner down to -inner.
        double deep = 2 * inner / rows;
        for (int j = 0; j < rows; j++) {
            double rise = inner - (j + 0.5) * deep;
            double n2 = rise * rise / (inner * inner);
            // The floor of 0.05 keeps the top and bottom rows from shrinking to nothing. Example:
            // r = 10 and rows = 10 give inner 9 and deep 1.8, so a middle row reaches about 5.9
            // cells on each side.
            double reach = lobe * Math.sqrt(Math.max(0.05, 1 - n2)) / deep;
            // Ragged edges, different on each side.
            int toLeft = Math.max(1, (int) Math.round(reach + (chance(t * TANGLE_ROWS + j, 21) - 0.5) * 0.6));
            int toRight = Math.max(1, (int) Math.round(reach + (chance(t * TANGLE_ROWS + j, 22) - 0.5) * 0.6));
            // Tone 3 on the top row and 0 on the bottom few rows. rows is at least minRows (4 or
            // 5), so rows - 1 is never 0. TANGLE_TONES[tone + 1] reaches at most index 4.
            int tone = Math.min(3, (rows - 1 - j) * 4 / (rows - 1));   // lighter towards the top
            ROW_LEFT[j] = toLeft; ROW_RIGHT[j] = toRight; ROW_TONE[j] = tone;
            double inRise = inner - j * deep;
            if (tone == 3 || (tone == 2 && !small)) {
                // Upper rows: a lighter stretch from the left edge.
                int lighter = Mth.clamp((int) Math.round((toLeft + toRight) * (0.7 - 0.7 * j / rows
                        + (chance(t * TANGLE_ROWS + j, 23) - 0.5) * 0.2)), 0, toLeft + toRight - 1);
                // Clamping to toLeft + toRight - 1 always leaves at least one cell in the base
                // tone.
                if (lighter > 0)
                    cells(into, -toLeft, lighter - toLeft, inRise, deep, SkyMesh.argb(TANGLE_TONES[tone + 1], argb));
                cells(into, lighter - toLeft, toRight, inRise, deep, SkyMesh.argb(TANGLE_TONES[tone], argb));
            } else {
                cells(into, -toLeft, toRight, inRise, deep, SkyMesh.argb(TANGLE_TONES[tone], argb));
            }
        }
        // A dark snarl across the body: either a stepped crossing or bowed strands.
        int snarl = SkyMesh.argb(TANGLE_SNARL, 0.90f * fade);
        int strands = small ? 1 : warps;
        if (chance(t, 7) < 0.5) {
            // Stepped crossing: rows widening away from a starting row.
            int side = chance(t, 8) < 0.5 ? -1 : 1;
            int reach = rows >= 12 ? 3 : rows >= 8 ? 2 : 1;
            // Going up (side -1), the start row is at least reach, so row - k never goes below 0.
            // Going down, lim is cut so row + k stays at most rows - 1.
            int row = side < 0 ? Math.max(reach, (int) Math.round(rows * 0.25))
                    : Math.max(1, (int) Math.round(rows * 0.20));
            for (int w = 0; w < strands; w++) {
                int lim = side < 0 ? reach : Math.min(reach, rows - 1 - row);
                if (row > rows - 1 || lim < 1) break;
                double span = Math.min(ROW_LEFT[row], ROW_RIGHT[row]);
                int prev = 0;
                for (int k = 0; k <= lim; k++) {
                    // Each step at least one cell wider than the last; the final one runs to the edge.
                    int out = k == lim ? 32 : Math.max(prev + 1, (int) Math.round(span * Math.sqrt((k + 1.0) / (lim + 1.0))));
                    // The first row is solid. Later rows add only the two new outer pieces, from
                    // prev to out on each side, so the middle stays open and the crossing widens
                    // step by step.
                    if (k == 0) thread(into, row, -out, out, inner, deep, snarl);
                    else {
                        thread(into, row + side * k, -out, -prev, inner, deep, snarl);
                        thread(into, row + side * k, prev, out, inner, deep, snarl);
                    }
                    prev = out;
                }
                // Each further strand starts below the last one. The break above ends the loop
                // once a strand would not fit.
                row += reach + 1;
            }
        } else {
            // Bowed strands: a tilted curve traced row by row, rows with the same span merged.
            double tilt = (chance(t, 8) - 0.5) * 1.2;
            double carry = (chance(t, 9) < 0.5 ? -1 : 1) * r * (0.30 + 0.25 * chance(t, 11));
            for (int w = 0; w < strands; w++) {
                double offs = ((w == 0 ? -0.38 : 0.14) + 0.14 * chance(t, 12 + w)) * r * Math.signum(carry) - carry * 0.5;
                int from = 0, to = 0; double prevInner = 0;
                // This runs one pass past the last row, with an empty span, so the last held run
                // gets drawn.
                for (int j = 0; j <= rows; j++) {
                    double rise = inner - j * deep;
                    int i0 = 0, i1 = 0;
                    if (j < rows && ROW_TONE[j] > 0) {
                        double rise2 = rise - deep;
                        // Two points on a bowed curve: a tilted line plus carry times a parabola
                        // that is 0 at the top and bottom rows and largest mid-body.
                        double x0 = offs + tilt * rise + carry * (1 - rise * rise / (inner * inner));
                        double x1 = offs + tilt * rise2 + carry * (1 - rise2 * rise2 / (inner * inner));
                        i0 = Math.max((int) Math.floor(Math.min(x0, x1) / deep), 1 - ROW_LEFT[j]);
                        i1 = Math.min((int) Math.floor(Math.max(x0, x1) / deep) + 1, ROW_RIGHT[j] - 1);
                    }
                    // A held run is drawn only when the span changes, as one patch from where it
                    // started down to this row's top. Setting to = from marks it as drawn.
                    if (to > from && (i0 != from || i1 != to)) {
                        patch(into, from * deep, to * deep, rise, prevInner, snarl);
                        to = from;
                    }
                    if (i1 > i0 && to <= from) { from = i0; to = i1; prevInner = rise; }
                }
            }
        }
        if (small) continue;
        // rows >= 8 makes sure rows 1 and 2 exist. The width checks keep the highlight inside
        // those rows.
        if (Quality.high() && rows >= 8) {
            // A yarn-coloured highlight near the upper left edge.
            if (ROW_LEFT[1] >= 3 && ROW_LEFT[2] >= 3) {
                int base = SkyMesh.argb(TANGLE_YARN, 0.9f * fade);
                cells(into, 2 - ROW_LEFT[1], 4 - ROW_LEFT[1], inner - deep, deep, base);
                cells(into, 1 - ROW_LEFT[2], 3 - ROW_LEFT[2], inner - 2 * deep, deep, base);
            }
        }
        if (data[t * 5 + 4] > 0.5 && rows >= 6) {
            // The skein: a mark halfway down, a cell or two in from the right edge.
            int j = rows / 2;
            int tail = Math.max(0, ROW_RIGHT[j] - 2 - (int) (chance(t, 16) * 2));
            cells(into, tail - (rows >= 12 ? 1 : 0), tail + 1, inner - j * deep, deep,
                    SkyMesh.argb(TANGLE_SKEIN, 0.95f * fade));
        }
        // Loose tufts outside the body.
        int fluff = SkyMesh.argb(TANGLE_FLUFF, 0.90f * fade);
        double tuftReach = r * 1.45 + 2.5;
        for (int p = 0; p < petals; p++) {
            double a = chance(t, 3 + p) * Math.PI * 2;
            double ax = Math.cos(a), ay = Math.sin(a);
            int pieces = p == 0 ? 2 : 1;
            for (int k = 0; k < pieces; k++) {
                // The tufts sit between 1.12r and tuftReach. They use the same angles, chance(t, 3
                // + p), as the tips in tangleEnds, so each tip lands on a tuft.
                double reach = r * 1.12 + (tuftReach - r * 1.12) * (k + 0.4) / 2.2;
                double cs = Math.floor(ax * reach / deep);
                // Snaps the tuft's top onto a row boundary and its column to a cell, so it lines
                // up with the body's cells.
                double crise = Math.ceil((ay * reach + inner) / deep) * deep - inner;
                cells(into, cs, cs + 1, crise, deep, fluff);
            }
        }
        }
    }

    // Twinkling tips at each tangle's tufts: a cross, or a single square when the tangle is
    // plain.
    private static void tangleEnds(SkyMesh into, Vec3 eye, double time) {
        double[] data = tangleData;
        if (data == null) return;
        int plaits = Quality.high() ? 2 : 1;
        for (int n = 0; n < tanglePicked; n++) {
        int t = (int) tanglePick[n];
        double dx = data[t * 5] - eye.x, dy = data[t * 5 + 1] - eye.y, dz = data[t * 5 + 2] - eye.z;
        double rxz = Math.sqrt(dx * dx + dz * dz);
        double dist = Math.sqrt(rxz * rxz + dy * dy);
        float fade = tangleFade(rxz, dist);
        if (fade < 0.03F || !frame(dx, dy, dz, rxz, dist)) continue;
        double r = data[t * 5 + 3];
        // Grows with the distance so it stays visible.
        double size = Math.max(0.90, r * 0.11) * (1 + dist / 260);
        // On low quality there are no tufts (petals is 0), so the tips sit on the body's radius
        // instead.
        double tufts = Quality.low() ? r : r * 1.45 + 2.5;
        double arm = size * 0.26;
        boolean small = plain(r, dist);
        for (int p = 0; p < (small ? 1 : plaits); p++) {
            double a = chance(t, 3 + p) * Math.PI * 2;
            double ax = Math.cos(a) * tufts, ay = Math.sin(a) * tufts;
            // Twinkles between 0.44 and 1 times the fade. The phase depends on t and p, so tips
            // don't blink together.
            float twinkle = fade * (float) (0.72 + 0.28 * Math.sin(time * 1.3 + t * 0.7 + p * 2.1));
            int rgb = p == 0 && data[t * 5 + 4] > 0.5 ? 0xFFD890 : p == 0 ? 0xC8F0FF : 0xE8D0FF;
            if (small) {
                patch(into, ax - arm * 1.5, ax + arm * 1.5, ay - arm * 1.5, ay + arm * 1.5,
                        SkyMesh.argb(rgb, Math.min(1, 0.85f * twinkle)));
                continue;
            }
            int c = SkyMesh.argb(rgb, Math.min(1, 0.55f * twinkle));
            patch(into, ax - arm * 3, ax + arm * 3, ay - arm, ay + arm, c);
            patch(into, ax - arm, ax + arm, ay - arm * 3, ay + arm * 3, c);
        }
        }
    }

    // The Sargasso's larvae: a colony circling the centre.
    private static final int LARVA = 9;                 // stride: radius, angle, angular speed, height, blink rate, blink phase, tilt, size, warm flag
    private static final int LARVAE = 1400;
    private static float @Nullable [] larvae;
    private static float @Nullable [] primaShown;       // how much of each piece of the Prima seam stands above the skyline
    private static int primaPieces;

    // A vertex in the direction of an offset from the eye.
    private static void toward(SkyMesh into, double vx, double vy, double vz, int rgb) {
        double m = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (m < 1e-9) m = 1;
        into.vertex(vx / m, vy / m, vz / m, rgb);
    }

    // A soft disc around a point: a fan of quads from its centre, clear at the rim.
    private static void glow(SkyMesh into, Vec3 eye, Vec3 center, double radius, int rgb, float alpha) {
        Vec3 named = center.subtract(eye);
        // Skipped when the centre is within 1 block or the glow is too faint to see.
        if (named.lengthSqr() < 1 || alpha <= 0.01f) return;
        Vec3 rim = named.cross(new Vec3(0, 1, 0));
        // The fallback covers looking straight up or down, where the cross product with up
        // vanishes.
        if (rim.lengthSqr() < 1e-6) rim = new Vec3(1, 0, 0);
        rim = rim.normalize();
        Vec3 far = rim.cross(named).normalize();
        Vec3 toward = named.normalize();
        int edge = SkyMesh.argb(rgb, Math.min(1, alpha));
        int clear = SkyMesh.argb(rgb, 0);
        Vec3 last = null;
        int sides = 12;
        for (int i = 0; i <= sides; i++) {
            double w = Math.PI * 2 * i / sides;
            Vec3 ring = center.add(rim.scale(Math.cos(w) * radius)).add(far.scale(Math.sin(w) * radius)).subtract(eye).normalize();
            if (last != null) {
                // The centre is emitted twice, so each triangle of the fan fills one quad. The
                // first pass only sets last, so 12 segments come from 13 steps.
                into.vertex(toward.x, toward.y, toward.z, edge);
                into.vertex(last.x, last.y, last.z, clear);
                into.vertex(ring.x, ring.y, ring.z, clear);
                into.vertex(toward.x, toward.y, toward.z, edge);
                into.quads++;
            }
            last = ring;
        }
    }

    // The larvae: a band across the centre seen from outside, a glow and two spiralling
    // shoals at the centre, and the larvae themselves.
    private static void larvae(SkyMesh into, Vec3 eye, FarPlace place, double time) {
        Vec3 center = place.center();
        double edge = Math.hypot(eye.x - center.x, eye.z - center.z);
        // Between 160 and 240, the outside bands and the full inside brightness both show.
        boolean inside = edge < 240;
        // From outside, soft bands across the centre, fading in with distance.
        if (edge > 160) {
            // The bands fade in from 160 to 560 blocks out.
            float ring = (float) Mth.clamp((edge - 160) / 400, 0, 1);
            Vec3 across = center.subtract(eye).normalize().cross(new Vec3(0, 1, 0));
            if (across.lengthSqr() > 1e-6) {
                across = across.normalize();
                for (int b = 0; b < (Quality.glow() ? 3 : 1); b++) {
                    double reach = 70 + b * 60;
                    Vec3 span = across.scale(reach);
                    Vec3 air = new Vec3(0, reach * 0.22, 0);
                    AnomalySky.soft(into, eye, center.subtract(span), center.add(span), air, air,
                            b == 0 ? 0xD8F4FF : 0x9AC8FF, 0.22f * ring / (b + 1), 0.22f * ring / (b + 1));
                }
            }
        }
        int maxSleeping = Quality.high() ? LARVAE : Quality.low() ? 250 : 700;

        // Dimmer from outside.
        float cheer = inside ? 1 : 0.55f;
        if (edge < 900) {
            // A glow at the centre and two spiralling shoals.
            glow(into, eye, center, 40, 0xE8F6FF, 0.45f * cheer);
            if (Quality.glow()) glow(into, eye, center, 85, 0x9ACCFF, 0.10f * cheer);
            int school = Quality.low() ? 5 : 10;
            for (int f = 0; f < 2; f++)                  // two arms, half a turn apart
                for (int i = 0; i < school; i++) {
                    double lr = 30 + i * 190.0 / school;
                    // Shoals at radii 30 to just under 220. The angular speed is 0.11 per time
                    // unit at radius 60 and falls off as one over the square root of the radius,
                    // so inner shoals turn faster.
                    double a = f * Math.PI + Math.log(lr / 18) * 1.9 + time * 0.11 * Math.sqrt(60.0 / lr);
                    Vec3 at = center.add(Math.cos(a) * lr, 0, Math.sin(a) * lr);
                    Vec3 farm = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(16 + lr * 0.16);
                    Vec3 till = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(7 + lr * 0.06);
                    float bloom = (float) (0.3 * cheer * (1 - 0.55 * i / school));
                    AnomalySky.soft(into, eye, at.subtract(farm), at.add(farm), till, till,
                            i % 3 == 1 ? 0xF0C8F8 : 0xB8E4FF, bloom, bloom);
                }
        }

        float[] sleep = larvaeData();
        for (int i = 0; i < maxSleeping; i++) {
            int at = i * LARVA;
            double lr = sleep[at];
            double a = sleep[at + 1] + time * sleep[at + 2];
            double h = Math.sin(a), c = Math.cos(a);
            double lx = center.x + c * lr - eye.x;
            double ly = center.y + sleep[at + 3] - eye.y;
            double lz = center.z + h * lr - eye.z;
            double dist = Math.sqrt(lx * lx + ly * ly + lz * lz);
            // The brightness below reaches 0 at 520. Larvae closer than 2 blocks are skipped.
            if (dist > 520 || dist < 2) continue;
            double wake = 0.5 + 0.5 * Math.sin(time * sleep[at + 4] + sleep[at + 5]);
            float bright = (float) (cheer * (0.25 + 0.75 * wake) * Mth.clamp(1 - dist / 520, 0, 1));
            if (bright <= 0.03f) continue;
            // Larvae grow with distance: twice the size at 110 blocks.
            double ss = 1 + dist / 110;
            double len = sleep[at + 7] * ss;
            double fx = -h * len, fz = c * len, fy = sleep[at + 6] * len;
            // A quad along the direction of travel, widened across the line of sight.
            double ux = fy * lz - fz * ly, uy = fz * lx - fx * lz, uz = fx * ly - fy * lx;
            // u is travel × sight, so the quad is widened across the line of sight. The 1e-9 floor
            // guards against travel that points straight at the eye.
            double body = (0.18 + 0.32 * wake) * ss / Math.max(1e-9, Math.sqrt(ux * ux + uy * uy + uz * uz));
            double rx = ux * body, ry = uy * body, rz = uz * body;
            int rgb = sleep[at + 8] > 0.5f ? 0xFFC8F0 : 0xC8F4FF;
            if (dist > 200) {
                // Far: one dimmer quad, fading towards the front.
                int wing = SkyMesh.argb(rgb, Math.min(1, bright) * 0.5f);
                int tip = SkyMesh.argb(rgb, Math.min(1, bright * 0.6f) * 0.5f);
                toward(into, lx - fx - rx, ly - fy - ry, lz - fz - rz, wing);
                toward(into, lx - fx + rx, ly - fy + ry, lz - fz + rz, wing);
                toward(into, lx + fx + rx, ly + fy + ry, lz + fz + rz, tip);
                toward(into, lx + fx - rx, ly + fy - ry, lz + fz - rz, tip);
                into.quads++;
                continue;
            }
            int bold = SkyMesh.argb(rgb, Math.min(1, bright));
            int warm = SkyMesh.argb(rgb, Math.min(1, bright * 0.6f));
            int point = SkyMesh.argb(rgb, 0);
            // Near: two quads, bright along the middle and clear at the sides.
            for (int sign = -1; sign <= 1; sign += 2) {
                toward(into, lx - fx, ly - fy, lz - fz, bold);
                toward(into, lx - fx + rx * sign, ly - fy + ry * sign, lz - fz + rz * sign, point);
                toward(into, lx + fx + rx * sign, ly + fy + ry * sign, lz + fz + rz * sign, point);
                toward(into, lx + fx, ly + fy, lz + fz, warm);
                into.quads++;
            }
        }
    }

    // Each larva's fixed parameters, seeded once and cached.
    private static float[] larvaeData() {
        float[] moored = larvae;
        if (moored == null) {
            moored = new float[LARVAE * LARVA];
            // A fixed seed, so the colony is the same on every run.
            Random rand = new Random(107258L);
            for (int i = 0; i < LARVAE; i++) {
                // a0, the log term and spin all match the shoal formula in larvae. That keeps the
                // larvae on the same two spiral arms, turning with them.
                double a0 = (i & 1) * Math.PI;
                // Radii from 18 to 228. The 0.8 power leans the draws outward.
                double il = 18 + Math.pow(rand.nextDouble(), 0.8) * 210;
                double spin = 0.11 * Math.sqrt(60.0 / il);
                double offs = rand.nextGaussian() * 0.17;
                double lift = rand.nextGaussian() * (3 + il * 0.06);
                double awake = 0.8 + rand.nextDouble() * 0.9;
                double wake = rand.nextDouble() * 6.3;
                double h0 = rand.nextGaussian() * 0.15;
                // The travel direction (-sin, h0, cos) has length sqrt(1 + h0²). Dividing by that
                // length keeps the drawn length independent of the tilt.
                double ss = (0.9 + rand.nextDouble() * 0.6) * (1.0 / Math.sqrt(1 + h0 * h0));
                boolean hot = rand.nextDouble() < 0.18;
                int at = i * LARVA;
                moored[at] = (float) il;
                moored[at + 1] = (float) (a0 + Math.log(il / 18) * 1.9 + offs);
                moored[at + 2] = (float) spin;
                moored[at + 3] = (float) lift;
                moored[at + 4] = (float) awake;
                moored[at + 5] = (float) wake;
                moored[at + 6] = (float) h0;
                moored[at + 7] = (float) ss;
                moored[at + 8] = hot ? 1.0f : 0.0f;
            }
            larvae = moored;
        }
        return moored;
    }

    // Eels spiralling up and down around the centre, drawn only when near enough.
    private static void eels(SkyMesh into, Vec3 eye, FarPlace place, double time) {
        Vec3 center = place.center();
        if (center.distanceTo(eye) > 700) return;
        int count = Quality.low() ? 6 : 12;
        int bodies = Quality.low() ? 5 : 8;
        for (int i = 0; i < count; i++) {
            // Two lanes half a turn apart, each eel at its own phase along the helix.
            double lane = (i & 1) * Math.PI;
            // Each lane holds count / 2 eels, spread evenly along the helix and drifting together.
            double phase = ((i / 2) / (double) (count / 2) + time * 0.018) % 1.0;
            for (int j = 0; j < bodies; j++) {
                // The body trails up to 0.048 past the head, so s can run slightly past 1, about 4
                // blocks above +45.
                double s0 = phase + j * 0.006, s1 = phase + (j + 1) * 0.006;
                Vec3 a = helix(center, s0, lane, time, j), b = helix(center, s1, lane, time, j + 1);
                // The segment crossed with the sight line gives a width that faces the eye. The
                // width tapers from 0.55 at the head to about 0.21 at the tail.
                Vec3 thrust = b.subtract(a).cross(a.subtract(eye));
                if (thrust.lengthSqr() < 1e-9) continue;
                thrust = thrust.normalize().scale(0.55 * (1 - (double) j / bodies * 0.7));
                if (Quality.glow())
                    AnomalySky.soft(into, eye, a, b, thrust.scale(3.5), thrust.scale(3.5), 0x40FFD0, 0.18f, 0.18f);
                AnomalySky.soft(into, eye, a, b, thrust, thrust, j == 0 ? 0xE0FFF6 : 0x70FFE0, 0.8f, 0.8f);
            }
        }
    }

    private static Vec3 helix(Vec3 center, double s, double lane, double time, int j) {
        // Three turns from 45 blocks below the centre to 45 above.
        double coil = lane + s * Math.PI * 2 * 3 + time * 0.05;
        double reach = 16 + 4 * Math.sin(s * Math.PI * 4);           // wander out and in
        double wave = 1.4 * Math.sin(time * 3 + j * 0.9);            // the body wriggles
        return center.add(Math.cos(coil) * (reach + wave), -45 + s * 90, Math.sin(coil) * (reach + wave));
    }

    private static long particlesAt = -1;

    // Scarfield: the Prima seam, then each scar's line and, while it is open, its fistula
    // and wind.
    private static void scars(SkyMesh into, ClientLevel level, Vec3 eye, FarPlace place, double time) {
        long now = level.getGameTime();
        WeaveField field = WeaveField.of(place);
        // Particles once per game tick, however many frames it draws.
        boolean fresh = now != particlesAt;
        // particlesAt starts at -1, so the first frame normally counts as a new tick.
        particlesAt = now;
        // Prima: the seam as a ring of pieces, each faded by how far it stands above the skyline.
        int pieces = Quality.low() ? 24 : 48;
        Vec3[] basis = WeaveSky.seamBasis(WeaveSky.PRIMA);
        boolean waving = Quality.skyMotion();
        boolean lit = Quality.high();
        // Rebuilt only when the piece count changes. The seam basis and the skyline are taken as
        // fixed.
        if (primaShown == null || primaPieces != pieces) {
            primaShown = new float[pieces + 1];
            // There are pieces + 1 entries so each piece can read both ends. The skyline height is
            // subtracted from an elevation in degrees. Fully shown 1.5° above the skyline, hidden
            // 0.5° below it. Example: 10° against a skyline of 9° gives 0.75.
            for (int i = 0; i <= pieces; i++) {
                double a = Math.PI * 2 * i / pieces;
                Vec3 on = basis[0].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a)));
                primaShown[i] = (float) Mth.clamp((Math.toDegrees(Math.asin(Mth.clamp(on.y, -1, 1)))
                        - WeaveSky.skyline(on) + 0.5) / 2, 0, 1);
            }
            primaPieces = pieces;
        }
        Vec3 pole = WeaveSky.PRIMA;
        for (int i = 0; i < pieces; i++) {
            if (primaShown[i] <= 0 && primaShown[i + 1] <= 0) continue;
            double a0 = Math.PI * 2 * i / pieces, a1 = Math.PI * 2 * (i + 1) / pieces;
            Vec3 p0 = basis[0].scale(Math.cos(a0)).add(basis[1].scale(Math.sin(a0)));
            Vec3 p1 = basis[0].scale(Math.cos(a1)).add(basis[1].scale(Math.sin(a1)));
            // Cull by the piece's midpoint.
            Vec3 mark = p0.add(p1).normalize();
            if (!seen(mark.x, mark.y, mark.z, 0.25)) continue;
            // Without sky motion, a steady height of 0.08. primaWave ranges from 0.05 to 0.37.
            float h0 = primaShown[i] * (waving ? primaWave(a0, time) : 0.08f);
            float h1 = primaShown[i + 1] * (waving ? primaWave(a1, time) : 0.08f);
            // A wide faint hem under the seam line on high quality.
            if (lit)
                AnomalySky.soft(into, Vec3.ZERO, p0, p1, pole.scale(PRIMA_HEM), pole.scale(PRIMA_HEM),
                        0x9A3C84, h0 * 0.35f, h1 * 0.35f);
            // Drawn from Vec3.ZERO, so the seam points act as pure directions and the seam does
            // not shift as the eye moves.
            AnomalySky.soft(into, Vec3.ZERO, p0, p1, pole.scale(PRIMA_SEAM), pole.scale(PRIMA_SEAM),
                    0xF4A8CC, h0, h1);
        }
        for (WeaveField.Scar scar : field.scars()) {
            // A weak scar whose darning is recorded counts as mended and never opens.
            boolean mended = scar.weak && ClientProgress.get().has(WeaveWork.darned(scar.index));
            breath(into, eye, scar, time, mended);
            float open = mended ? 0 : scar.open(now);
            if (open <= 0) continue;
            fistula(into, eye, scar, open, time);
            // Wind runs only on a new game tick.
            if (fresh) wind(level, eye, scar, open);
        }
    }

    // A slow wave running along the seam.
    private static float primaWave(double a, double time) {
        return (float) (0.05 + 0.32 * Math.pow(Math.max(0, Math.sin(a * 3 - time * 0.35)), 8));
    }

    private static final double PRIMA_SEAM = 0.04, PRIMA_HEM = 0.12;

    // The scar's line, pulsing towards its fistula; a darned scar glows steady and pale.
    private static void breath(SkyMesh into, Vec3 eye, WeaveField.Scar scar, double time, boolean darned) {
        // Fewer segments when far.
        int segments = Quality.low() ? (scar.at(0.5).distanceTo(eye) > 700 ? 5 : 8)
                : scar.at(0.5).distanceTo(eye) > 700 ? 8 : 14;
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.9 + scar.index * 1.7);
        for (int i = 0; i < segments; i++) {
            double a0 = (double) i / segments, a1 = (double) (i + 1) / segments;
            Vec3 p0 = scar.at(a0).add(scar.up().scale(scar.radius * 1.05));
            Vec3 p1 = scar.at(a1).add(scar.up().scale(scar.radius * 1.05));
            if (p0.distanceTo(eye) > 1400) continue;
            Vec3 camera = p1.subtract(p0).cross(p0.subtract(eye));
            if (camera.lengthSqr() < 1e-9) continue;
            camera = camera.normalize();
            // The phase falls with distance from the fistula point, so the crests move away from
            // it as time grows.
            double breathe = darned ? 0.3
                    : 0.35 + 0.65 * Math.max(0, Math.sin(time * 2.2 - Math.abs((a0 + a1) * 0.5 - scar.fistula) * 14)) * pulse;
            int rgb = darned ? 0xFFF0F6 : scar.weak ? 0xFF9A70 : 0xF0A0B8;
            // At least 2.4 wide, growing 0.0035 per block: 3.5 at 1000 blocks.
            double width = Math.max(2.4, p0.distanceTo(eye) * 0.0035);
            AnomalySky.soft(into, eye, p0, p1, camera.scale(width), camera.scale(width),
                    rgb, (float) (0.28 * breathe), (float) (0.28 * breathe));
        }
    }

    // The fistula's opening, framed to face the eye; null when too far or too close.
    private record Slit(Vec3 at, Vec3 axis, Vec3 up, double half, double tall) {}

    private static @Nullable Slit slit(Vec3 eye, WeaveField.Scar scar, float open) {
        // Raised above the scar's top, higher as it opens.
        Vec3 at = scar.fistulaPoint().add(scar.up().scale(scar.radius + 11 * open));
        Vec3 look = at.subtract(eye);
        double dist = look.length();
        if (dist > 900 || dist < 3) return null;
        look = look.scale(1 / dist);
        // The scar's axis projected onto the plane facing the eye.
        Vec3 axis = scar.axis().subtract(look.scale(scar.axis().dot(look)));
        // When the scar's axis points at the eye, its projection vanishes, so the scar's side is
        // used instead.
        if (axis.lengthSqr() < 1e-4) axis = scar.side();
        axis = axis.normalize();
        Vec3 up = axis.cross(look).normalize();
        // Flipped so that v = 1 (the sky part of scene) is always the upper side.
        if (up.y < 0) up = up.scale(-1);
        // At open 1, the opening is 48 blocks wide and 24 tall.
        return new Slit(at, axis, up, 24 * open, 12 * open);
    }

    // Fills drawn over the sky: Sargasso's tangle bodies, and the world seen through each
    // open Scarfield fistula.
    static void cover(SkyMesh into, ClientLevel level, Vec3 eye, FarPlace place, double time) {
        if (place == WeavePlaces.SARGASSO) { tangleBodies(into, eye); return; }
        if (place != WeavePlaces.SCARFIELD) { WeaveFarSky.cover(into, level, eye, place, time); return; }
        long now = level.getGameTime();
        for (WeaveField.Scar scar : WeaveField.of(place).scars()) {
            if (scar.weak && ClientProgress.get().has(WeaveWork.darned(scar.index))) continue;
            float open = scar.open(now);
            Slit s = open > 0 ? slit(eye, scar, open) : null;
            if (s == null) continue;
            int rows = Quality.low() ? 8 : 16;
            // Full opacity from open 0.625 (0.625 * 1.6 = 1).
            float argb = Math.min(1, open * 1.6f) * (scar.world < 0 ? 0.97f : 0.93f);
            for (int j = 0; j < rows; j++) {
                double v0 = -1 + 2.0 * j / rows, v1 = -1 + 2.0 * (j + 1) / rows;
                double w0 = lens(v0), w1 = lens(v1);
                int c0 = scene(scar.world, v0, time), c1 = scene(scar.world, v1, time);
                Vec3 a = s.at.add(s.axis.scale(-s.half * w0)).add(s.up.scale(s.tall * v0));
                Vec3 b = s.at.add(s.axis.scale(s.half * w0)).add(s.up.scale(s.tall * v0));
                Vec3 c = s.at.add(s.axis.scale(-s.half * w1)).add(s.up.scale(s.tall * v1));
                Vec3 d = s.at.add(s.axis.scale(s.half * w1)).add(s.up.scale(s.tall * v1));
                Vec3 na = a.subtract(eye).normalize(), nb = b.subtract(eye).normalize();
                Vec3 nd = d.subtract(eye).normalize(), nc = c.subtract(eye).normalize();
                // The order a, b, d, c goes round the row's edge instead of across it.
                into.vertex(na.x, na.y, na.z, SkyMesh.argb(c0, argb));
                into.vertex(nb.x, nb.y, nb.z, SkyMesh.argb(c0, argb));
                into.vertex(nd.x, nd.y, nd.z, SkyMesh.argb(c1, argb));
                into.vertex(nc.x, nc.y, nc.z, SkyMesh.argb(c1, argb));
                into.quads++;
            }
        }
    }

    private static void fistula(SkyMesh into, Vec3 eye, WeaveField.Scar scar, float open, double time) {
        Slit s = slit(eye, scar, open);
        if (s == null) return;
        Vec3 at = s.at, axis = s.axis, up = s.up;
        double half = s.half, tall = s.tall;
        // A glow in the colour of the world beyond.
        if (Quality.glow())
            glow(into, eye, at, half * 1.5, scene(scar.world, 0.6, time), 0.22f * open);
        int rows = Quality.low() ? 8 : 16;
        int to = scar.world;
        for (int j = 0; j < rows; j++) {
            double v0 = -1 + 2.0 * j / rows, v1 = -1 + 2.0 * (j + 1) / rows;
            double w0 = lens(v0), w1 = lens(v1);
            // The fill is the scene darkened to 35%. Example: 0xFF8040 becomes 0x592D16.
            int c0 = mix(0, scene(to, v0, time), 0.35), c1 = mix(0, scene(to, v1, time), 0.35);
            Vec3 a = at.add(axis.scale(-half * w0)).add(up.scale(tall * v0));
            Vec3 b = at.add(axis.scale(half * w0)).add(up.scale(tall * v0));
            Vec3 c = at.add(axis.scale(-half * w1)).add(up.scale(tall * v1));
            Vec3 d = at.add(axis.scale(half * w1)).add(up.scale(tall * v1));
            quad(into, eye, a, b, d, c, c0, c0, c1, c1);
        }
        if (to >= 0) {
            // The other world's sun, with a wider glare around it.
            Vec3 core = at.add(axis.scale(half * 0.35)).add(up.scale(tall * 0.4));
            int hot = to == 1 ? 0xFFE0A0 : to == 2 ? 0xF0F8FF : 0xFFF6D0;
            AnomalySky.soft(into, eye, core.subtract(axis.scale(1.4 * open)), core.add(axis.scale(1.4 * open)),
                    up.scale(1.4 * open), up.scale(1.4 * open), hot, 0.95f, 0.95f);
            AnomalySky.soft(into, eye, core.subtract(axis.scale(3.5 * open)), core.add(axis.scale(3.5 * open)),
                    up.scale(3.5 * open), up.scale(3.5 * open), hot, 0.30f, 0.30f);
            if (to != 1)
                // Streaks drifting across the opening.
                for (int i = 0; i < 4; i++) {
                    // Each streak sweeps from -1 to 1 and wraps, one crossing per 20 time units,
                    // with the streaks staggered by 0.27. The heights 0.15 to 0.51 keep them in
                    // the sky part.
                    double u = ((time * 0.05 + i * 0.27) % 1) * 2 - 1;
                    double v = 0.15 + i * 0.12;
                    Vec3 spark = at.add(axis.scale(half * lens(v) * u * 0.9)).add(up.scale(tall * v));
                    int wake = to == 3 ? 0x6A7A70 : 0xFFFFFF;
                    AnomalySky.soft(into, eye, spark.subtract(axis.scale(2.4 * open)), spark.add(axis.scale(2.4 * open)),
                            up.scale(0.7 * open), up.scale(0.7 * open), wake, 0.5f, 0.5f);
                }
        }
        // The rim: a bright line along both lips.
        int segs = Quality.low() ? 10 : 20;
        // The lips follow edge, sqrt(1 - |u|), which is lens inverted, so the rim traces the same
        // outline as the fill. Example: u = 0.75 gives a lip height of 0.5, and lens(0.5) is 0.75.
        for (int i = 0; i < segs; i++) for (int side = -1; side <= 1; side += 2) {
            double u0 = -1 + 2.0 * i / segs, u1 = -1 + 2.0 * (i + 1) / segs;
            Vec3 p0 = at.add(axis.scale(half * u0)).add(up.scale(side * tall * edge(u0)));
            Vec3 p1 = at.add(axis.scale(half * u1)).add(up.scale(side * tall * edge(u1)));
            Vec3 thrust = up.scale(0.35 * side);
            AnomalySky.soft(into, eye, p0, p1, thrust, thrust, 0xFFE8F0, 0.85f * open, 0.85f * open);
            if (i % 2 == 0)
                // Short flickering threads off the rim.
                AnomalySky.soft(into, eye, p0, p0.add(up.scale(side * (0.8 + 0.6 * Math.sin(time * 9 + i)))), axis.scale(0.15), axis.scale(0.15),
                        0xF0A0B8, 0.7f * open, 0);
        }
    }

    // Width of the opening at a height from -1 to 1.
    private static double lens(double v) { return Math.max(0, 1 - v * v); }
    // Height of a lip at a position along the axis from -1 to 1.
    private static double edge(double v) { return Math.sqrt(Math.max(0, 1 - Math.abs(v))); }

    // The colour of the world seen through a fistula at height v (-1 bottom, 1 top): a sky
    // gradient above, a shimmering lower part below; black when world is negative.
    private static int scene(int to, double v, double time) {
        if (to < 0) return 0x000000;
        if (v > -0.15) {
            // f runs from 0 at v = -0.15 to 1 at the top. The lower part uses its own f, from 0 at
            // -0.15 to 1 at the bottom.
            double f = (v + 0.15) / 1.15;
            return switch (to) {
                case 1 -> mix(0xFFC890, 0xE07040, f);
                case 2 -> mix(0xE8F8FF, 0x7AB8E8, f);
                case 3 -> mix(0x9AB0A0, 0x506858, f);
                default -> mix(0xCDEBFF, 0x3C8CF0, f);
            };
        }
        double f = (-0.15 - v) / 0.85;
        double wave = 0.5 + 0.5 * Math.sin(v * 40 + time * 2.5);
        return switch (to) {
            case 1 -> mix(mix(0xE0A060, 0xA05828, f), 0xF0C080, wave * 0.25);
            case 2 -> mix(mix(0xF4FCFF, 0xB0D8F0, f), 0xFFFFFF, wave * 0.2);
            case 3 -> mix(mix(0x2A8A6A, 0x10402E, f), 0x60C0A0, wave * 0.25);
            default -> mix(mix(0x2C78C8, 0x0C2A6A, f), 0x9AD8FF, wave * 0.3);
        };
    }

    /**
     * Blends each RGB channel separately. Any alpha byte is dropped, and t is clamped to [0, 1].
     */
    private static int mix(int a, int b, double t) {
        double f = Mth.clamp(t, 0, 1);
        return ((int) Math.round(((a >> 16) & 0xff) * (1 - f) + ((b >> 16) & 0xff) * f) << 16)
                | ((int) Math.round(((a >> 8) & 0xff) * (1 - f) + ((b >> 8) & 0xff) * f) << 8)
                | (int) Math.round((a & 0xff) * (1 - f) + (b & 0xff) * f);
    }

    // An opaque quad through four world points, projected onto the sky from the eye.
    private static void quad(SkyMesh into, Vec3 eye, Vec3 a, Vec3 b, Vec3 d, Vec3 c,
                             int ca, int cb, int cd, int cc) {
        Vec3 na = a.subtract(eye).normalize(), nb = b.subtract(eye).normalize();
        Vec3 nd = d.subtract(eye).normalize(), nc = c.subtract(eye).normalize();
        // Always fully opaque.
        into.vertex(na.x, na.y, na.z, SkyMesh.argb(ca, 1));
        into.vertex(nb.x, nb.y, nb.z, SkyMesh.argb(cb, 1));
        into.vertex(nd.x, nd.y, nd.z, SkyMesh.argb(cd, 1));
        into.vertex(nc.x, nc.y, nc.z, SkyMesh.argb(cc, 1));
        into.quads++;
    }

    // Gusts blowing out of a nearby open fistula towards the eye.
    private static void wind(ClientLevel level, Vec3 eye, WeaveField.Scar scar, float open) {
        Vec3 fist = scar.fistulaPoint();
        // Only within 160 blocks of the fistula point.
        if (fist.distanceTo(eye) > 160) return;
        int n = Quality.particles(3);
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            if (mc.level == null) return;
            Vec3 at = fist.add(scar.axis().scale((level.getRandom().nextDouble() - 0.5) * 24 * open));
            // Blows towards the eye, lifted along the scar's up, with a jitter of ±0.3 on each
            // axis. The spread along the axis, ±12 * open, follows the opening's width.
            Vec3 out = eye.subtract(at).normalize().scale(0.6).add(scar.up().scale(0.5))
                    .add((level.getRandom().nextDouble() - 0.5) * 0.6, (level.getRandom().nextDouble() - 0.5) * 0.6,
                            (level.getRandom().nextDouble() - 0.5) * 0.6);
            int rgb = scar.world < 0 ? 0x302838 : scar.world == 1 ? 0xF0C080 : scar.world == 2 ? 0xE8F8FF : 0xBFE8FF;
            level.addParticle(new BossParticle(BossParticle.Kind.GUST, rgb, 1.6f), at.x, at.y, at.z, out.x, out.y, out.z);
        }
    }
}
