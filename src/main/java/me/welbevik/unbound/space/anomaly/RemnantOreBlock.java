package me.welbevik.unbound.space.anomaly;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An ore the supernova remnant grows in its clumps. Breaking the first one by hand is the
 * remnant's "r_ore" deed.
 */
public class RemnantOreBlock extends Block {
	public RemnantOreBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// A deed already held is not paid again; deedCue answers false for it and sends nothing.
		if (player instanceof ServerPlayer server && !server.isCreative()) {
			Anomalies.deedCue(server, Anomaly.SUPERNOVA, "r_ore", 4);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}
}
