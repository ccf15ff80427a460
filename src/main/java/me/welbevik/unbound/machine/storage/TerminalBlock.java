/*
 * Opens the storage screen when the terminal block is used with an empty hand, handing the server
 * player and the terminal entity at that position to StorageMenu.
 */
package me.welbevik.unbound.machine.storage;

import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.menu.StorageMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** the storage terminal block, opening the storage screen when used */
public class TerminalBlock extends DeviceBlock {

    /**
     * Kind, mark and properties pass to DeviceBlock unchanged.
     */
    public TerminalBlock(Kind kind, Mark mark, BlockBehaviour.Properties properties) {
        super(kind, mark, properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // the screen is opened from the server side
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof StorageTerminalBlockEntity terminal) {
            // Reached only when both checks hold; any other player type or block entity opens
            // nothing.
            StorageMenu.open(serverPlayer, terminal);
        }
        // SUCCESS is returned on both sides, even when no screen opened, so the use counts as
        // handled.
        return InteractionResult.SUCCESS;
    }
}
