package me.welbevik.unbound.block.loom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkyStar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The line a seam is traced along: a chain of vertices on the plane through the block's centre
 * that faces the seam's way, where segment {@code i} joins vertex {@code i} to vertex {@code i + 1}.
 *
 * <p>Surface coordinates are in blocks from the centre: {@code u} along the block's right (the
 * facing turned clockwise), {@code v} straight up. The shape depends only on the position,
 * facing, mode and figure, so server and client build the same one.</p>
 */
public final class SeamShape {
    /** Half the span a shape may use, so it stays on the block's face. */
    private static final float SPAN = 0.4F;
    /** The mask is an int: at most 32 segments. */
    private static final int MAX_SEGMENTS = 32;
    /** Farthest along the view a seam can be aimed at. */
    private static final double AIM_RANGE = 16.0;
    /** How far outside the face an aim still counts as on the seam. */
    private static final float AIM_MARGIN = 1.0F;

    private static final int STAR_LIGHT = 0xFFE6A8;
    private static final SkyStar.Tint[] WILD_TINTS = {SkyStar.Tint.WHITE, SkyStar.Tint.GOLD, SkyStar.Tint.BLUE};

    private final BlockPos pos;
    private final Direction facing;
    private final String figure;
    private final float[] u;
    private final float[] v;
    private final float[] size;
    private final int[] tint;

    private SeamShape(BlockPos pos, Direction facing, String figure, float[] u, float[] v, float[] size, int[] tint) {
        this.pos = pos;
        this.facing = facing;
        this.figure = figure;
        this.u = u;
        this.v = v;
        this.size = size;
        this.tint = tint;
    }

    /**
     * The shape of a seam. A figure naming a known constellation draws that constellation; any
     * other seam gets a line of its mode, laid out from its position.
     */
    public static SeamShape of(BlockPos pos, Direction facing, SeamBlock.Mode mode, String figure) {
        Constellation constellation = figure.isEmpty() ? null : SkyMap.constellation(figure);
        if (constellation != null && !constellation.stars().isEmpty()) {
            return stars(pos, facing, constellation);
        }
        SplittableRandom random = new SplittableRandom(pos.asLong());
        return switch (mode) {
            case TEAR -> cut(pos, facing, 5, random);
            case SEW -> cut(pos, facing, 6, random);
            case RIFT -> cut(pos, facing, 7, random);
            case STARS, SKY -> wild(pos, facing, 6, random);
        };
    }

    /** A jagged line from the top of the face to the bottom. */
    private static SeamShape cut(BlockPos pos, Direction facing, int count, SplittableRandom random) {
        float[] u = new float[count];
        float[] v = new float[count];
        for (int i = 0; i < count; i++) {
            // The sides alternate, so the line zigzags down the face.
            float swing = (float) random.nextDouble(0.08, 0.22);
            u[i] = (i % 2 == 0 ? -swing : swing);
            v[i] = SPAN - 2 * SPAN * i / (count - 1);
        }
        float[] size = new float[count];
        Arrays.fill(size, 1.0F);
        int[] tint = new int[count];
        Arrays.fill(tint, STAR_LIGHT);
        return new SeamShape(pos, facing, "", u, v, size, tint);
    }

    /** Unnamed stars, joined left to right so the line never crosses itself. */
    private static SeamShape wild(BlockPos pos, Direction facing, int count, SplittableRandom random) {
        float[] u = new float[count];
        float[] v = new float[count];
        float[] size = new float[count];
        int[] tint = new int[count];
        for (int i = 0; i < count; i++) {
            u[i] = -SPAN + 2 * SPAN * (i + (float) random.nextDouble(0.2, 0.8)) / count;
            v[i] = (float) random.nextDouble(-SPAN, SPAN);
            size[i] = 1 + random.nextInt(3);
            tint[i] = WILD_TINTS[random.nextInt(WILD_TINTS.length)].color() & 0xFFFFFF;
        }
        return new SeamShape(pos, facing, "", u, v, size, tint);
    }

