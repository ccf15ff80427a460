package me.welbevik.unbound.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A wreck-structure block that carries the visual {@link Effect} it stands for;
 * otherwise it behaves as an ordinary block.
 */
public class WreckFxBlock extends Block {

	public enum Effect {
		LIGHT,
		CONDUIT,
		FUEL,
		CONSOLE,
		CORE
	}

	/**
	 * Fixed at construction. effect() only returns it, and nothing in this class acts on it.
	 */
	private final Effect effect;

	public WreckFxBlock(Effect effect, BlockBehaviour.Properties properties) {
		super(properties);
		this.effect = effect;
	}

	public Effect effect() {
		return effect;
	}

}
