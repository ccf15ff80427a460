package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

import org.jspecify.annotations.Nullable;

/**
 * Handle to a piece of world state, obtained once and reused. {@link #get} creates the default
 * when absent, {@link #find} never does.
 */
public final class SavedType<T extends ModSavedData> {

    /** The key under which an encoded value that is not a compound is stored. */
    static final String VALUE = "value";

    private final SavedData.Factory<T> factory;
    private final String name;

    private SavedType(String id, Supplier<T> create, Codec<T> codec) {
        // An id of "a/b" gives the name "unbound_a_b".
        this.name = "unbound_" + id.replace('/', '_');
        this.factory = new SavedData.Factory<>(
                () -> bound(create.get(), codec),
                (tag, lookup) -> {
                    // A compound holding only the value key is first read as a wrapped
                    // non-compound value, and as the compound itself if that fails.
                    Tag data = tag.size() == 1 && tag.contains(VALUE) ? tag.get(VALUE) : tag;
                    RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
                    DataResult<T> result = codec.parse(ops, data);
                    if (data != tag && result.isError()) {
                        DataResult<T> whole = codec.parse(ops, tag);
                        if (whole.isSuccess()) {
                            result = whole;
                        }
                    }
                    // Errors are logged; a partial result is used if there is one, else the
                    // default, so a bad entry never fails the load. Either way the result is
                    // bound.
                    return bound(result
                            .resultOrPartial(e -> ModCommon.LOGGER.error("Saved data {}: {}", name, e))
                            .orElseGet(create), codec);
                },
                DataFixTypes.SAVED_DATA_COMMAND_STORAGE);
    }

    /**
     * Bound before it is handed out, so save never runs without a codec.
     */
    private static <T extends ModSavedData> T bound(T data, Codec<T> codec) {
        data.bind(codec);
        return data;
    }

    public static <T extends ModSavedData> SavedType<T> of(String id, Supplier<T> create, Codec<T> codec) {
        return new SavedType<>(id, create, codec);
    }

    /** The value, creating the default if absent. */
    public T get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory, name);
    }

    /** The value if present; never creates one. */
    public @Nullable T find(ServerLevel level) {
        return level.getDataStorage().get(factory, name);
    }
}
