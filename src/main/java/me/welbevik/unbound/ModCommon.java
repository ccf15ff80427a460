package me.welbevik.unbound;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.client.ClientHooks;
import me.welbevik.unbound.creature.Creatures;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModVillagers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Loader-agnostic entry point.
public final class ModCommon {
	public static final Logger LOGGER = LoggerFactory.getLogger(ModInfo.MOD_NAME);

	/**
	 * Never null: the static block sets it to NONE before any caller can read it.
	 */
	private static ClientBridge client;

	static {
		// Floors the logger named "Unbound", which is the same name LOGGER gets through MOD_NAME.
		// updateLoggers also reaches loggers created earlier.
		ModLog.configure();
		client = ClientBridge.NONE;
	}

	private ModCommon() {
	}

	/// Common init: binds villagers, creatures and fluids, loads the addons, then logs the start-up line.
	public static void init() {
		ModVillagers.bind();
		Creatures.bind();
		ModFluids.bind();
		// Last step of common start-up on both loaders: every registry entry an addon may name exists
		// by now, and the API's tables (worlds, gates, guide, events, weather, climate) are first read
		// when a server starts, so what addons register still takes effect.
		Addons.load();
		LOGGER.info("{} {} initialized on {}", ModInfo.MOD_NAME, ModInfo.VERSION, Services.PLATFORM.name());
	}

	/// Client-only wiring -- the client bridge only. Call from the client-only entry.
	public static void initClient() {
		// Replaces NONE. A later call builds another ClientHooks.
		client = new ClientHooks();
	}

	public static ClientBridge client() {
		return client;
	}

	/// Builds a [net.minecraft.resources.Identifier] under the mod's namespace.
	public static net.minecraft.resources.Identifier id(String path) {
		return net.minecraft.resources.Identifier.fromNamespaceAndPath(ModInfo.MOD_ID, path);
	}
}
