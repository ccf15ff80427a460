// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap: the attribute values a dimension type or biome sets.
package net.minecraft.world.attribute;

import java.util.Map;

public record EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Object> values) {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap(Map.of());

    /** The value set here for the attribute, or the base when none is set. */
    @SuppressWarnings("unchecked")
    public <V> V applyModifier(EnvironmentAttribute<V> attribute, V base) {
        Object value = values.get(attribute);
        return value == null ? base : (V) value;
    }
}
