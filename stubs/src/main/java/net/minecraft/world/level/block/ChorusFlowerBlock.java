// Stand-in for Minecraft's net.minecraft.world.level.block.ChorusFlowerBlock: the chorus flower and its plant.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** World generation does nothing in the stand-in: no plant is grown. */
    public static void generatePlant(LevelAccessor level, BlockPos pos, RandomSource random, int maxHorizontalSpread) {
    }
}
