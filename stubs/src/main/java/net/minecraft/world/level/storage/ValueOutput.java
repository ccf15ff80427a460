// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: a keyed place to save values into.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    ValueOutput child(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    void discard(String key);

    /** A list under one key whose elements are written with one codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
