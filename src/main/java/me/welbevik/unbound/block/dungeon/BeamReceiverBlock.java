/*
 * Receives a beam in two variants, unlit and lit, told apart by the lit flag rather than a block
 * state; feed is called when a beam hits it. An unlit receiver swaps itself for the lit block,
 * plays a sound and opens the nearest puzzle target in its group. A lit one repeats that opening
 * with the final flag set to true, but only on game times divisible by 40.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Приёмник луча. Первое попадание через feed() загорается и переключает
 * пазл-группу; горящий приёмник повторяет переключение раз в 40 тиков.
 */
public class BeamReceiverBlock extends Block implements EntityBlock {

    private final boolean lit;

    public BeamReceiverBlock(boolean lit, BlockBehaviour.Properties properties) {
        super(properties);
        this.lit = lit;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PuzzleBlockEntity(pos, state);
    }

    public void feed(ServerLevel level, BlockPos pos) {
        // Without a PuzzleBlockEntity the group falls back to the empty string.
        String group = level.getBlockEntity(pos) instanceof PuzzleBlockEntity pd ? pd.group() : "";
        if (lit) {
            // This fires only if feed runs on a tick that is a multiple of 40, so a beam feeding
            // every tick triggers once per 40 ticks.
            if (level.getGameTime() % 40 == 0) { // луч жив — не чаще раза в 2с
                Puzzles.openNearest(level, pos, group, block -> block instanceof BeamReceiverBlock, true);
            }
            return;
        }
        // After this swap, later feeds reach the lit variant and take the periodic branch above.
        Puzzles.swap(level, pos, ModBlocks.BEAM_RECEIVER_LIT.get());
        level.playSound(null, pos, ModSounds.of("act.dungeon.beam.lit"), SoundSource.BLOCKS, 1f, 1.4f);
        Puzzles.openNearest(level, pos, group, block -> block instanceof BeamReceiverBlock, false);
    }
}
