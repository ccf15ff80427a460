// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.BlockReplacement: which block an ore replaces, and with what.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.state.BlockState;

public record BlockReplacement(BlockState target, BlockState state) {
    public static final Codec<BlockReplacement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockState.CODEC.fieldOf("target").forGetter(BlockReplacement::target),
            BlockState.CODEC.fieldOf("state").forGetter(BlockReplacement::state)
    ).apply(instance, BlockReplacement::new));
}
