package me.welbevik.unbound.space.anomaly;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.registry.ModAnomalies;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * What the well lets you throw into it, and for what.
 * <p>
 * Everything thrown in also feeds a single meter; when it is full, the jet fires.
 */
public final class HoleFeed {
	private HoleFeed() {}

	/** The fed amount at which the jet fires on its own. */
	public static final double FULL = 256.0;

	/** The fed amount and the tick it was last set; it drains over time. */
	private static final class Hole extends SavedData {
		static final Codec<Hole> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.DOUBLE.fieldOf("fed").forGetter(h -> h.fed),
				Codec.LONG.fieldOf("at").forGetter(h -> h.at)
		).apply(i, Hole::new));
		static final SavedDataType<Hole> TYPE = new SavedDataType<>(
				ModCommon.id("hole_feed"), Hole::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

		/** Ticks per unit of fed amount lost. */
		static final double DECAY = 200.0;

		double fed;
		long at;

		Hole() {
		}

		Hole(double fed, long at) {
			this.fed = fed;
			this.at = at;
		}

		static Hole of(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}

		/**
		 * Decay is applied on read: one unit per 200 ticks since the last set, never below zero,
		 * and a clock earlier than at counts as no time. A fed amount of 100 reads 80 after 4000
		 * ticks.
		 */
		double now(long gameTime) {
			return Math.max(0.0, fed - (double) Math.max(0L, gameTime - at) / DECAY);
		}

		void set(double v, long gameTime) {
			fed = v;
			at = gameTime;
			// Marks the data dirty so the level saves it.
			setDirty();
		}
	}

	/** One line in the feed: {@code per} matching items give one {@code output}. */
	public record Recipe(String id, Predicate<ItemStack> input, List<ItemStack> shown,
						 int per, ItemStack output) {
	}

	private static List<Recipe> recipes;

	public static List<Recipe> recipes() {
		// Built on the first call and reused after that. Order matters, because eat() credits a
		// stack only to the first recipe it matches.
		if (recipes == null) recipes = List.of(
				new Recipe("pressure", s -> s.is(Items.COAL_BLOCK),
						List.of(new ItemStack(Items.COAL_BLOCK, 8)), 8, new ItemStack(Items.DIAMOND)),
				new Recipe("threads", s -> s.is(ItemTags.WOOL),
						Items.WOOL.asList().stream().map(ItemStack::new).toList(), 1, new ItemStack(Items.STRING, 4)),
				new Recipe("tears", s -> s.is(Items.OBSIDIAN),
						List.of(new ItemStack(Items.OBSIDIAN)), 1, new ItemStack(Items.CRYING_OBSIDIAN)),
				new Recipe("squeeze", s -> s.is(Items.ICE),
						List.of(new ItemStack(Items.ICE, 4)), 4, new ItemStack(Items.BLUE_ICE)),
				new Recipe("growth", s -> s.is(Items.AMETHYST_BLOCK),
						List.of(new ItemStack(Items.AMETHYST_BLOCK, 8)), 8, new ItemStack(Items.BUDDING_AMETHYST))
		);
		return recipes;
	}

	/** Current fed amount as a share of what a burst needs. */
	public static float share(ServerLevel level) {
		// Capped at 1, though fed can exceed FULL while a jet is already running.
		return (float) Math.min(1.0, Hole.of(level).now(level.getGameTime()) / FULL);
	}

	/** Override the fed amount as a share of full. */
	public static void set(ServerLevel level, float share) {
		// A share of 0.5 sets 128, and a share of 1 or more can fire the jet right away.
		Hole.of(level).set(share * FULL, level.getGameTime());
		burst(level);
	}

	/**
	 * Swallow a dump of items and hand back the transmutations, if any. Every item counts toward
	 * the meter, whether it matched a recipe or not.
	 */
	static List<ItemStack> eat(ServerLevel level, List<ItemStack> input) {
		int n = recipes().size();
		int[] fed = new int[n];
		int total = 0;

		for (ItemStack s : input) {
			// Every item counts toward the meter, matched or not.
			total += s.getCount();
			for (int i = 0; i < n; i++) {
				if (recipes().get(i).input().test(s)) {
					fed[i] += s.getCount();
					break;
				}
			}
		}

		List<ItemStack> out = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Recipe r = recipes().get(i);
			// Items short of a full batch give nothing: 10 coal blocks make 1 diamond and the
			// other 2 are lost.
			int batches = fed[i] / r.per();
			int left = batches * r.output().getCount();
			while (left > 0) {
				// Output is split into full stacks: 20 wool make 80 string, handed back as 64 and
				// 16.
				int pile = Math.min(left, r.output().getMaxStackSize());
				out.add(r.output().copyWithCount(pile));
				left -= pile;
			}
		}

		add(level, total);
		return out;
	}

	/** Add to the fed amount and fire the jet if it is full. */
	static void add(ServerLevel level, int amount) {
		if (amount <= 0) return;
		Hole h = Hole.of(level);
		// Decay is folded in before adding and the timestamp is reset, so the drain restarts from
		// now.
		h.set(h.now(level.getGameTime()) + amount, level.getGameTime());
		burst(level);
	}

	private static void burst(ServerLevel level) {
		Hole h = Hole.of(level);
		// Below full, or while a jet runs, the meter is left as it is. If scheduling fails, the
		// full meter stays and the next feed tries again.
		if (h.now(level.getGameTime()) < FULL) return;
		if (HoleJet.start(level) != null) return;
		// Only reset on a successful schedule, otherwise the feeding would be lost for a jet that
		// never fires.
		if (EventSchedule.force(level, "hole_jet")) h.set(0, level.getGameTime());
	}

	// --- viewers -------------------------------------------------------------------------------

	public static List<Entry> entries() {
		String B = "anomaly.unbound.feed.";
		List<Entry> out = new ArrayList<>();
		for (Recipe r : recipes()) {
			out.add(Entry.of()
					.input(r.shown(), Component.translatable(B + "note"))
					.output(r.output(), Component.translatable(B + r.id()))
					.line(Component.translatable(B + r.id() + ".short"))
					.build());
		}
		return out;
	}

	public static List<ItemStack> stations() {
		return List.of(new ItemStack(ModAnomalies.HAWKING_SPARK.get()));
	}
}
