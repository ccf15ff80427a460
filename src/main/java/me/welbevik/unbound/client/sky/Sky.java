package me.welbevik.unbound.client.sky;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A dimension's scripted sky: an optional sun, the other bodies, and optional rings.
 */
public record Sky(@Nullable CelestialBody sun, List<CelestialBody> bodies, @Nullable Rings rings) {}
