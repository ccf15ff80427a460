package me.welbevik.unbound.space.research;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.anomaly.Wormhole;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

import org.jspecify.annotations.Nullable;

/**
 * The research queue of a player's own station. Queued projects finish by game ticks or by
 * wall-clock time, whichever is further along, and are delivered to the station owner while online.
 */
public final class Research {

	/** Keys in the station's works tag. */
	static final String QUEUE = "research_queue", AT = "research_at", REAL = "research_real",
			READY = "research_ready", DONE = "research_done", PAID = "research_paid";

	/** Progress key granted with every delivered project. */
	public static final String FIRST = "own_station/research";

	/** Milliseconds per game tick at normal speed. */
	private static final long TICK_MS = 50L;

	public enum Status { DONE, ACTIVE, QUEUED, READY, MISSING, ABSENT }

	private Research() {}

	/**
	 * Translation keys share one prefix, so text("done") resolves to "research.unbound.msg.done".
	 */
	static Component text(String key, Object... args) {
		return Component.translatable("research.unbound.msg." + key, args);
	}

	/** Reads a comma-separated list from the tag; empty when missing. */
	static List<String> list(CompoundTag works, String key) {
		// An empty string would split into one empty id, so it maps to an empty list instead. The
		// copy is mutable so callers can add and remove entries.
		String raw = works.getStringOr(key, "");
		return raw.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(raw.split(",")));
	}

	/**
	 * An empty list removes the key, and pass relies on that to skip stations with no queue and no
	 * ready list.
	 */
	static void put(CompoundTag works, String key, List<String> list) {
		if (list.isEmpty()) {
			works.remove(key);
		} else {
			works.putString(key, String.join(",", list));
		}
	}

	/** Two slots plus one per station level. */
	public static int capacity(OwnStation station) {
		// Negative levels clamp to zero, so level 0 gives 2 slots and level 3 gives 5.
		return 2 + Math.max(0, station.level());
	}

	/**
	 * Ticks since the head of the queue started, the larger of game ticks and wall-clock time
	 * converted to ticks.
	 */
	static long elapsed(CompoundTag works, long now) {
		// A missing start counts as starting now, so elapsed is zero on both clocks.
		long at = works.getLongOr(AT, now);
		long real = works.getLongOr(REAL, System.currentTimeMillis());
		long measured = (System.currentTimeMillis() - real) / TICK_MS;
		// With at=1000, now=1600 and a wall-clock start 45 s ago, this returns max(600, 900) = 900
		// ticks.
		return Math.max(now - at, measured);
	}

	/**
	 * Moves finished projects from the queue to the ready list. Returns {@code true} when
	 * anything changed.
	 */
	public static boolean settle(OwnStations stations, OwnStation station, long now) {
		CompoundTag works = stations.works(station.id());
		List<String> queue = list(works, QUEUE);
		if (queue.isEmpty()) return false;
		// This is read once so every project in this pass is measured against the same instant.
		long realNow = System.currentTimeMillis();

		long at = works.getLongOr(AT, now);
		long real = works.getLongOr(REAL, realNow);

		List<String> ready = list(works, READY);
		List<String> paid = list(works, PAID);
		boolean changed = false;
		while (!queue.isEmpty()) {
			ResearchCatalog.Project project = ResearchCatalog.get(queue.getFirst());
			// The dropped project does not advance the start times, so the next project inherits
			// them.
			if (project == null) {
				// Unknown project: drop it so it does not block the rest of the queue.
				queue.removeFirst();
				changed = true;
				continue;
			}

			// For 5 minutes, endTick = at + 6000 and endMs = real + 300000.
			long endTick = at + project.ticks();
			long endMs = real + project.ticks() * TICK_MS;
			if (now >= endTick || realNow >= endMs) {
				// Finished once either game time or wall-clock time has reached the end.
				queue.removeFirst();
				ready.add(project.id());
				paid.remove(project.id());
				changed = true;

				// Carry the overshoot of the further clock into the next project's start on both clocks.
				long spareTick = now - endTick;
				long spareMs = realNow - endMs;
				// Both overshoots are compared in ticks, and the clock that ran further past the
				// end wins. One overshoot may be negative. With spareTick 100 and spareMs 8000
				// (160 ticks), the next project starts at real = endMs and at = now - 160. Both
				// clocks then agree on its elapsed time, so a long absence can finish several
				// chained projects in one pass.
				if (spareTick >= spareMs / TICK_MS) {
					at = endTick;
					real = realNow - spareTick * TICK_MS;
				} else {
					real = endMs;
					at = now - spareMs / TICK_MS;
				}
				continue;
			}
			// Projects finish strictly in queue order, so a later one never finishes before the
			// head.
			break;
		}

		if (changed) {
			put(works, QUEUE, queue);
			put(works, READY, ready);
			put(works, PAID, paid);

			// Once the queue is empty, the start times go away and the next enqueued project
			// starts from its own defaults.
			if (queue.isEmpty()) {
				works.remove(AT);
				works.remove(REAL);
			} else {
				works.putLong(AT, at);
				works.putLong(REAL, real);
			}
			stations.touched();
		}
		return changed;
	}

	/**
	 * Grants progress and recipes for every ready project of the station, notifies the player
	 * and moves the projects to the done list.
	 */
	public static void deliver(ServerPlayer player, OwnStations stations, OwnStation station) {
		CompoundTag works = stations.works(station.id());
		List<String> ready = list(works, READY);
		// Nothing is granted, sent or played when no project is ready.
		if (ready.isEmpty()) return;

		List<String> done = list(works, DONE);
		for (String id : ready) {
			ResearchCatalog.Project project = ResearchCatalog.get(id);
			// Unknown ids get no grant but still leave the ready list, because the list is cleared
			// as a whole below.
			if (project == null) continue;

			ProgressManager.grant(player, project.key());
			ProgressManager.grant(player, FIRST);

			List<ResourceKey<Recipe<?>>> recipes = new ArrayList<>();
			for (String path : project.recipes())
				recipes.add(ResourceKey.create(Registries.RECIPE, ModCommon.id(path)));
			if (!recipes.isEmpty()) player.awardRecipesByKey(recipes);

			Item result = project.resultItem();
			MutableComponent name = Component.translatable(project.text("name"))
					.withColor(0xFF000000 | project.colour());
			MutableComponent stationName = Component.translatable("station.unbound." + station.id() + ".name");
			// Projects without a result item report the recipe message instead of an item name.
			player.sendSystemMessage(text("done", stationName, name, result == null
					? text("done_recipe")
					: Component.translatable("research.unbound.screen.recipe",
							new ItemStack(result).getHoverName())));

			if (!done.contains(id)) done.add(id);
			ModCommon.LOGGER.debug("Observatory of {}: project {} finished for {}",
					station.id(), id, player.getScoreboardName());
		}

		// Sounds play once per delivery, however many projects were ready. A null source player
		// means the owner hears them too.
		player.level().playSound(null, player.blockPosition(), ModSounds.of("act.research.done"),
				SoundSource.PLAYERS, 1.0F, 0.8F);
		player.level().playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT),
				SoundSource.PLAYERS, 0.6F, 1.6F);

		// An empty list removes the key entirely.
		put(works, READY, List.of());
		put(works, DONE, done);
		stations.touched();
	}

	/**
	 * One server pass: anomaly listening, then settling and delivering the research of every
	 * station whose owner is online.
	 */
	public static void pass(MinecraftServer server) {
		// Anomaly listening runs even when no station exists.
		listen(server);
		if (OwnStations.none()) return;
		OwnStations stations = OwnStations.of(server);
		// One overworld game time serves as the game clock for every station.
		long now = server.overworld().getGameTime();

		for (OwnStation station : stations.all()) {
			ServerPlayer player = server.getPlayerList().getPlayer(station.owner());
			// Settling waits until the owner is online. The stored start times keep the elapsed
			// time, so nothing is lost meanwhile.
			if (player == null) continue;

			CompoundTag works = stations.works(station.id());
			// This cheap skip works because put removes empty lists.
			if (!works.contains(QUEUE) && !works.contains(READY)) continue;

			settle(stations, station, now);
			deliver(player, stations, station);
		}
	}

	/**
	 * Notifies pilots of ships with a direction finder about an open visitor or wormhole that
	 * they have not recorded yet.
	 */
	static void listen(MinecraftServer server) {
		ServerLevel solar = server.getLevel(SpaceMap.SOLAR_SYSTEM);
		// Without players in the solar system, the anomaly lookups are skipped.
		if (solar == null || solar.players().isEmpty()) return;

		boolean visitor = Visitor.open(solar) != null;
		boolean wormhole = Wormhole.open(solar) != null;
		if (!visitor && !wormhole) return;

		for (ServerPlayer player : solar.players()) {
			ShipEntity ship = ResearchModules.ship(player);
			// Only the pilot is notified, not passengers.
			if (ship == null || ship.pilot() != player
					|| !ResearchModules.has(ship, "direction_finder")) continue;

			Progress progress = ProgressManager.of(player);
			// The check repeats every pass until the player's progress has the anomaly key.
			if (visitor && !progress.has(Anomaly.VISITOR.key())) Anomalies.notice(player, Anomaly.VISITOR);
			if (wormhole && !progress.has(Anomaly.WORMHOLE.key())) Anomalies.notice(player, Anomaly.WORMHOLE);
		}
	}

	/** Whether the project is already known to the player, or done or ready at this station. */
	static boolean finished(Progress progress, CompoundTag works, ResearchCatalog.Project project) {
		// Done or ready at this station counts even before delivery grants the key.
		return progress.has(project.key())
				|| list(works, DONE).contains(project.id())
				|| list(works, READY).contains(project.id());
	}

	/** The amount of the item in the player's inventory plus, if present, the hold. */
	static int count(ServerPlayer player, @Nullable Container hold, Item item) {
		return count(player.getInventory(), item) + (hold == null ? 0 : count(hold, item));
	}

	static int count(Container container, Item item) {
		int found = 0;
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack stack = container.getItem(slot);
			if (stack.is(item)) found += stack.getCount();
		}
		return found;
	}

	/** Removes up to {@code count} of the item from the container and returns what could not be taken. */
	static int take(Container container, Item item, int count) {
		int left = count;
		// The loop stops as soon as the count is covered. Items already removed stay removed when
		// the return value is above zero, so callers check count first.
		for (int slot = 0; slot < container.getContainerSize() && left > 0; slot++) {
			ItemStack stack = container.getItem(slot);
			if (stack.is(item)) {
				int moved = Math.min(left, stack.getCount());
				stack.shrink(moved);
				left -= moved;
			}
		}
		container.setChanged();
		return left;
	}

	/** Whether the player has collected all data the project needs. */
	static boolean knows(Progress progress, ResearchCatalog.Project project) {
		for (ResearchCatalog.Need need : project.data()) {
			// A project without data needs is always known.
			if (need.have(progress) < need.count()) return false;
		}
		return true;
	}

	/**
	 * Milliseconds left until each queued project finishes. {@link #settle} must already have run.
	 */
	static long[] left(CompoundTag works, long now) {
		List<String> queue = list(works, QUEUE);
		long[] result = new long[queue.size()];
		// Elapsed is measured from the head's start, so settle must run first. Otherwise finished
		// projects would still be counted in the totals.
		long elapsed = elapsed(works, now);
		long total = 0;
		for (int i = 0; i < queue.size(); i++) {
			ResearchCatalog.Project project = ResearchCatalog.get(queue.get(i));
			total += project == null ? 0 : project.ticks();
			// Totals are cumulative. With 5- and 10-minute projects and 1000 ticks elapsed, the
			// result is [250000, 850000] ms.
			result[i] = Math.max(0, total - elapsed) * TICK_MS;
		}
		return result;
	}

	/**
	 * Whether the player may use the recipe. Sends a denial notice and returns {@code false}
	 * when it is locked behind research the player has not finished; creative players pass.
	 */
	public static boolean allows(ServerPlayer player, Identifier recipe) {
		ResearchCatalog.Project project = ResearchCatalog.gate(recipe);
		// The recipe passes when it is ungated, the player is creative, or the research is
		// granted.
		if (project == null || player.isCreative() || ProgressManager.of(player).has(project.key()))
			return true;

		Notice.send(player, Notice.Kind.DENY, text("locked",
				Component.translatable(project.text("name"))));
		return false;
	}

	/** Whether the recipe is locked behind a research project. */
	public static boolean gated(Identifier recipe) {
		return ResearchCatalog.gate(recipe) != null;
	}

	/**
	 * Panel state after settling: catalogue index of the active project or {@code -1},
	 * milliseconds left on it, queue size and number of ready projects.
	 */
	public static int[] values(OwnStations stations, OwnStation station, long now) {
		settle(stations, station, now);
		CompoundTag works = stations.works(station.id());
		List<String> queue = list(works, QUEUE);
		int ready = list(works, READY).size();
		if (queue.isEmpty()) return new int[]{ -1, 0, 0, ready };

		ResearchCatalog.Project project = ResearchCatalog.get(queue.getFirst());
		long[] left = left(works, now);
		return new int[]{ project == null ? -1 : ResearchCatalog.all().indexOf(project),
						  (int) Math.min(Integer.MAX_VALUE, left[0]),
						  queue.size(), ready };
	}

	/** The panel's status line built from {@link #values}. */
	public static Component line(int[] values) {
		// Short arrays or indexes outside the current catalogue fall through to the idle or ready
		// text.
		if (values.length >= 4 && values[0] >= 0 && values[0] < ResearchCatalog.all().size()) {
			ResearchCatalog.Project project = ResearchCatalog.all().get(values[0]);
			return text("probe",
					Component.translatable(project.text("name")),
					clock(values[1]),
					Math.max(0, values[2] - 1));
		}
		if (values.length >= 4 && values[3] > 0) return text("probe_ready", values[3]);
		return text("probe_idle");
	}

	/** Formats milliseconds as {@code m:ss} or {@code h:mm:ss}, rounding up to whole seconds. */
	public static String clock(long millis) {
		// Rounding up gives 1 ms as 0:01, 61000 ms as 1:01 and 3600000 ms as 1:00:00. Negative
		// values show 0:00.
		long total = Math.max(0L, (millis + 999) / 1000);
		long hours = total / 3600;
		long minutes = total / 60 % 60;
		return hours > 0
				? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, total % 60)
				: String.format(Locale.ROOT, "%d:%02d", minutes, total % 60);
	}
}
