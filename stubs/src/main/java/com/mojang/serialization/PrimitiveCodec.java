// Stand-in for DataFixerUpper's primitive codecs (Codec.BOOL, INT, STRING, ...): one per plain kind.
package com.mojang.serialization;

import java.util.stream.IntStream;
import java.util.stream.LongStream;

final class PrimitiveCodec<A> implements Codec<A> {
    enum Kind { BOOL, BYTE, INT, LONG, FLOAT, DOUBLE, STRING, INT_STREAM, LONG_STREAM }

    private final Kind kind;

    PrimitiveCodec(Kind kind) {
        this.kind = kind;
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.success(switch (kind) {
            case BOOL -> ops.createBoolean((Boolean) value);
            case BYTE -> ops.createByte((Byte) value);
            case INT -> ops.createInt((Integer) value);
            case LONG -> ops.createLong((Long) value);
            case FLOAT -> ops.createFloat((Float) value);
            case DOUBLE -> ops.createDouble((Double) value);
            case STRING -> ops.createString((String) value);
            case INT_STREAM -> ops.createIntList((IntStream) value);
            case LONG_STREAM -> ops.createLongList((LongStream) value);
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        DataResult<?> result = switch (kind) {
            case BOOL -> ops.getBooleanValue(input);
            case BYTE -> ops.getNumberValue(input).map(Number::byteValue);
            case INT -> ops.getNumberValue(input).map(Number::intValue);
            case LONG -> ops.getNumberValue(input).map(Number::longValue);
            case FLOAT -> ops.getNumberValue(input).map(Number::floatValue);
            case DOUBLE -> ops.getNumberValue(input).map(Number::doubleValue);
            case STRING -> ops.getStringValue(input);
            case INT_STREAM -> ops.getIntStream(input);
            case LONG_STREAM -> ops.getLongStream(input);
        };
        return (DataResult<A>) result;
    }

    @Override
    public String toString() {
        // DataFixerUpper's primitive codecs print as names such as "Bool" or "Int"; this stub
        // prints the enum constant instead, such as BOOL or INT_STREAM.
        return kind.name();
    }
}
