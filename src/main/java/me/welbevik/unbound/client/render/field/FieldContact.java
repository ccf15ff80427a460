/*
 * Builds the outline where a sphere of the given radius, centred in the middle of the centre
 * block, crosses the visible block faces and fluid surfaces around it, as a list of short line
 * segments. compute runs two passes. collect scans the blocks near the shell, and face turns each
 * face the sphere crosses into angle intervals on that face's plane. merge groups those intervals
 * by side and plane, joins overlapping or nearly touching ones, and cut splits each into chords
 * written to the caller's Sink. LIMIT caps both the interval count and the segment count.
 */
package me.welbevik.unbound.client.render.field;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FieldContact {

    /**
     * Floats per segment record in Sink.data: start xyz, end xyz, the face normal as a signed unit
     * axis, then the heading angle of each endpoint.
     */
    public static final int STRIDE = 11;

    /**
     * Used only as STEP / 10 = 0.02, the smallest angular step cut may choose.
     */
    private static final float STEP = 0.2F;
    /**
     * Distance each segment is pushed outward along its face normal, off the face itself.
     */
    private static final float LIFT = 0.0120F;
    /**
     * Largest allowed gap between a chord and the true circle arc, in blocks.
     */
    private static final float SAG = 0.0150F;
    /**
     * Arc-length gap, in blocks, below which two intervals on the same plane are merged.
     */
    private static final float JOIN = 0.0200F;
    /**
     * Cap applied both to stored intervals in collect and to written segments in cut.
     */
    private static final int LIMIT = 6000;

    private FieldContact() {
    }

    /**
     * Reusable output buffer: compute resets count to zero but keeps the array, so capacity grown
     * on one call is kept for the next.
     */
    public static final class Sink {
        public float[] data = new float[STRIDE * 256];
        public int count;

        void add(float ax, float ay, float az, float bx, float by, float bz,
                 float w0, float w1, float w2) {
            // Each add writes one record, so a single doubling always makes room.
            int i = count * STRIDE;
            if (i + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[i] = ax;
            data[i + 1] = ay;
            data[i + 2] = az;
            data[i + 3] = bx;
            data[i + 4] = by;
            data[i + 5] = bz;
            data[i + 6] = w0;
            data[i + 7] = w1;
            data[i + 8] = w2;
            // Heading of each endpoint around the vertical axis through the sphere centre at x = z
            // = 0.5, in the range -PI to PI.
            data[i + 9] = (float) Math.atan2(az - 0.5F, ax - 0.5F);
            data[i + 10] = (float) Math.atan2(bz - 0.5F, bx - 0.5F);
            count++;
        }
    }

    /**
     * Intermediate angle intervals, five floats each: side (stored as a float and cast back),
     * plane offset, circle radius, start and end angle in [0, 2*PI].
     */
    private static final class Arcs {
        static final int STRIDE = 5;
        float[] data = new float[STRIDE * 256];
        int count;

        void add(int side, float plane, float radius, float start, float end) {
            float span = end - start;
            if (span <= 0.0F) {
                return;
            }
            // Spans within 1.0E-3 of a full turn are stored as exactly [0, 2*PI], so rounding
            // never leaves a sliver piece.
            if (span >= Mth.TWO_PI - 1.0E-3F) {
                put(side, plane, radius, 0.0F, Mth.TWO_PI);
                return;
            }
            // Java % keeps the sign, so a negative start is shifted up; for example -0.5 becomes
            // about 5.783.
            float from = start % Mth.TWO_PI;
            if (from < 0.0F) {
                from += Mth.TWO_PI;
            }
            // Example: from 5.9 with span 1.0 gives till 6.9, stored as [5.9, 2*PI] and [0, about
            // 0.617].
            float till = from + span;
            // Arcs crossing 2*PI are stored as two pieces
            if (till > Mth.TWO_PI) {
                put(side, plane, radius, from, Mth.TWO_PI);
                put(side, plane, radius, 0.0F, till - Mth.TWO_PI);
            } else {
                put(side, plane, radius, from, till);
            }
        }

        private void put(int side, float plane, float radius, float from, float till) {
            int i = count * STRIDE;
            if (i + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[i] = side;
            data[i + 1] = plane;
            data[i + 2] = radius;
            data[i + 3] = from;
            data[i + 4] = till;
            count++;
        }
    }

    /**
     * A fresh Arcs is made per call; only the Sink is reused.
     */
    public static void compute(BlockGetter level, BlockPos center, float radius, Sink sink) {
        sink.count = 0;
        Arcs arcs = new Arcs();
        collect(level, center, radius, arcs);
        merge(arcs, sink);
    }

    private static void collect(BlockGetter level, BlockPos center, float radius, Arcs arcs) {
        int reach = Mth.ceil(radius + 1.0F);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();
        // The sphere centre and each block centre sit at block middles, so a block at offset d has
        // its centre |d| away, and its corners lie within about 0.866 of that. Blocks beyond
        // radius + 0.9 or within radius - 0.9 therefore cannot touch the shell.
        float outCap = radius + 0.9F;
        outCap = outCap * outCap;
        float inCap = Math.max(0.0F, radius - 0.9F);
        inCap = inCap * inCap;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                float flat = dx * dx + dz * dz;
                if (flat > outCap) {
                    continue;
                }
                // Vertical half-heights of the outer and inner caps for this column; a column
                // outside the inner cap has no hole.
                float has = Mth.sqrt(outCap - flat);
                float hasHole = flat < inCap ? Mth.sqrt(inCap - flat) : 0.0F;
                int low = Mth.floor(-has);
                int holeLow = Mth.ceil(-hasHole);
                int holeHigh = Mth.floor(hasHole);
                int high = Mth.ceil(has);
                // Example: radius 5 at dx = dz = 0 gives has 5.9 and hasHole 4.1, so dy runs
                // -6..-4, jumps to 4, then runs 4..6.
                for (int dy = low; dy <= high; dy++) {
                    // Skip blocks lying fully inside the inner shell
                    if (dy > holeLow && dy < holeHigh) {
                        // After the jump the loop still processes dy = holeHigh, then continues
                        // upward.
                        dy = holeHigh;
                    }
                    // Checked before each block, so one block's arcs can push the count a little
                    // past LIMIT.
                    if (arcs.count >= LIMIT) {
                        return;
                    }
                    at.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    block(level, at, near, dx, dy, dz, radius, arcs);
                }
            }
        }
    }

    /**
     * Records are sorted so that each side and plane forms one run ordered by start angle, which
     * lets spans be joined in one linear pass.
     */
    private static void merge(Arcs arcs, Sink sink) {
        int count = arcs.count;
        if (count == 0) {
            return;
        }
        float[] data = arcs.data;
        // Indices are sorted instead of moving the five-float records themselves.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (x, y) -> {
            int ix = x * Arcs.STRIDE;
            int iy = y * Arcs.STRIDE;
            int c = Float.compare(data[ix], data[iy]);
            if (c != 0) {
                return c;
            }
            // Planes are compared at 1/4096 resolution, so the same plane computed from different
            // blocks groups together despite float rounding.
            c = Integer.compare(Math.round(data[ix + 1] * 4096.0F), Math.round(data[iy + 1] * 4096.0F));
            if (c != 0) {
                return c;
            }
            return Float.compare(data[ix + 3], data[iy + 3]);
        });

        float[] join = new float[16];
        int at = 0;
        while (at < count) {
            int base = order[at] * Arcs.STRIDE;
            int side = (int) data[base];
            float plane = data[base + 1];
            float radius = data[base + 2];
            int planeKey = Math.round(plane * 4096.0F);

            // Angle whose arc length on this circle equals JOIN; for example radius 1 gives 0.02
            // rad, and radii below 0.05 are treated as 0.05, giving at most 0.4 rad.
            float grow = JOIN / Math.max(radius, 0.05F);
            int have = 0;
            int end = at;
            while (end < count) {
                int b = order[end] * Arcs.STRIDE;
                if ((int) data[b] != side || Math.round(data[b + 1] * 4096.0F) != planeKey) {
                    break;
                }
                float from = data[b + 3];
                float till = data[b + 4];
                // Because starts are sorted, a span that begins before the current end plus grow
                // can only extend the current span.
                if (have > 0 && from <= join[have * 2 - 1] + grow) {
                    join[have * 2 - 1] = Math.max(join[have * 2 - 1], till);
                } else {
                    if (have * 2 + 2 > join.length) {
                        join = Arrays.copyOf(join, join.length * 2);
                    }
                    join[have * 2] = from;
                    join[have * 2 + 1] = till;
                    have++;
                }
                end++;
            }
            at = end;

            // Join the last span with the first one when they meet across 2*PI
            int first = 0;
            // Example: spans [0, 0.5] and [5.9, 2*PI] become [5.9, 2*PI + 0.5], and the first span
            // is skipped.
            if (have > 1 && join[0] <= grow && join[have * 2 - 1] >= Mth.TWO_PI - grow) {
                join[have * 2 - 1] = join[1] + Mth.TWO_PI;
                first = 1;
            }
            for (int span = first; span < have; span++) {
                // Once the sink is full, merging stops for all remaining groups.
                if (!cut(side, plane, radius, join[span * 2], join[span * 2 + 1], sink)) {
                    return;
                }
            }
        }
    }

    private static boolean cut(int side, float plane, float radius, float from, float till, Sink sink) {
        float span = till - from;
        // A wrap-joined span can pass 2*PI; more than one turn would only redraw the same circle.
        if (span > Mth.TWO_PI) {
            span = Mth.TWO_PI;
        }
        // A chord spanning angle t strays r(1 - cos(t/2)) from the arc, so this is the widest
        // angle within SAG. Radius 1 gives about 0.347 rad, which is 19 chords for a full circle.
        float want = radius > SAG
                ? 2.0F * (float) Math.acos(1.0F - SAG / radius)
                : 0.5F;
        want = Mth.clamp(want, STEP / 10.0F, 0.5F);
        // The 0.001 keeps an exact multiple from gaining an extra chord through rounding.
        int wraps = Math.max(1, Mth.ceil(span / want - 0.001F));

        // Side indices follow SIDES: 0,1 are x faces, 2,3 are y faces and 4,5 are z faces; sign is
        // the direction of the outward normal.
        int axis = side < 2 ? 0 : (side < 4 ? 1 : 2);
        float sign = side == 0 || side == 3 || side == 4 ? -1.0F : 1.0F;
        float outer = plane + LIFT * sign;

        for (int k = 0; k < wraps; k++) {
            if (sink.count >= LIMIT) {
                return false;
            }
            float a = from + span * k / wraps;
            float b = from + span * (k + 1) / wraps;
            emit(axis, outer, radius, a, b, sign, sink);
        }
        return true;
    }

    /**
     * Adds intervals for every exposed face of the block at offset (dx, dy, dz), and for the top
     * of any fluid in it.
     */
    private static void block(BlockGetter level, BlockPos.MutableBlockPos at,
                              BlockPos.MutableBlockPos near,
                              int dx, int dy, int dz, float radius, Arcs arcs) {
        BlockState state = level.getBlockState(at);
        if (!state.isAir()) {
            // Full collision blocks contribute each face whose neighbour is not also a full
            // collision block, so faces between two such blocks are skipped.
            if (state.isCollisionShapeFullBlock(level, at)) {
                for (int s = 0; s < 6; s++) {
                    near.setWithOffset(at, SIDES[s][0], SIDES[s][1], SIDES[s][2]);
                    if (!level.getBlockState(near).isCollisionShapeFullBlock(level, near)) {
                        face(s, dx, dy, dz, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, radius, arcs);
                    }
                }
            } else if (!state.getCollisionShape(level, at).isEmpty()) {
                // For partial blocks, the outline boxes are used. A box face on the block boundary
                // is dropped when a full block covers it, while inner box faces are always kept.
                VoxelShape shape = state.getShape(level, at);
                if (!shape.isEmpty()) {
                    for (AABB box : shape.toAabbs()) {
                        for (int s = 0; s < 6; s++) {
                            if (onBorder(s, box)) {
                                near.setWithOffset(at, SIDES[s][0], SIDES[s][1], SIDES[s][2]);
                                if (level.getBlockState(near).isCollisionShapeFullBlock(level, near)) {
                                    continue;
                                }
                            }
                            face(s, dx, dy, dz,
                                    (float) box.minX, (float) box.minY, (float) box.minZ,
                                    (float) box.maxX, (float) box.maxY, (float) box.maxZ, radius, arcs);
                        }
                    }
                }
            }
        }

        // Checked even for solid blocks, so a block that also holds fluid adds its fluid surface.
        // The top is set at the fluid height and is skipped when the same fluid lies above.
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            near.setWithOffset(at, 0, 1, 0);
            if (!level.getFluidState(near).getType().isSame(fluid.getType())) {
                face(2, dx, dy, dz, 0.0F, 0.0F, 0.0F, 1.0F, fluid.getHeight(level, at), 1.0F, radius, arcs);
            }
        }
    }

    /**
     * Index order -x, +x, +y, -y, -z, +z, which onBorder, face, cut and the sign choice all rely
     * on.
     */
    private static final int[][] SIDES = {{-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * Tells whether the box face on that side lies on the block's outer boundary, within 1.0E-4.
     */
    private static boolean onBorder(int side, AABB box) {
        return switch (side) {
            case 0 -> box.minX <= 1.0E-4;
            case 1 -> box.maxX >= 0.9999;
            case 2 -> box.maxY >= 0.9999;
            case 3 -> box.minY <= 1.0E-4;
            case 4 -> box.minZ <= 1.0E-4;
            default -> box.maxZ >= 0.9999;
        };
    }

    /**
     * Works in face-plane coordinates centred on the sphere. It finds the circle where the sphere
     * cuts the plane, and it returns early unless that circle crosses the face rectangle. It then
     * samples the circle over the angles the rectangle covers and records each run of inside
     * samples as an interval.
     */
    private static void face(int side, int dx, int dy, int dz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float radius, Arcs arcs) {
        // Block bounds relative to the sphere centre, which sits at the middle of the centre
        // block.
        float bx = dx - 0.5F;
        float by = dy - 0.5F;
        float bz = dz - 0.5F;
        float plane;
        float u0, u1, v0, v1;
        switch (side) {
            case 0, 1 -> {
                plane = bx + (side == 0 ? x0 : x1);
                u0 = by + y0;
                u1 = by + y1;
                v0 = bz + z0;
                v1 = bz + z1;
            }
            case 2, 3 -> {
                plane = by + (side == 3 ? y0 : y1);
                u0 = bx + x0;
                u1 = bx + x1;
                v0 = bz + z0;
                v1 = bz + z1;
            }
            default -> {
                plane = bz + (side == 4 ? z0 : z1);
                u0 = bx + x0;
                u1 = bx + x1;
                v0 = by + y0;
                v1 = by + y1;
            }
        }
        // Squared radius of the circle where the sphere meets this plane; zero or less means no
        // crossing.
        float budget = radius * radius - plane * plane;
        if (budget <= 0.0F) {
            return;
        }
        // Point of the rectangle nearest the circle centre; if it lies outside the circle, the
        // circle misses the face.
        float nx = Mth.clamp(0.0F, u0, u1);
        float ny = Mth.clamp(0.0F, v0, v1);
        if (nx * nx + ny * ny > budget) {
            return;
        }
        // Farthest corner; if even it lies inside the circle, the whole face is inside and no arc
        // crosses it.
        float fx = Math.max(Math.abs(u0), Math.abs(u1));
        float fy = Math.max(Math.abs(v0), Math.abs(v1));
        if (fx * fx + fy * fy < budget) {
            return;
        }

        float r = Mth.sqrt(budget);
        float angles0, angles1;
        // When the rectangle contains the circle centre, every angle is possible.
        if (u0 <= 0.0F && u1 >= 0.0F && v0 <= 0.0F && v1 >= 0.0F) {
            angles0 = 0.0F;
            angles1 = Mth.TWO_PI;
        } else {
            float corner0 = (float) Math.atan2(v0, u0);
            float corner1 = (float) Math.atan2(v0, u1);
            float corner2 = (float) Math.atan2(v1, u0);
            float corner3 = (float) Math.atan2(v1, u1);
            angles0 = Math.min(Math.min(corner0, corner1), Math.min(corner2, corner3));
            angles1 = Math.max(Math.max(corner0, corner1), Math.max(corner2, corner3));
            // atan2 jumps at PI, so a rectangle across the negative u axis gives a spread over PI.
            // Example: u in [-2, -1] and v in [-0.5, 0.5] give corners near -2.90 and 2.90, and
            // shifting yields [2.90, 3.38].
            if (angles1 - angles0 > Mth.PI) {
                corner0 = corner0 < 0.0F ? corner0 + Mth.TWO_PI : corner0;
                corner1 = corner1 < 0.0F ? corner1 + Mth.TWO_PI : corner1;
                corner2 = corner2 < 0.0F ? corner2 + Mth.TWO_PI : corner2;
                corner3 = corner3 < 0.0F ? corner3 + Mth.TWO_PI : corner3;
                angles0 = Math.min(Math.min(corner0, corner1), Math.min(corner2, corner3));
                angles1 = Math.max(Math.max(corner0, corner1), Math.max(corner2, corner3));
            }
        }

        // Number of samples is arc length over a step of r/10, clamped to 0.2..0.7 and 1..24
        // samples; for example r = 2 over PI/2 gives 3.14 / 0.2, or 16 samples.
        int wanted = Mth.clamp(Mth.ceil((angles1 - angles0) * r / Mth.clamp(r * 0.1F, 0.2F, 0.7F)), 1, 24);
        float last = angles0;
        boolean was = inside(r, angles0, u0, u1, v0, v1);
        float entered = angles0;
        for (int k = 1; k <= wanted; k++) {
            float here = angles0 + (angles1 - angles0) * k / wanted;
            boolean now = inside(r, here, u0, u1, v0, v1);
            if (now && !was) {
                // Refines the entry point between the inside sample here and the outside sample
                // last.
                entered = edge(r, here, last, u0, u1, v0, v1);
            } else if (!now && was) {
                arcs.add(side, plane, r, entered, edge(r, last, here, u0, u1, v0, v1));
            }
            was = now;
            last = here;
        }
        // A run still inside at the end of the range is closed at angles1.
        if (was) {
            arcs.add(side, plane, r, entered, angles1);
        }
    }

    private static boolean inside(float r, float angle, float u0, float u1, float v0, float v1) {
        float u = r * Mth.cos(angle);
        float v = r * Mth.sin(angle);
        // The small tolerance counts points that sit exactly on the rectangle edge as inside.
        return u >= u0 - 1.0E-4F && u <= u1 + 1.0E-4F && v >= v0 - 1.0E-4F && v <= v1 + 1.0E-4F;
    }

    // Bisects between an inside angle a and an outside angle b towards the face boundary
    private static float edge(float r, float a, float b, float u0, float u1, float v0, float v1) {
        float from = a;
        float to = b;
        // Twelve halvings shrink the bracket 4096-fold; the result is always the end still inside.
        for (int i = 0; i < 12; i++) {
            float mid = (from + to) * 0.5F;
            if (inside(r, mid, u0, u1, v0, v1)) {
                from = mid;
            } else {
                to = mid;
            }
        }
        return from;
    }

    /**
     * Maps the arc endpoints from face-plane (u, v) coordinates back to x, y, z. The +0.5 moves
     * them from sphere-centred coordinates into the centre block's local space.
     */
    private static void emit(int axis, float outer, float radius, float a, float b, float sign, Sink sink) {
        float ax = radius * Mth.cos(a);
        float ay = radius * Mth.sin(a);
        float bx = radius * Mth.cos(b);
        float by = radius * Mth.sin(b);
        switch (axis) {
            case 0 -> sink.add(outer + 0.5F, ax + 0.5F, ay + 0.5F, outer + 0.5F, bx + 0.5F, by + 0.5F,
                    sign, 0.0F, 0.0F);
            case 1 -> sink.add(ax + 0.5F, outer + 0.5F, ay + 0.5F, bx + 0.5F, outer + 0.5F, by + 0.5F,
                    0.0F, sign, 0.0F);
            default -> sink.add(ax + 0.5F, ay + 0.5F, outer + 0.5F, bx + 0.5F, by + 0.5F, outer + 0.5F,
                    0.0F, 0.0F, sign);
        }
    }

    /**
     * Reports whether the block holding the point (x, y, z), given relative to the centre block's
     * origin, both occludes and has a full collision shape. The caller's mutable position is
     * reused for the lookup.
     */
    public static boolean buried(BlockGetter level, BlockPos center, float x, float y, float z,
                                 BlockPos.MutableBlockPos at) {
        at.set(center.getX() + Mth.floor(x), center.getY() + Mth.floor(y), center.getZ() + Mth.floor(z));
        BlockState state = level.getBlockState(at);
        return state.canOcclude() && state.isCollisionShapeFullBlock(level, at);
    }
}
