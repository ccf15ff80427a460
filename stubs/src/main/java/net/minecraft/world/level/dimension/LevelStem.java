// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: a dimension as a data pack gives it, its type and generator.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    /**
     * Only minecraft:flat generators parse here; Minecraft also reads noise and debug generators.
     */
    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryFileCodec.create(Registries.DIMENSION_TYPE).fieldOf("type").forGetter(LevelStem::type),
            ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
    ).apply(instance, LevelStem::new));
}
