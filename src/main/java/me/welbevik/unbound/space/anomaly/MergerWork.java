package me.welbevik.unbound.space.anomaly;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Chirp Record: catching enough distinct crests of one merger presses a record.
 */
public final class MergerWork {

	public static final int NEEDED = 5;
	private static final int CHIRP_REWARD = 4;
	private static final double LAG = 8;

	/** Per player: the merger start and a bitmask of the crests caught in it. */
	private static final Map<ServerPlayer, long[]> CAUGHT = new WeakHashMap<>();

	private MergerWork() {}

	/** Counts a chirp if the player is near a crest of the running merger. */
	static void chirp(ServerPlayer player) {
		Level level = player.level();
		Long started = Merger.start(level);
		if (started == null) return;
		double offset = level.getGameTime() - started;
		double crest = Merger.nearestCrest(offset);
		// The catch window is LAG + 20 = 28 ticks either side of a crest, wider than the crest
		// window in Merger.
		if (crest < 0 || Math.abs(offset - crest) > LAG + 20) return;
		Anomalies.notice(player, Anomaly.MERGER);

		// One record per merger, keyed by its start time.
		String record = Anomaly.MERGER.key() + "/record/" + started;
		if (ProgressManager.of(player).has(record)) return;

		// Entries drop once the player object is unreachable. forget() removes them sooner.
		long[] caught = CAUGHT.computeIfAbsent(player, p -> new long[]{started, 0});
		// A new merger resets the caught crests.
		if (caught[0] != started) { caught[0] = started; caught[1] = 0; }
		int bit = Merger.index(crest);
		// Indices of 62 and above share one bit, so the shift always stays inside the long.
		long mask = 1L << Math.min(62, bit);
		if ((caught[1] & mask) != 0) return;
		caught[1] |= mask;
		int count = Long.bitCount(caught[1]);

		boolean cut = false;
		// Rewards follow only a successful grant.
		if (count >= NEEDED && ProgressManager.grant(player, record)) {
			cut = true;
			Anomalies.give(player, ModAnomalies.CHIRP_RECORD.get(), 1);
			Anomalies.record(player, Anomaly.MERGER, 2);
			if (Anomalies.deed(player, Anomaly.MERGER, "chirp")) {
				Anomalies.give(player, ModItems.STARDUST.get(), CHIRP_REWARD);
			}
		}
		Vec3 at = player.position();
		// Cue carries the needed count, whether the record was pressed, and the crests caught so far.
		Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.CHIRP, Anomaly.MERGER.id(),
			at.x, at.y, at.z, NEEDED, cut ? 1 : 0, 0, Math.min(count, NEEDED), ItemStack.EMPTY));
	}

	static void forget(ServerPlayer player) { CAUGHT.remove(player); }
}
