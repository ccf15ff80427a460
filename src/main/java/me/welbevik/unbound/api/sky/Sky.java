package me.welbevik.unbound.api.sky;

import java.util.List;
import java.util.Objects;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.sky.AddonSky;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.SkyStar;
import me.welbevik.unbound.space.research.Observatory;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * What an addon adds to the sky: constellations, bodies and sights under its own namespace, and
 * observatory behaviours.
 */
public final class Sky {
    private Sky() {
    }

    /** One star of an addon constellation, placed on the constellation's own chart. */
    public record Star(String name, float x, float y, int size, StarColor color) {
    }

    /**
     * Adds a constellation; {@code links} are flat pairs of star indexes. Its id, the anchor for
     * bodies and sights placed in it, is returned.
     */
    public static Identifier addConstellation(AddonContext context, String path, Telescope telescope,
            float ra, float dec, float roll, StarColor color, List<Star> stars, int[] links,
            List<String> requires, List<String> grants) {
        Addons.open(context);
        Identifier id = context.id(path);
        AddonSky.addConstellation(id, telescope, ra, dec, roll, tint(color), stars.stream()
                .map(star -> new AddonSky.Star(star.name(), star.x(), star.y(), star.size(), tint(star.color())))
                .toList(), links, requires, grants);
        return id;
    }

    /**
     * Adds a body: offset from {@code anchorStar} of {@code constellation}, or, without a
     * constellation, at {@code (x, y)} in the sky.
     */
    public static Identifier addBody(AddonContext context, String path, BodyKind kind, Telescope telescope,
            @Nullable Identifier constellation, @Nullable String anchorStar, float x, float y,
            float width, float height, @Nullable Identifier sprite, int tint,
            List<String> requires, List<String> grants) {
        Addons.open(context);
        Identifier id = context.id(path);
        // BodyKind and SkyBody.Kind share constant names, as AddonSky.discovered reads them back.
        AddonSky.addBody(id, SkyBody.Kind.valueOf(kind.name()), telescope, constellation, anchorStar,
                x, y, width, height, sprite, tint, requires, grants);
        return id;
    }

    /** Adds a sight, placed as a body is. */
    public static Identifier addSight(AddonContext context, String path, SightKind kind, Telescope telescope,
            @Nullable Identifier constellation, @Nullable String anchorStar, float x, float y, float range,
            int color, @Nullable Identifier image) {
        Addons.open(context);
        Identifier id = context.id(path);
        // The constant order of SightKind fixes its ordinals to the sky's own kinds.
        AddonSky.addSight(id, SkySight.Kind.values()[kind.ordinal()], telescope, constellation, anchorStar,
                x, y, range, color, image);
        return id;
    }

    /** Offers every use of an observatory console to {@code hook} first, after those added before it. */
    public static void addObservatoryHook(AddonContext context, ObservatoryHook hook) {
        Addons.open(context);
        Observatory.HOOKS.add(Objects.requireNonNull(hook, "hook")::use);
    }

    private static SkyStar.Tint tint(StarColor color) {
        // The constant order of StarColor fixes its ordinals to the star tints.
        return SkyStar.Tint.values()[color.ordinal()];
    }
}
