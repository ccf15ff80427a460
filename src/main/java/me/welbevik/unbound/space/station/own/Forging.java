package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * Every forging recipe, taken from the recipe manager on each load and sorted by id.
 */
public final class Forging {

	/** One recipe with its id. */
	public record Entry(String id, ForgeRecipe recipe) {}

	/**
	 * Always an immutable list, and only ever replaced whole. Readers take one snapshot and keep
	 * it for the whole call, so a reload cannot change the list underneath them.
	 */
	private static volatile List<Entry> book = List.of();

	private Forging() {}

	/** Rebuilds the book from the given recipes; {@code via} only names the source in the log. */
	public static void load(final Collection<RecipeHolder<?>> recipes, final String via) {
		List<Entry> entries = new ArrayList<>();

		for (RecipeHolder<?> holder : recipes)
			if (holder.value() instanceof ForgeRecipe recipe) entries.add(new Entry(holder.id().identifier().toString(), recipe));

		// Sorting by id keeps indices the same across reloads of the same recipe set, since get,
		// indexOf and match all work by index.
		entries.sort(Comparator.comparing(Entry::id));
		book = List.copyOf(entries);
		ModCommon.LOGGER.debug("Zero-g forge recipes ({}): {}", via, entries.size());
	}

	/** The book, sorted by recipe id. */
	public static List<Entry> all() {
		return book;
	}

	/** The entry at {@code index}, or {@code null} when the index is out of range. */
	@Nullable
	public static Entry get(final int index) {
		// A local snapshot, so the size check and get cannot see two different books.
		var all = book;
		return index < 0 || index >= all.size() ? null : all.get(index);
	}

	/** The index of the recipe with {@code id}, or -1. */
	public static int indexOf(final String id) {
		var all = book;

		for (int i = 0; i < all.size(); i++)
			if (all.get(i).id().equals(id)) return i;

		return -1;
	}

	/**
	 * The index of the recipe that {@code grid} fits; when several fit, the one needing the most items wins.
	 * -1 when none fits.
	 */
	public static int match(final List<ItemStack> grid, final float reduction) {
		var all = book;
		int pick = -1, most = 0;

		for (int i = 0; i < all.size(); i++) {
			var recipe = all.get(i).recipe();
			// Passes null because no per-slot amounts are needed just to test.
			if (!fits(recipe, grid, reduction, null)) continue;

			int need = 0;
			for (var input : recipe.ingredients())
				need += ForgeRecipe.need(input.count(), reduction);

			// Strict greater-than keeps the earlier, lower-id recipe on a tie. If a grid fits both
			// a 1-item and a 3-item recipe, the 3-item one wins.
			if (pick < 0 || need > most) {
				pick = i;
				most = need;
			}
		}

		return pick;
	}

	/**
	 * Whether {@code grid} pays for {@code recipe}: each input takes its own slot holding at least the needed count,
	 * and no other slot may hold anything.
	 *
	 * @param out When given, receives how many items each slot gives up.
	 */
	public static boolean fits(final ForgeRecipe recipe, final List<ItemStack> grid, final float reduction, final int @Nullable[] out) {
		// taking holds the reduced need per slot, not the slot's full count. Slots no input
		// claimed stay 0.
		int[] taking = new int[grid.size()];
		boolean[] spent = new boolean[grid.size()];
		int[] owner = new int[grid.size()];
		Arrays.fill(owner, -1);
		List<boolean[]> rows = new ArrayList<>();
		List<Integer> needs = new ArrayList<>();

		for (var input : recipe.ingredients()) {
			// Each input claims a slot that matches and holds enough, moving earlier inputs to
			// other slots when needed. One slot never pays for two inputs.
			int need = ForgeRecipe.need(input.count(), reduction);
			boolean[] row = new boolean[grid.size()];

			for (int i = 0; i < grid.size(); i++) {
				var item = grid.get(i);

				if (item.isEmpty() || !input.ingredient().test(item)) continue;
				if (item.getCount() < need) continue;

				row[i] = true;
			}

			rows.add(row);
			needs.add(need);

			// One input with no slot rejects the whole recipe.
			if (!claim(rows, rows.size() - 1, owner, new boolean[grid.size()])) return false;
		}

		for (int i = 0; i < grid.size(); i++) {
			if (owner[i] < 0) continue;
			spent[i] = true;
			taking[i] = needs.get(owner[i]);
		}

		// Any filled slot no input used means the grid does not fit.
		for (int i = 0; i < grid.size(); i++)
			if (!spent[i] && !grid.get(i).isEmpty()) return false;

		// Copied only on success. A shorter out gets a prefix, and a longer out keeps its extra
		// entries unchanged.
		if (out != null) System.arraycopy(taking, 0, out, 0, Math.min(out.length, taking.length));
		return true;
	}

	/** Finds a slot for input {@code input}, moving inputs already placed when that frees one. */
	private static boolean claim(final List<boolean[]> rows, final int input, final int[] owner, final boolean[] seen) {
		boolean[] row = rows.get(input);

		// A free slot is taken first, so a grid that fits in order is claimed as before.
		for (int i = 0; i < row.length; i++) {
			if (!row[i] || owner[i] >= 0) continue;
			owner[i] = input;
			return true;
		}

		for (int i = 0; i < row.length; i++) {
			if (!row[i] || seen[i]) continue;
			seen[i] = true;

			if (owner[i] < 0 || claim(rows, owner[i], owner, seen)) {
				owner[i] = input;
				return true;
			}
		}

		return false;
	}

}
