package me.welbevik.unbound.space.far;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * Blueprint gates on some items: a gated item works only for players who
 * know its blueprint or its fallback record. Creative players are never
 * gated.
 */
public final class FarBlueprints {

	/**
	 * name picks the message keys; key and fallback are progress keys, and holding either one
	 * unlocks the gated item.
	 */
	public record Blueprint(String name, String key, String fallback) {}

	/** The blueprint for the twin image module. */
	public static final Blueprint TWIN_IMAGE = new Blueprint(
			"twin_image",
			"blueprint/twin_image",
			"underweave/first_thread/chord"
	);

	/** The blueprint for the geodynamo kit. */
	public static final Blueprint GEODYNAMO = new Blueprint(
			"geodynamo",
			"blueprint/geodynamo",
			"underdeep/iron_ocean/coil"
	);

	/**
	 * Keys are item paths in the "unbound" namespace. Map.of rejects duplicate keys and null
	 * values, and the map cannot change after class load.
	 */
	private static final Map<String, Blueprint> GATES = Map.of(
			"ship_module_twin_image_1", TWIN_IMAGE,
			"station_kit_geodynamo", GEODYNAMO
	);

	private FarBlueprints() {}

	/** The blueprint gating this item, if any. */
	public static @Nullable Blueprint gate(Identifier id) {
		// Items of any other namespace are never gated, even when their path matches a key.
		return "unbound".equals(id.getNamespace()) ? GATES.get(id.getPath()) : null;
	}

	/** Whether this item is gated by a blueprint. */
	public static boolean gated(Identifier id) {
		return gate(id) != null;
	}

	/** Add the blueprint lines to the item viewer. */
	public static void infos(Map<Item, List<Component>> map) {
		// Paths with no registered item are skipped. The line is appended to any lines the item
		// already has.
		GATES.forEach((path, blueprint) -> BuiltInRegistries.ITEM.getOptional(ModCommon.id(path)).ifPresent(item ->
				map.computeIfAbsent(item, i -> new ArrayList<>()).add(
						Component.translatable("viewer.unbound.blueprint", Component.translatable(
								"message.unbound.blueprint." + blueprint.name()))
				)
		));
	}

	/** Whether the player knows the blueprint or its fallback record. */
	public static boolean known(ServerPlayer player, Blueprint blueprint) {
		// The creative check comes first, so creative players need no progress lookup.
		return player.isCreative()
				|| ProgressManager.of(player).has(blueprint.key())
				|| ProgressManager.of(player).has(blueprint.fallback());
	}

	/** Whether the player may use this item; sends a notice when denied. */
	public static boolean allows(ServerPlayer player, Identifier id) {
		Blueprint blueprint = gate(id);
		// Ungated items and known blueprints pass without sending a notice.
		if (blueprint == null || known(player, blueprint)) return true;
		String base = "message.unbound.blueprint.";
		Notice.send(
				player, Notice.Kind.DENY,
				Component.translatable(base + "locked", Component.translatable(base + blueprint.name()))
		);
		return false;
	}
}
