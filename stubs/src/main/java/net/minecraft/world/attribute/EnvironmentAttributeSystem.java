// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: a level's environment values, defaults plus layers.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers;
    private long time;

    private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers) {
        this.layers = layers;
    }

    public static Builder builder() {
        return new Builder();
    }

    /// The time the layers are evaluated at; the level sets it as it ticks.
    public void setTime(long time) {
        this.time = time;
    }

    @SuppressWarnings("unchecked")
    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) {
        V value = attribute.defaultValue();
        for (TimeBasedLayer<?> layer : layers.getOrDefault(attribute, List.of())) {
            value = ((TimeBasedLayer<V>) layer).apply(value, (int) time);
        }
        return attribute.sanitizeValue(value);
    }

    public <V> V getValue(EnvironmentAttribute<V> attribute, BlockPos pos) {
        return getDimensionValue(attribute);
    }

    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) {
        return getDimensionValue(attribute);
    }

    @FunctionalInterface
    public interface TimeBasedLayer<V> {
        V apply(V value, int time);
    }

    public static class Builder {
        private final Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers = new LinkedHashMap<>();

        /** The layers every level has: the values its dimension type sets. */
        @SuppressWarnings("unchecked")
        public Builder addDefaultLayers(Level level) {
            level.dimensionType().attributes().values().forEach((attribute, value) ->
                    layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add((TimeBasedLayer<Object>) (base, time) -> value));
            return this;
        }

        public <V> Builder addTimeBasedLayer(EnvironmentAttribute<V> attribute, TimeBasedLayer<V> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        /// The layers a level adds for itself; the stand-in's levels answer weather and time directly, so none.
        public Builder addDynamicLayers(Level level) {
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(layers);
        }
    }
}
