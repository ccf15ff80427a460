package me.welbevik.unbound.sky;

import java.util.List;

import org.joml.Vector3f;

/**
 * A shape drawn in the sky: stars on a frame and the pairs of them that are
 * joined by lines.
 */
public record Constellation(String id, TelescopeTier tier, SkyFrame frame,
                            List<SkyStar> stars, List<Link> links) {

    /** A line between two {@link #stars}, by index. */
    public record Link(int from, int to) {
        public boolean joins(int a, int b) {
            return (from == a && to == b) || (from == b && to == a);
        }
    }

    /** Which link joins these two stars, or -1. Order works either way round. */
    public int linkBetween(int a, int b) {
        // If pairs repeat, the first matching link wins.
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).joins(a, b)) return i;
        }
        return -1;
    }

    public String progressId() {
        return "constellation/" + id;
    }

    public Vector3f center() {
        return frame.center();
    }

    /** A point on the frame a little below the lowest star. */
    public Vector3f below() {
        // Sheet y grows downward, so the largest y is the lowest star. Starting at 0 means that if
        // every star is above the centre, the point still lands 14 units below the centre.
        float lowest = 0;
        for (SkyStar star : stars) {
            lowest = Math.max(lowest, star.y());
        }
        return frame.at(0, lowest + 14);
    }
}
