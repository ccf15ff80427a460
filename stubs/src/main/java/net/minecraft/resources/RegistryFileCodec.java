// Stand-in for Minecraft's net.minecraft.resources.RegistryFileCodec: a registry entry written as its id, looked up in the registries the ops carry.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFileCodec {
    /**
     * Unlike Minecraft's, which also takes the entry's own codec and can decode an entry written
     * out in full, this stub reads and writes only an id string.
     */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> value) {
                return value.unwrapKey().map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered entry of " + registry.identifier()));
            }

            @Override
            public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
                return Codec.STRING.parse(ops, input).flatMap(id -> lookup(ops, registry, Identifier.parse(id)));
            }
        };
    }

    private static <E, T> DataResult<Holder<E>> lookup(DynamicOps<T> ops, ResourceKey<? extends Registry<E>> registry, Identifier id) {
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry format: " + id);
        return registryOps.lookupProvider().<E>lookup(registry)
                .flatMap(lookup -> lookup.get(ResourceKey.create(registry, id)))
                .<DataResult<Holder<E>>>map(reference -> DataResult.success(reference))
                .orElseGet(() -> DataResult.error(() -> "Unknown element " + id + " of " + registry.identifier()));
    }
}
