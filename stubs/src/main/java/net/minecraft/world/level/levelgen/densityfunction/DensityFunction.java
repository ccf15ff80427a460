// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityFunction: a density field that compiles to a sampler.
package net.minecraft.world.level.levelgen.densityfunction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.RandomSource;

public interface DensityFunction {
    /** Reads and writes any registered function type by its "type" id. */
    Codec<DensityFunction> CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        private Registry<MapCodec<? extends DensityFunction>> types() {
            return (Registry) BuiltInRegistries.DENSITY_FUNCTION_TYPE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DensityFunction value) {
            MapCodec<DensityFunction> codec = (MapCodec<DensityFunction>) value.codec();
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
            // Only objects with a type parse here, so a bare number or a function's id string
            // fails, where Minecraft's codec reads them as a constant and as a reference to a
            // registered function.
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

    DensitySampler compileSampler(CompileContext context);

    Interval range();

    /** Which block axes the value depends on, as bits: 1 for x, 2 for y, 4 for z. */
    @Axes int domainAxes();

    MapCodec<? extends DensityFunction> codec();

    DensityFunction rewriteChildren(DfRewriteRule rule);

    /** Marks an int holding axis bits. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.METHOD, ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
    @interface Axes {
    }

    /** What a function compiles against: the world's seeded randomness. */
    interface CompileContext {
        RandomSource createRandom(Identifier id);

        RandomSource createEndIslandRandom();
    }
}
