// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType: the codec of one kind of processor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    /** Processor lists are kept as written; their entries are not decoded in the stand-in. */
    Codec<StructureProcessorList> LIST_CODEC = Codec.INT.listOf().xmap(ignored -> new StructureProcessorList(List.of()), list -> List.of());

    MapCodec<P> codec();
}
