// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /**
     * Takes plain JDK function types here, whereas Minecraft takes its own StreamEncoder and
     * StreamDecoder, which its StreamCodec extends.
     */
    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> unit(V instance) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return instance;
            }

            @Override
            public void encode(B buffer, V value) {
                if (!value.equals(instance)) throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
            }
        };
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override
            public O decode(B buffer) {
                return to.apply(self.decode(buffer));
            }

            @Override
            public void encode(B buffer, O value) {
                self.encode(buffer, from.apply(value));
            }
        };
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
        return operation.apply(this);
    }

    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    static <B, C, T1> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            Function<T1, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                return make.apply(v1);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
            }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            BiFunction<T1, T2, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                return make.apply(v1, v2);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            Function3<T1, T2, T3, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                return make.apply(v1, v2, v3);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            Function4<T1, T2, T3, T4, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                return make.apply(v1, v2, v3, v4);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            Function5<T1, T2, T3, T4, T5, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
            Function6<T1, T2, T3, T4, T5, T6, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                T6 v6 = codec6.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5, v6);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
                codec6.encode(buffer, get6.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
            StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
            Function7<T1, T2, T3, T4, T5, T6, T7, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                T6 v6 = codec6.decode(buffer);
                T7 v7 = codec7.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5, v6, v7);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
                codec6.encode(buffer, get6.apply(value));
                codec7.encode(buffer, get7.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
            StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
            StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
            Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                T6 v6 = codec6.decode(buffer);
                T7 v7 = codec7.decode(buffer);
                T8 v8 = codec8.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5, v6, v7, v8);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
                codec6.encode(buffer, get6.apply(value));
                codec7.encode(buffer, get7.apply(value));
                codec8.encode(buffer, get8.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
            StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
            StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
            StreamCodec<? super B, T9> codec9, Function<C, T9> get9,
            Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                T6 v6 = codec6.decode(buffer);
                T7 v7 = codec7.decode(buffer);
                T8 v8 = codec8.decode(buffer);
                T9 v9 = codec9.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5, v6, v7, v8, v9);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
                codec6.encode(buffer, get6.apply(value));
                codec7.encode(buffer, get7.apply(value));
                codec8.encode(buffer, get8.apply(value));
                codec9.encode(buffer, get9.apply(value));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
            StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
            StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
            StreamCodec<? super B, T9> codec9, Function<C, T9> get9,
            StreamCodec<? super B, T10> codec10, Function<C, T10> get10,
            StreamCodec<? super B, T11> codec11, Function<C, T11> get11,
            Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, C> make) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 v1 = codec1.decode(buffer);
                T2 v2 = codec2.decode(buffer);
                T3 v3 = codec3.decode(buffer);
                T4 v4 = codec4.decode(buffer);
                T5 v5 = codec5.decode(buffer);
                T6 v6 = codec6.decode(buffer);
                T7 v7 = codec7.decode(buffer);
                T8 v8 = codec8.decode(buffer);
                T9 v9 = codec9.decode(buffer);
                T10 v10 = codec10.decode(buffer);
                T11 v11 = codec11.decode(buffer);
                return make.apply(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, get1.apply(value));
                codec2.encode(buffer, get2.apply(value));
                codec3.encode(buffer, get3.apply(value));
                codec4.encode(buffer, get4.apply(value));
                codec5.encode(buffer, get5.apply(value));
                codec6.encode(buffer, get6.apply(value));
                codec7.encode(buffer, get7.apply(value));
                codec8.encode(buffer, get8.apply(value));
                codec9.encode(buffer, get9.apply(value));
                codec10.encode(buffer, get10.apply(value));
                codec11.encode(buffer, get11.apply(value));
            }
        };
    }
}
