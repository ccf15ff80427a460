// Stand-in for Minecraft's net.minecraft.world.attribute.AttributeRange: the allowed values of an environment attribute.
package net.minecraft.world.attribute;

import java.util.function.UnaryOperator;

public record AttributeRange<V>(UnaryOperator<V> sanitizer) {
    public static AttributeRange<Float> ofFloat(float min, float max) {
        return new AttributeRange<>(value -> Math.clamp(value, min, max));
    }

    public V sanitize(V value) {
        return sanitizer.apply(value);
    }
}
