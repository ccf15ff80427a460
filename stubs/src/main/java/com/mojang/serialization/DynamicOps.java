// Stand-in for DataFixerUpper's DynamicOps: builds and reads one data format (JSON, NBT, ...).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * A format implements the abstract methods; the typed creators fall back to
 * {@link #createNumeric} and the typed readers to the generic ones, so a format
 * with typed values (NBT) overrides only what it stores differently.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> elements);

    /** A map value; keys are strings, in the map's iteration order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(elements -> {
            var numbers = elements.map(this::getNumberValue).toList();
            for (DataResult<Number> number : numbers) {
                if (number.isError()) return DataResult.error(() -> "Not an int list: " + input);
            }
            return DataResult.success(numbers.stream().mapToInt(number -> number.getOrThrow().intValue()));
        });
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(elements -> {
            var numbers = elements.map(this::getNumberValue).toList();
            for (DataResult<Number> number : numbers) {
                if (number.isError()) return DataResult.error(() -> "Not a long list: " + input);
            }
            return DataResult.success(numbers.stream().mapToLong(number -> number.getOrThrow().longValue()));
        });
    }
}
