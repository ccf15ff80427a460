package me.welbevik.unbound.client.space;

import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.CardinalLighting;

import org.jspecify.annotations.Nullable;

/**
 * The directional lighting used in the solar system dimension.
 */
public final class SpaceLight {
    // Side faces are kept fairly bright so shaded sides don't go black.
    private static final CardinalLighting SPACE = new CardinalLighting(0.30f, 1.0f, 0.74f, 0.74f, 0.52f, 0.52f);

    private SpaceLight() {}

    /**
     * The lighting for this level, or null to keep the stock lighting.
     */
    public static @Nullable CardinalLighting of(ClientLevel level) {
        // Only the solar system gets this lighting. Other space dimensions keep the stock
        // lighting.
        return SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) ? SPACE : null;
    }
}
