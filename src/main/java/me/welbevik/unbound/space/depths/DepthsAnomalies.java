package me.welbevik.unbound.space.depths;

import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDepthsEnd;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.sky.MagmaAnomaly;
import me.welbevik.unbound.space.anomaly.Anomaly;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/* The Depths side of observing an anomaly: progress, study data, and the
 * seismogram and ember payout, until the anomaly is fully tracked. */
public final class DepthsAnomalies {

	private DepthsAnomalies() {
	}

	/* Creative players may observe without having reached the Depths. */
	public static void observe(ServerPlayer player, String magmaId) {
		final MagmaAnomaly magma = MagmaAnomaly.byId(magmaId);
		final Anomaly entry = Anomaly.byId(magmaId);
		if (magma == null || entry == null)
			return;
		final Progress progress = ProgressManager.of(player);
		if (!player.isCreative() && !progress.has("space/depths"))
			return;
		if (progress.has(tracked(entry)))
			return; /* fully tracked: nothing more to record */

		final String seen = magma.nightKey(player.level().getGameTime());
		if (progress.has(seen))
			return; /* one sighting per night */

		final boolean first = ProgressManager.grant(player, entry.key());
		ProgressManager.grant(player, seen);
		// One data point per sighting, capped at entry.data(). The local count is bumped so the
		// check below sees this sighting.
		int collected = entry.collected(progress);
		if (collected < entry.data()) {
			ProgressManager.grant(player, entry.dataKey(collected + 1));
			collected++;
		}
		give(player, ModDepthsEnd.SEISMOGRAM.get(), 1);
		give(player, ModItems.DEEP_EMBER.get(), first ? 4 : 1); /* the first sighting of a kind pays more */
		// Example with data 3: the third sighting pays a seismogram, 1 ember and a bonus of 2
		// embers.
		if (collected >= entry.data() && ProgressManager.grant(player, tracked(entry))) {
			ProgressManager.grant(player, entry.studiedKey());
			give(player, ModItems.DEEP_EMBER.get(), 2);
			player.sendSystemMessage(Component.translatable(
					"message.unbound.depths.tracked", Component.translatable(entry.text("name"))));
		}
	}

	/**
	 * Powers of two, so they can be combined with OR.
	 */
	public static final int OBSERVE = 1, TRACKED = 2, NOTICE = 4;

	public static String tracked(Anomaly anomaly) {
		return anomaly.key() + "/tracked";
	}

	private static final String KEY = "message.unbound.depths.";

	/**
	 * Vanilla's placeItemBackInInventory drops whatever does not fit.
	 */
	private static void give(ServerPlayer player, Item item, int count) {
		player.getInventory().placeItemBackInInventory(new ItemStack(item, count),
				Prediction.SERVER_ONLY);
	}
}
