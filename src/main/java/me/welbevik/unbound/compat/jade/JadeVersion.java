package me.welbevik.unbound.compat.jade;

import java.util.List;

import net.minecraft.resources.Identifier;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.JadeIds;

/**
 * The pieces of Jade's API that differ between Jade versions.
 */
final class JadeVersion {

	/**
	 * Jade's id of the universal energy storage provider.
	 */
	static final Identifier ENERGY_STORAGE = JadeIds.UNIVERSAL_ENERGY_STORAGE;

	/**
	 * Holds only static helpers, so no instances.
	 */
	private JadeVersion() {
	}

	/**
	 * Registers the provider once for each of the given block classes.
	 */
	static void blockData(IWailaCommonRegistration registration, IServerDataProvider<BlockAccessor> provider,
			List<Class<?>> blocks) {
		// The raw Class lets each wildcard element be handed to the registration call. An empty
		// list registers nothing, and a class listed twice is registered twice.
		for (Class block : blocks) {
			registration.registerBlockDataProvider(provider, block);
		}
	}
}
