package me.welbevik.unbound.space.small;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Dimension keys and terrain landmarks of the icy moons Enceladus, Miranda and Triton.
 */
public final class IceMoons {

    private IceMoons() {
    }

    public static final ResourceKey<Level> ENCELADUS = ResourceKey.create(Registries.DIMENSION, ModCommon.id("enceladus"));
    public static final ResourceKey<Level> MIRANDA = ResourceKey.create(Registries.DIMENSION, ModCommon.id("miranda"));
    public static final ResourceKey<Level> TRITON = ResourceKey.create(Registries.DIMENSION, ModCommon.id("triton"));

    /** Enceladus's south basin: centre and radius. */
    public static final double SOUTH_X = 889, SOUTH_Z = 0;
    public static final double BASIN = 400;

    // The fissures: four stripes in the ice.
    public static final double[] STRIPES = {729, 825, 953, 1049};
    /**
     * The stripe positions sit symmetrically about SOUTH_X, at 889 ∓ 64 and 889 ∓ 160.
     */
    public static final double STRIPE_HALF = 250;
    public static final double STRIPE_FLOOR = 79;

    // Verona Rupes, Miranda's cliff: centre, half-width, top and foot.
    public static final double VERONA_X = 880, VERONA_Z = 700;
    public static final double VERONA_HALF = 320;
    public static final double VERONA_TOP = 316;
    public static final double VERONA_FOOT = 44;

    /** Triton's anchor point and wind direction. */
    public static final double ANCHOR_X = 900, ANCHOR_Z = -200;
    /**
     * The wind direction is close to unit length: 0.87² + 0.5² ≈ 1.007.
     */
    public static final double WIND_X = 0.87, WIND_Z = -0.5;

    /** The tide's strength, swinging between 0.55 and 1.0 over 4800 ticks. */
    public static float tide(long dayTime) {
        // The factor is 2π / 4800, one full swing per 4800 ticks. At dayTime 1200 the tide is 1.0,
        // and at 3600 it is 0.55.
        return 0.775f + 0.225f * (float) Math.sin(dayTime * 0.001308996938995747);
    }
}
