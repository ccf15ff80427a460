/*
 * An ore that drops experience from the given IntProvider and carries a host state with values 0,
 * 1 or 2.
 */
package me.welbevik.unbound.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/// An experience-dropping ore with a `host` state from 0 to 2.
public final class HostedOreBlock extends DropExperienceBlock {
	public static final IntegerProperty HOST = IntegerProperty.create("host", 0, 2);

	public HostedOreBlock(IntProvider xp, Properties properties) {
		super(xp, properties);
		// The parent constructor has already built stateDefinition through
		// createBlockStateDefinition, so HOST exists here, and new blocks start at host 0.
		registerDefaultState(stateDefinition.any().setValue(HOST, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(HOST);
	}
}
