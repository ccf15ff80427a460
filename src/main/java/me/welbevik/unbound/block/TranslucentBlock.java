/*
 * A half-transparent block that, unlike its parent's default, lets skylight pass straight down
 * through it.
 */
package me.welbevik.unbound.block;

import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TranslucentBlock extends HalfTransparentBlock {

	public TranslucentBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		return true;
	}

}
