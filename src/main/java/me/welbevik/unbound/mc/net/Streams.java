package me.welbevik.unbound.mc.net;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;

import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;

/**
 * Utilities for easily but correctly writing stream codecs.
 */
public final class Streams {
    /**
     * Only static factory methods live here, so the constructor is private to stop instances.
     */
    private Streams() {
    }

    /**
     * Creates a composite stream codec that encodes 7 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param make the function to create the complete object from the 7 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
                    StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
                    StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
                    StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
                    StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
                    StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
                    StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
                    Function7<T1, T2, T3, T4, T5, T6, T7, C> make) {
        // Each call returns a new codec that only captures its arguments and keeps no state of its
        // own, so one instance can be built once and reused for every value of type C. Because
        // each element codec accepts any supertype of B, a codec written for a more general buffer
        // can sit beside ones that need B itself.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // Elements are read back in the same order encode writes them, first to last,
                // because this composite adds no field tags or lengths: each codec must start
                // reading exactly where the previous one stopped. If codec1 consumes 2 bytes and
                // codec2 consumes 1 byte, codec3 begins at byte 3. Swapping two lines here without
                // swapping them in encode shifts every later field.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                // make is reached only after all seven reads succeed, so a codec that throws
                // partway leaves the buffer partly consumed and builds no object. Its arguments
                // are positional, so make's parameter order has to follow codec order, not field
                // names.
                return make.apply(value1, value2, value3, value4, value5, value6, value7);
            }

            @Override
            public void encode(B buffer, C value) {
                // Getters and codecs run pairwise in order 1 to 7, and the bytes written are just
                // each element's encoding laid end to end. Whatever a getter returns, including
                // null, is handed straight to its codec with no check here.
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

    /**
     * Creates a composite stream codec that encodes 8 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param codec8 the codec for the 8th parameter
     * @param get8 the getter to fetch the 8th parameter
     * @param make the function to create the complete object from the 8 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     * @param <T8> the type that the codec for the eighth element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
                    StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
                    StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
                    StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
                    StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
                    StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
                    StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
                    StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
                    Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> make) {
        // This has the same contract as the seven-element version, with an eighth codec and getter
        // pair appended at the end of the layout. The returned codec holds no state beyond its
        // captured arguments.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // Read order must mirror encode exactly: element 1 is decoded first and element 8
                // last, each starting from the position the previous codec left in the buffer.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                T8 value8 = codec8.decode(buffer);
                // make runs only once all eight values are decoded; an exception from any earlier
                // codec skips it and leaves the buffer partly read. Values are passed by position,
                // in codec order.
                return make.apply(value1, value2, value3, value4, value5, value6, value7, value8);
            }

            @Override
            public void encode(B buffer, C value) {
                // Element 1 is written first and element 8 last. Moving a line here without the
                // matching move in decode misaligns every field after it.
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

    /**
     * Creates a composite stream codec that encodes 9 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param codec8 the codec for the 8th parameter
     * @param get8 the getter to fetch the 8th parameter
     * @param codec9 the codec for the 9th parameter
     * @param get9 the getter to fetch the 9th parameter
     * @param make the function to create the complete object from the 9 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     * @param <T8> the type that the codec for the eighth element can encode
     * @param <T9> the type that the codec for the ninth element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
                    StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
                    StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
                    StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
                    StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
                    StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
                    StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
                    StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
                    StreamCodec<? super B, T9> codec9, Function<C, T9> get9,
                    Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> make) {
        // This has the same contract as the smaller overloads, extended to nine codec and getter
        // pairs. The returned codec holds no state beyond its captured arguments.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // Nine reads happen in sequence on one buffer, with no separators between them, so
                // the position after value k is where value k+1 begins.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                T8 value8 = codec8.decode(buffer);
                T9 value9 = codec9.decode(buffer);
                // make is called once, after all nine reads succeed, with the values in codec
                // order. A failure in any read means no object is built.
                return make.apply(value1, value2, value3, value4, value5, value6, value7, value8, value9);
            }

            @Override
            public void encode(B buffer, C value) {
                // The write order, 1 through 9, is the wire layout that decode above relies on.
                // Each getter's result goes to its codec unchecked.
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

    /**
     * Creates a composite stream codec that encodes 10 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param codec8 the codec for the 8th parameter
     * @param get8 the getter to fetch the 8th parameter
     * @param codec9 the codec for the 9th parameter
     * @param get9 the getter to fetch the 9th parameter
     * @param codec10 the codec for the 10th parameter
     * @param get10 the getter to fetch the 10th parameter
     * @param make the function to create the complete object from the 10 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     * @param <T8> the type that the codec for the eighth element can encode
     * @param <T9> the type that the codec for the ninth element can encode
     * @param <T10> the type that the codec for the 10th element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
                    StreamCodec<? super B, T2> codec2, Function<C, T2> get2,
                    StreamCodec<? super B, T3> codec3, Function<C, T3> get3,
                    StreamCodec<? super B, T4> codec4, Function<C, T4> get4,
                    StreamCodec<? super B, T5> codec5, Function<C, T5> get5,
                    StreamCodec<? super B, T6> codec6, Function<C, T6> get6,
                    StreamCodec<? super B, T7> codec7, Function<C, T7> get7,
                    StreamCodec<? super B, T8> codec8, Function<C, T8> get8,
                    StreamCodec<? super B, T9> codec9, Function<C, T9> get9,
                    StreamCodec<? super B, T10> codec10, Function<C, T10> get10,
                    Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, C> make) {
        // This has the same contract as the smaller overloads, extended to ten codec and getter
        // pairs. The returned codec holds no state beyond its captured arguments.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // Reads run from element 1 to element 10 against the same buffer. Each codec
                // consumes exactly what its counterpart in encode wrote, so the two lists must
                // stay in the same order.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                T8 value8 = codec8.decode(buffer);
                T9 value9 = codec9.decode(buffer);
                T10 value10 = codec10.decode(buffer);
                // make sees the ten values only after every read has finished, and by position, so
                // its parameter order must match codec order.
                return make.apply(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10);
            }

            @Override
            public void encode(B buffer, C value) {
                // Writes go from element 1 to element 10, and the output is the plain
                // concatenation of the ten encodings. Reordering here alone breaks decoding of
                // every later field.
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
            }
        };
    }

    /**
     * Creates a composite stream codec that encodes 11 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param codec8 the codec for the 8th parameter
     * @param get8 the getter to fetch the 8th parameter
     * @param codec9 the codec for the 9th parameter
     * @param get9 the getter to fetch the 9th parameter
     * @param codec10 the codec for the 10th parameter
     * @param get10 the getter to fetch the 10th parameter
     * @param codec11 the codec for the 11th parameter
     * @param get11 the getter to fetch the 11th parameter
     * @param make the function to create the complete object from the 11 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     * @param <T8> the type that the codec for the eighth element can encode
     * @param <T9> the type that the codec for the ninth element can encode
     * @param <T10> the type that the codec for the 10th element can encode
     * @param <T11> the type that the codec for the 11th element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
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
        // This has the same contract as the smaller overloads, extended to eleven codec and getter
        // pairs. The returned codec holds no state beyond its captured arguments.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // The eleven reads must follow the exact order of the eleven writes in encode,
                // because nothing in the stream marks where one element ends.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                T8 value8 = codec8.decode(buffer);
                T9 value9 = codec9.decode(buffer);
                T10 value10 = codec10.decode(buffer);
                T11 value11 = codec11.decode(buffer);
                // make receives the eleven values positionally once all reads are done. An
                // exception in any earlier read skips it, leaving the buffer partly consumed.
                return make.apply(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11);
            }

            @Override
            public void encode(B buffer, C value) {
                // Writing runs strictly from element 1 to element 11. Any getter result, including
                // null, is passed to its codec as is.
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

    /**
     * Creates a composite stream codec that encodes 12 elements of a type.
     *
     * @param codec1 the codec for the first parameter
     * @param get1 the getter to fetch the first parameter
     * @param codec2 the codec for the second parameter
     * @param get2 the getter to fetch the second parameter
     * @param codec3 the codec for the third parameter
     * @param get3 the getter to fetch the third parameter
     * @param codec4 the codec for the fourth parameter
     * @param get4 the getter to fetch the fourth parameter
     * @param codec5 the codec for the fifth parameter
     * @param get5 the getter to fetch the fifth parameter
     * @param codec6 the codec for the 6th parameter
     * @param get6 the getter to fetch the 6th parameter
     * @param codec7 the codec for the 7th parameter
     * @param get7 the getter to fetch the 7th parameter
     * @param codec8 the codec for the 8th parameter
     * @param get8 the getter to fetch the 8th parameter
     * @param codec9 the codec for the 9th parameter
     * @param get9 the getter to fetch the 9th parameter
     * @param codec10 the codec for the 10th parameter
     * @param get10 the getter to fetch the 10th parameter
     * @param codec11 the codec for the 11th parameter
     * @param get11 the getter to fetch the 11th parameter
     * @param codec12 the codec for the 12th parameter
     * @param get12 the getter to fetch the 12th parameter
     * @param make the function to create the complete object from the 12 parameters
     * @return a stream codec for encoding into a buffer using the above arguments
     * @param <B> the type that the resulting codec can encode into
     * @param <C> the full type that this composite codec can encode and decode
     * @param <T1> the type that the codec for the first element can encode
     * @param <T2> the type that the codec for the second element can encode
     * @param <T3> the type that the codec for the third element can encode
     * @param <T4> the type that the codec for the fourth element can encode
     * @param <T5> the type that the codec for the fifth element can encode
     * @param <T6> the type that the codec for the sixth element can encode
     * @param <T7> the type that the codec for the seventh element can encode
     * @param <T8> the type that the codec for the eighth element can encode
     * @param <T9> the type that the codec for the ninth element can encode
     * @param <T10> the type that the codec for the 10th element can encode
     * @param <T11> the type that the codec for the 11th element can encode
     * @param <T12> the type that the codec for the 12th element can encode
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> get1,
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
                    StreamCodec<? super B, T12> codec12, Function<C, T12> get12,
                    Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, C> make) {
        // This has the same contract as the smaller overloads, extended to twelve codec and getter
        // pairs, the largest count offered here. The returned codec holds no state beyond its
        // captured arguments.
        return new StreamCodec<B, C>() {
            @Override
            public C decode(B buffer) {
                // All twelve reads share one buffer in sequence. If the first codec reads a
                // different number of bytes than it wrote, every following value is decoded from
                // the wrong offset.
                T1 value1 = codec1.decode(buffer);
                T2 value2 = codec2.decode(buffer);
                T3 value3 = codec3.decode(buffer);
                T4 value4 = codec4.decode(buffer);
                T5 value5 = codec5.decode(buffer);
                T6 value6 = codec6.decode(buffer);
                T7 value7 = codec7.decode(buffer);
                T8 value8 = codec8.decode(buffer);
                T9 value9 = codec9.decode(buffer);
                T10 value10 = codec10.decode(buffer);
                T11 value11 = codec11.decode(buffer);
                T12 value12 = codec12.decode(buffer);
                // make runs only after the twelfth read succeeds, taking the values in codec order
                // rather than by name.
                return make.apply(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12);
            }

            @Override
            public void encode(B buffer, C value) {
                // Writes proceed from element 1 to element 12 with nothing between them. This
                // sequence has to match the reads in decode one for one.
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
                codec12.encode(buffer, get12.apply(value));
            }
        };
    }
}