    /** A constellation, scaled onto the face and walked along its lines. */
    private static SeamShape stars(BlockPos pos, Direction facing, Constellation constellation) {
        List<SkyStar> stars = constellation.stars();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (SkyStar star : stars) {
            minX = Math.min(minX, star.x());
            maxX = Math.max(maxX, star.x());
            minY = Math.min(minY, star.y());
            maxY = Math.max(maxY, star.y());
        }
        // One scale for both axes keeps the figure's proportions; a single star sits in the middle.
        float extent = Math.max(maxX - minX, maxY - minY);
        float scale = extent <= 0 ? 0 : 2 * SPAN / extent;
        float midX = (minX + maxX) / 2;
        float midY = (minY + maxY) / 2;

        List<Integer> walk = walk(constellation);
        int count = walk.size();
        float[] u = new float[count];
        float[] v = new float[count];
        float[] size = new float[count];
        int[] tint = new int[count];
        for (int i = 0; i < count; i++) {
            SkyStar star = stars.get(walk.get(i));
            u[i] = (star.x() - midX) * scale;
            // Chart y grows downward.
            v[i] = (midY - star.y()) * scale;
            size[i] = star.size();
            tint[i] = star.tint().color() & 0xFFFFFF;
        }
        return new SeamShape(pos, facing, constellation.id(), u, v, size, tint);
    }

    /**
     * The stars in the order a single stroke meets them while covering every line once: from a
     * dead end it goes back along drawn lines to the nearest star with a line left, and only
     * jumps where the figure falls apart. Capped at {@link #MAX_SEGMENTS} segments.
     */
    private static List<Integer> walk(Constellation constellation) {
        int stars = constellation.stars().size();
        List<Constellation.Link> links = constellation.links();
        boolean[] drawn = new boolean[links.size()];
        int[] degree = new int[stars];
        for (Constellation.Link link : links) {
            degree[link.from()]++;
            degree[link.to()]++;
        }
        // Starting on an odd star leaves the fewest lines to go back over.
        int at = 0;
        for (int s = 0; s < stars; s++) {
            if (degree[s] % 2 == 1) {
                at = s;
                break;
            }
        }
        List<Integer> walk = new ArrayList<>();
        walk.add(at);
        int left = links.size();
        while (left > 0 && walk.size() <= MAX_SEGMENTS) {
            int next = -1;
            for (int l = 0; l < links.size() && next < 0; l++) {
                Constellation.Link link = links.get(l);
                if (!drawn[l] && (link.from() == at || link.to() == at)) {
                    drawn[l] = true;
                    left--;
                    next = link.from() == at ? link.to() : link.from();
                }
            }
            if (next >= 0) {
                walk.add(next);
                at = next;
                continue;
            }
            // Nothing left here: go back to the nearest star that still has a line.
            List<Integer> back = back(links, drawn, stars, at);
            if (back.isEmpty()) break;
            for (int step : back) {
                if (walk.size() > MAX_SEGMENTS) break;
                walk.add(step);
            }
            at = walk.getLast();
        }
        // A figure without lines is still its stars, in chart order.
        if (links.isEmpty()) {
            for (int s = 1; s < stars && walk.size() <= MAX_SEGMENTS; s++) walk.add(s);
        }
        return walk;
    }

