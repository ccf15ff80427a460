// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: a keyed place to load saved values from.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    ValueInput childOrEmpty(String key);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    int getShortOr(String key, short fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    Optional<Long> getLong(String key);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    /** A saved list read back element by element with one codec. */
    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        java.util.stream.Stream<T> stream();
    }
}
