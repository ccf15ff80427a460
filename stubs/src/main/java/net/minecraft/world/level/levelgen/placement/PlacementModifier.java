// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier: turns a position into the positions to place at.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PlacementModifier {
    void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> positions);

    MapCodec<? extends PlacementModifier> codec();
}