    /**
     * The stars from {@code from} to the nearest star with an undrawn line, along any lines; a
     * jump straight to such a star when none is reachable.
     */
    private static List<Integer> back(List<Constellation.Link> links, boolean[] drawn, int stars, int from) {
        int[] previous = new int[stars];
        Arrays.fill(previous, -2);
        previous[from] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int star = queue.poll();
            if (star != from && open(links, drawn, star)) {
                List<Integer> path = new ArrayList<>();
                for (int s = star; s != from; s = previous[s]) path.addFirst(s);
                return path;
            }
            for (Constellation.Link link : links) {
                int other = link.from() == star ? link.to() : link.to() == star ? link.from() : -1;
                if (other >= 0 && previous[other] == -2) {
                    previous[other] = star;
                    queue.add(other);
                }
            }
        }
        for (int s = 0; s < stars; s++) {
            if (open(links, drawn, s)) return List.of(s);
        }
        return List.of();
    }

    private static boolean open(List<Constellation.Link> links, boolean[] drawn, int star) {
        for (int l = 0; l < links.size(); l++) {
            if (!drawn[l] && (links.get(l).from() == star || links.get(l).to() == star)) return true;
        }
        return false;
    }

    /** How far off a vertex an aim may land at this distance along the view, in blocks. */
    public static float tolerance(float distance) {
        // Aiming gets coarser with distance: 0.09 at 2 blocks, 0.16 at 8.
        return 0.065F + 0.012F * Math.max(0, distance);
    }

    /** The constellation the shape draws, or empty. */
    public String figure() {
        return figure;
    }

    public int vertices() {
        return u.length;
    }

    public int segments() {
        return Math.max(0, u.length - 1);
    }

    /** Every segment's bit: a mask holding all of them is the whole shape. */
    public int full() {
        int segments = segments();
        return segments >= 32 ? -1 : (1 << segments) - 1;
    }

    public float u(int vertex) {
        return u[vertex];
    }

    public float v(int vertex) {
        return v[vertex];
    }

    /** A star's size in pixels of core; 1 for a plain seam vertex. */
    public float size(int vertex) {
        return size[vertex];
    }

    /** A star's colour as RGB. */
    public int tint(int vertex) {
        return tint[vertex];
    }

    /** A vertex in the world. */
    public Vec3 point(int vertex) {
        Direction right = facing.getClockWise();
        return Vec3.atCenterOf(pos).add(right.getStepX() * u[vertex], v[vertex], right.getStepZ() * u[vertex]);
    }

    /**
     * Where a view meets the seam's plane, as {u, v, distance along the view}; null when the view
     * runs along the plane or away from it, or meets it too far off or outside the face.
     */
    public float @Nullable [] aim(Vec3 eye, Vec3 look) {
        Vec3 centre = Vec3.atCenterOf(pos);
        Vec3 normal = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        Vec3 unit = look.normalize();
        double facingness = unit.dot(normal);
        if (Math.abs(facingness) < 1.0E-4) return null;
        double distance = centre.subtract(eye).dot(normal) / facingness;
        if (distance < 0 || distance > AIM_RANGE) return null;
        Vec3 hit = eye.add(unit.scale(distance)).subtract(centre);
        Direction right = facing.getClockWise();
        float au = (float) (hit.x * right.getStepX() + hit.z * right.getStepZ());
        float av = (float) hit.y;
        if (Math.abs(au) > SPAN + AIM_MARGIN || Math.abs(av) > SPAN + AIM_MARGIN) return null;
        return new float[] {au, av, (float) distance};
    }

    /** The vertex closest to a surface point. */
    public int nearest(float atU, float atV) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < u.length; i++) {
            float d = distanceTo(i, atU, atV);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** Distance on the plane from a vertex to a surface point. */
    public float distanceTo(int vertex, float atU, float atV) {
        float du = atU - u[vertex];
        float dv = atV - v[vertex];
        return (float) Math.sqrt(du * du + dv * dv);
    }

    /**
     * The segment leaving a vertex toward the next ({@code dir} 1) or the previous ({@code dir}
     * -1) vertex, or -1 at the end of the line.
     */
    public int segment(int vertex, int dir) {
        int arc = dir > 0 ? vertex : vertex - 1;
        return arc >= 0 && arc < segments() ? arc : -1;
    }

    /**
     * How far a surface point has come along the line from one vertex to another, as {fraction,
     * distance off the segment}. The fraction is 0 at {@code from}, 1 at {@code to}, and goes
     * below 0 behind {@code from}.
     */
    public float[] along(int from, int to, float atU, float atV) {
        float du = u[to] - u[from];
        float dv = v[to] - v[from];
        float length = du * du + dv * dv;
        float fraction = length <= 0 ? 0 : ((atU - u[from]) * du + (atV - v[from]) * dv) / length;
        float clamped = Math.clamp(fraction, 0.0F, 1.0F);
        float offU = atU - (u[from] + du * clamped);
        float offV = atV - (v[from] + dv * clamped);
        return new float[] {fraction, (float) Math.sqrt(offU * offU + offV * offV)};
    }
}
