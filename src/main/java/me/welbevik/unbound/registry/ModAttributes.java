/*
 * Declares the mod's environment attributes through one registrar bound to the environment
 * attribute registry. The four gameplay values are registered inline as non-positional and
 * syncable with fixed ranges. The three weather intensities go through a helper that leaves them
 * positional, starts them at 0 and varies only the upper bound.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.attribute.AttributeRange;
import net.minecraft.world.attribute.AttributeTypes;
import net.minecraft.world.attribute.EnvironmentAttribute;

/**
 * The gameplay climate and weather as environment attributes.
 */
public final class ModAttributes {

    /**
     * This must stay the first field, because static initializers run in source order and every
     * attribute below calls register on it while the class loads.
     */
    public static final Registrar<EnvironmentAttribute<?>> ATTRIBUTES =
            new Registrar<>(Registries.ENVIRONMENT_ATTRIBUTE);

    /**
     * Defaults to 1 and accepts values from 0 up to 16.
     */
    public static final Supplier<EnvironmentAttribute<Float>> GRAVITY =
            ATTRIBUTES.register("gameplay/gravity", id -> EnvironmentAttribute.builder(AttributeTypes.FLOAT)
                    .defaultValue(1f).valueRange(AttributeRange.ofFloat(0f, 16f))
                    .notPositional().syncable().build());

    /** Whether a player may breathe here. */
    public static final Supplier<EnvironmentAttribute<Boolean>> BREATHABLE =
            ATTRIBUTES.register("gameplay/breathable", id -> EnvironmentAttribute.builder(AttributeTypes.BOOLEAN)
                    .defaultValue(true).notPositional().syncable().build());

    /**
     * This is the only signed range here, running from -1 to 1, with 0 as the default.
     */
    public static final Supplier<EnvironmentAttribute<Float>> HEAT =
            ATTRIBUTES.register("gameplay/heat", id -> EnvironmentAttribute.builder(AttributeTypes.FLOAT)
                    .defaultValue(0f).valueRange(AttributeRange.ofFloat(-1f, 1f))
                    .notPositional().syncable().build());

    public static final Supplier<EnvironmentAttribute<Float>> ACID =
            ATTRIBUTES.register("gameplay/acid", id -> EnvironmentAttribute.builder(AttributeTypes.FLOAT)
                    .defaultValue(0f).valueRange(AttributeRange.ofFloat(0f, 1f))
                    .notPositional().syncable().build());

    /** Weather intensities, 0 when calm. */
    public static final Supplier<EnvironmentAttribute<Float>> DUST_STORM =
            weather("weather/dust_storm", 1f);
    public static final Supplier<EnvironmentAttribute<Float>> DIAMOND_RAIN =
            weather("weather/diamond_rain", 1f);
    public static final Supplier<EnvironmentAttribute<Float>> LIGHTNING =
            weather("weather/lightning", 60f);

    /** Weather attributes, unlike the gameplay ones, stay positional. */
    private static Supplier<EnvironmentAttribute<Float>> weather(String path, float max) {
        // Ranges run from 0 to the given max, so dust storm and diamond rain top out at 1 and
        // lightning at 60; the default of 0 is the calm state.
        return ATTRIBUTES.register(path, id -> EnvironmentAttribute.builder(AttributeTypes.FLOAT)
                .defaultValue(0f).valueRange(AttributeRange.ofFloat(0f, max))
                .syncable().build());
    }

    private ModAttributes() {}
}
