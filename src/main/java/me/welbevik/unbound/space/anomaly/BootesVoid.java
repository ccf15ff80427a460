package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;

/**
 * The Bootes Void, observed from an astrograph-grade telescope on the star
 * sky. Each sighting takes one imaging plate.
 */
public final class BootesVoid {
	public static final String SIGHT = "bootes_void";

	private BootesVoid() {}

	/** 0 nothing left to take, 1 the first plate, 2 the plate after the
	 *  epilogue's light. */
	public static int plate(Progress progress) {
		// The epilogue light is checked before data 1, so once it is set every sighting gives
		// plate 2 until studied.
		Anomaly a = Anomaly.BOOTES_VOID;
		if (progress.has(a.studiedKey())) return 0;
		if (progress.has("epilogue/light")) return 2;
		return progress.has(a.dataKey(1)) ? 0 : 1;
	}

	/** True = handled; false when the sight is not this one. */
	public static boolean observe(ServerPlayer player, String sight) {
		if (!SIGHT.equals(sight)) return false;
		ObservingSession s = ProgressManager.session(player);
		// A wrong telescope or no session still returns true: the sight counts as handled but
		// nothing happens.
		if (s == null || s.tier().sky() != TelescopeTier.Sky.STARS
				|| !s.tier().reaches(TelescopeTier.ASTROGRAPH)) return true;
		int plate = plate(ProgressManager.of(player));
		if (plate == 0) return true;
		if (!player.hasInfiniteMaterials()) {
			// A max of 0 in simulate mode only counts. The one plate is removed below only after
			// at least one is found.
			if (ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
					st -> st.is(ModItems.IMAGING_PLATE.get()), 0, true) < 1) {
				Notice.send(player, Notice.Kind.DENY, Component.translatable(
						"message.unbound.epilogue.void.plate"));
				return true;
			}
			ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
					st -> st.is(ModItems.IMAGING_PLATE.get()), 1, false);
		}
		Anomaly a = Anomaly.BOOTES_VOID;
		Anomalies.notice(player, a);
		// The first plate records data 1. The second adds the "lit" deed and data 2 and 3.
		if (plate == 1) Anomalies.record(player, a, 1);
		else {
			Anomalies.deed(player, a, "lit");
			Anomalies.record(player, a, 2);
			Anomalies.record(player, a, 3);
		}
		return true;
	}
}
