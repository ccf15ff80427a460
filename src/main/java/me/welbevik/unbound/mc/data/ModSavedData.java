package me.welbevik.unbound.mc.data;

import com.mojang.serialization.Codec;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted world state, encoded with the codec that {@link SavedType} binds in, so the unchecked
 * cast it needs lives in one place.
 */
public abstract class ModSavedData extends SavedData {

    /**
     * Set only through bind, which SavedType's factory calls on every instance it returns; save
     * needs it set.
     */
    private Codec<ModSavedData> codec;

    void bind(Codec<?> codec) {
        @SuppressWarnings("unchecked")
        Codec<ModSavedData> c = (Codec<ModSavedData>) codec;
        this.codec = c;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        Tag t = codec.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), this)
                .resultOrPartial(e -> ModCommon.LOGGER.error("Failed to encode {}: {}", getClass().getName(), e)).orElse(null);
        if (t instanceof CompoundTag c) tag.merge(c);
        else if (t != null) tag.put(SavedType.VALUE, t);
        return tag;
    }
}
