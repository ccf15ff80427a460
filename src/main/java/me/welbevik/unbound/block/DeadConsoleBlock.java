/*
 * A WreckFxBlock fixed to the CONSOLE effect; only its block properties vary.
 */
package me.welbevik.unbound.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DeadConsoleBlock extends WreckFxBlock {
	public DeadConsoleBlock(BlockBehaviour.Properties properties) {
		super(WreckFxBlock.Effect.CONSOLE, properties);
	}
}
