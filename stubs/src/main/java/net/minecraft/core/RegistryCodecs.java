// Stand-in for Minecraft's net.minecraft.core.RegistryCodecs: a set of registry entries written as one id or a list of ids.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;

public final class RegistryCodecs {
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registry) {
        Codec<Holder<E>> entry = RegistryFileCodec.create(registry);
        return Codec.either(entry, entry.listOf()).xmap(
                either -> HolderSet.direct(either.map(List::of, list -> list)),
                set -> Either.right(set.contents()));
    }
}
