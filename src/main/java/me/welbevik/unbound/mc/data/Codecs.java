package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/**
 * Codec helpers that read the same on every host version.
 */
public final class Codecs {

    private Codecs() {}

    /** The codec, with {@code check} run on every value it decodes or encodes; an error result fails the codec. */
    public static <A> Codec<A> validate(Codec<A> codec, Function<A, DataResult<A>> check) {
        return codec.validate(check);
    }

    /** The map codec, with {@code check} run on every value it decodes or encodes. */
    public static <A> MapCodec<A> validate(MapCodec<A> codec, Function<A, DataResult<A>> check) {
        return codec.validate(check);
    }
}
