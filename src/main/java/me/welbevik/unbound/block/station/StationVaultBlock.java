package me.welbevik.unbound.block.station;

import me.welbevik.unbound.space.station.StationService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A station's vault. It opens once per player for the station's key held in either hand and
 * throws its loot out of the clicked face.
 */
public class StationVaultBlock extends Block {
    public StationVaultBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The key is held, so this is reached through the item use falling back to the empty
        // hand; StationService reads both hands itself.
        if (player instanceof ServerPlayer server) StationService.vault(server, pos, hit.getDirection());
        return InteractionResult.SUCCESS;
    }
}
