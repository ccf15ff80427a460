// Stand-in for DataFixerUpper's Codec: encodes a value to a DynamicOps format and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    Codec<Boolean> BOOL = new PrimitiveCodec<>(PrimitiveCodec.Kind.BOOL);
    Codec<Byte> BYTE = new PrimitiveCodec<>(PrimitiveCodec.Kind.BYTE);
    Codec<Integer> INT = new PrimitiveCodec<>(PrimitiveCodec.Kind.INT);
    Codec<Long> LONG = new PrimitiveCodec<>(PrimitiveCodec.Kind.LONG);
    Codec<Float> FLOAT = new PrimitiveCodec<>(PrimitiveCodec.Kind.FLOAT);
    Codec<Double> DOUBLE = new PrimitiveCodec<>(PrimitiveCodec.Kind.DOUBLE);
    Codec<String> STRING = new PrimitiveCodec<>(PrimitiveCodec.Kind.STRING);
    Codec<IntStream> INT_STREAM = new PrimitiveCodec<>(PrimitiveCodec.Kind.INT_STREAM);
    Codec<LongStream> LONG_STREAM = new PrimitiveCodec<>(PrimitiveCodec.Kind.LONG_STREAM);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                Map<String, T> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                map.forEach((key, value) -> {
                    DataResult<String> k = keyCodec.encodeStart(ops, key).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, value);
                    if (k.isError() || v.isError()) {
                        k.errorMessage().ifPresent(errors::add);
                        v.errorMessage().ifPresent(errors::add);
                    } else {
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                });
                T result = ops.createMap(out);
                return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach((key, value) -> {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(key));
                        DataResult<V> v = valueCodec.parse(ops, value);
                        if (k.isError() || v.isError()) {
                            k.errorMessage().ifPresent(errors::add);
                            v.errorMessage().ifPresent(errors::add);
                        } else {
                            out.put(k.getOrThrow(), v.getOrThrow());
                        }
                    });
                    Map<K, V> map = Collections.unmodifiableMap(out);
                    return errors.isEmpty() ? DataResult.success(map) : DataResult.error(() -> String.join("; ", errors), map);
                });
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Either<F, S> value) {
                return value.map(left -> first.encodeStart(ops, left), right -> second.encodeStart(ops, right));
            }

            @Override
            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                DataResult<F> left = first.parse(ops, input);
                if (left.isSuccess()) return left.map(Either::left);
                DataResult<S> right = second.parse(ops, input);
                if (right.isSuccess()) return right.map(Either::right);
                // If both sides fail, any partial result is dropped and only this joined message
                // is returned. DataFixerUpper first returns the partial result of the first codec,
                // or else of the second, and gives this error only when neither has one.
                return DataResult.error(() -> "Failed to parse either. First: " + left.errorMessage().orElse("")
                        + "; Second: " + right.errorMessage().orElse(""));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                List<T> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A value : list) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    encoded.errorMessage().ifPresent(errors::add);
                    encoded.partialOrResult().ifPresent(out::add);
                }
                T result = ops.createList(out.stream());
                return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(elements -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    elements.forEach(value -> {
                        DataResult<A> decoded = element.parse(ops, value);
                        decoded.errorMessage().ifPresent(errors::add);
                        decoded.result().ifPresent(out::add);
                    });
                    List<A> list = Collections.unmodifiableList(out);
                    return errors.isEmpty() ? DataResult.success(list) : DataResult.error(() -> String.join("; ", errors), list);
                });
            }
        };
    }

    /** A list of {@code minSize} to {@code maxSize} elements. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return listOf().validate(list -> list.size() >= minSize && list.size() <= maxSize ? DataResult.success(list)
                : DataResult.error(() -> "List of " + list.size() + " elements outside of range [" + minSize + ":" + maxSize + "]"));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).<A>map(a -> a).flatMap(a -> base.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).<S>map(s -> s));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check::apply);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encodeStart(ops, value).map(encoded -> {
                    into.put(name, encoded);
                    return into;
                }).mapError(message -> name + ": " + message);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> into) {
                if (value.isEmpty()) return DataResult.success(into);
                return codec.fieldOf(name).encode(value.get(), ops, into);
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }
}
