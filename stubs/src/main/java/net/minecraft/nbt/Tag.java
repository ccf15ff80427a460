// Stand-in for Minecraft's net.minecraft.nbt.Tag: one NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    Tag copy();

    default Optional<CompoundTag> asCompound() {
        return this instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    default Optional<String> asString() {
        return this instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }
}
