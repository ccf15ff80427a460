// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction: the point-by-point density function of noise generation.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /** Reads and writes a function by its registered "type" id. */
    Codec<DensityFunction> DIRECT_CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        private Registry<MapCodec<? extends DensityFunction>> types() {
            return (Registry) BuiltInRegistries.DENSITY_FUNCTION_TYPE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DensityFunction value) {
            MapCodec<DensityFunction> codec = (MapCodec<DensityFunction>) value.codec().codec();
            Identifier id = types().getKey(codec);
            if (id == null) {
                return DataResult.error(() -> "Unregistered density function type " + value);
            }
            return codec.encode(value, ops, new LinkedHashMap<>()).map(map -> {
                Map<String, T> entries = new LinkedHashMap<>();
                entries.put("type", ops.createString(id.toString()));
                entries.putAll(map);
                return ops.createMap(entries);
            });
        }

        @Override
        public <T> DataResult<DensityFunction> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                if (type == null) {
                    return DataResult.error(() -> "Density function without a type: " + input);
                }
                return ops.getStringValue(type).flatMap(name -> {
                    MapCodec<? extends DensityFunction> codec = types().getValue(Identifier.parse(name));
                    if (codec == null) {
                        return DataResult.error(() -> "Unknown density function type " + name);
                    }
                    return codec.decode(ops, map).map(function -> (DensityFunction) function);
                });
            });
        }
    };
    /**
     * Same as the direct codec in this stub, whereas Minecraft's also accepts a registry id and
     * wraps the result in a HolderHolder.
     */
    Codec<DensityFunction> HOLDER_HELPER_CODEC = DIRECT_CODEC;

    double compute(FunctionContext context);

    default void fillArray(double[] array, ContextProvider provider) {
        provider.fillAllDirectly(array, this);
    }

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** A block position a function is asked about. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** Hands out the positions of an array fill, one index at a time. */
    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    /** Rewrites each node of a function tree. */
    @FunctionalInterface
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    /** A function without children. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }
}
