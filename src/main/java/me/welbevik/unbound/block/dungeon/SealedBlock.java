/*
 * Makes the filler blocks of a gate answer a use with the puzzle's hint. The PuzzleBlockEntity
 * supplies the group, and Puzzles.hint turns position and group into the message, which is sent to
 * the player as a deny notice.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.notice.Notice;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The filler of a warded gate. Using it tells the player the hint of its puzzle.
 */
public class SealedBlock extends Block implements EntityBlock {
    public SealedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server sends the hint, and only when the puzzle entity is present; both sides
        // still report success, so the use is consumed.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof PuzzleBlockEntity gate) {
            Notice.send(player, Notice.Kind.DENY, Puzzles.hint(server, pos, gate.group()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity carries the group name that the hint lookup needs.
        return new PuzzleBlockEntity(pos, state);
    }
}
