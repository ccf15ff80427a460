package me.welbevik.unbound.space.far;

import org.jspecify.annotations.Nullable;

/// A jump's destination, encoded as far:road:from:to with an optional :mode suffix. "home" stands for no place.
public record FarTarget(FarRoad road, @Nullable FarPlace from, @Nullable FarPlace to, Mode mode) {
    public static final String PREFIX = "far:";
    public static final String HOME = "home";

    /// What one leap does.
    public enum Mode {
        JUMP("jump"),
        BACK("back"),
        PULL("pull");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    public String id() {
        // JUMP adds no suffix, while other modes append one. A place a returning home with BACK on
        // road r gives far:r:a:home:back.
        return PREFIX + road.id() + ":" + (from == null ? HOME : from.id()) + ":"
            + (to == null ? HOME : to.id()) + (mode == Mode.JUMP ? "" : ":" + mode.id());
    }

    public static boolean is(@Nullable String id) {
        return id != null && id.startsWith(PREFIX);
    }

    /// Parse a far target, or null if it is not one or names something unknown.
    public static @Nullable FarTarget parse(@Nullable String id) {
        if (!is(id)) return null;

        // Place ids containing ':' would shift the parts and fail to parse.
        String[] parts = id.substring(PREFIX.length()).split(":");

        // Parts beyond the fourth are ignored.
        if (parts.length < 3) return null;

        FarRoad road = FarRoads.byId(parts[0]);

        if (road == null) return null;

        FarPlace from = parts[1].equals(HOME) ? null : FarPlaces.byId(parts[1]);
        // Two "home" parts give from == to == null, which the next check rejects as a leg to
        // itself.
        FarPlace to = parts[2].equals(HOME) ? null : FarPlaces.byId(parts[2]);

        // Unknown places and legs from a place to itself are rejected.
        if ((from == null && !parts[1].equals(HOME)) || (to == null && !parts[2].equals(HOME)) || from == to) return null;

        // Both places must belong to this road.
        if ((from != null && from.road() != road) || (to != null && to.road() != road)) return null;

        // An explicit mode is only allowed for legs that end at home.
        Mode mode = Mode.JUMP;

        if (parts.length > 3) {
            mode = null;

            // An unknown mode word leaves mode null, so the target is rejected.
            for (Mode candidate : Mode.values()) if (candidate.id().equals(parts[3])) mode = candidate;

            // An explicit ":jump" parses for a leg ending at home, but id() writes it without the
            // suffix.
            if (mode == null || to != null) return null;
        }

        return new FarTarget(road, from, to, mode);
    }
}
