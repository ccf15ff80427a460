// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap: the attribute values a dimension type or biome sets.
package net.minecraft.world.attribute;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Object> values) {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap(Map.of());

    /** Attribute ids to plain values, as a data pack writes them; the stand-in reads the flag and number kinds. */
    public static final Codec<EnvironmentAttributeMap> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, EnvironmentAttributeMap map) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<EnvironmentAttribute<?>, Object> entry : map.values.entrySet()) {
                Object value = entry.getValue();
                // Any value that is not a Boolean is cast to Float, so other kinds fail on encode,
                // whereas Minecraft encodes each value through its attribute type's codec.
                out.put(String.valueOf(BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.getKey(entry.getKey())),
                        value instanceof Boolean flag ? ops.createBoolean(flag) : ops.createFloat((Float) value));
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<EnvironmentAttributeMap> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                Map<EnvironmentAttribute<?>, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : entries.entrySet()) {
                    EnvironmentAttribute<?> attribute = BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.getValue(Identifier.parse(entry.getKey()));
                    if (attribute == null) return DataResult.error(() -> "Unknown environment attribute " + entry.getKey());
                    DataResult<?> value = switch (attribute.type().name()) {
                        case "boolean" -> Codec.BOOL.parse(ops, entry.getValue());
                        case "float" -> Codec.FLOAT.parse(ops, entry.getValue());
                        default -> DataResult.error(() -> "Unread attribute kind " + attribute.type().name());
                    };
                    if (value.isError()) return DataResult.error(() -> entry.getKey() + ": " + value.errorMessage().orElse(""));
                    values.put(attribute, value.getOrThrow());
                }
                return DataResult.success(new EnvironmentAttributeMap(Map.copyOf(values)));
            });
        }
    };

    /** The value set here for the attribute, or the base when none is set. */
    @SuppressWarnings("unchecked")
    public <V> V applyModifier(EnvironmentAttribute<V> attribute, V base) {
        // A value set here always replaces the base, whereas Minecraft's map can hold a modifier
        // that combines with the base instead.
        Object value = values.get(attribute);
        return value == null ? base : (V) value;
    }
}
