// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: the codec of one kind of structure.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
