/*
 * Holds the callbacks a recipe viewer backend binds at runtime, each in its own static field, and
 * forwards every query to whichever callback is currently bound. Each field starts with the same
 * default that unbind restores, so callers never need a null check except for show.
 */
package me.welbevik.unbound.compat;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

/**
 * Bridge to an optional recipe viewer: a backend binds its callbacks at
 * runtime, and without one every call falls back to a harmless default.
 */
public final class RecipeViewer {

	private RecipeViewer() {}

	// bound by a recipe viewer backend
	private static BiConsumer<ItemStack, Boolean> show;

	public static void bind(BiConsumer<ItemStack, Boolean> show) { RecipeViewer.show = show; }
	/**
	 * Resets every binding, including those set by bindPage, bindSearch and bindTransfer, to the
	 * field defaults. After this, present() returns false.
	 */
	public static void unbind() {
		show = null;
		searching = () -> false;
		transfer = text -> "no viewer";
		name = "";
		page = text -> "no viewer";
	}

	private static String name = "";
	private static Function<String, String> page = text -> "no viewer";

	public static void bindPage(String name, Function<String, String> page) {
		RecipeViewer.name = name;
		RecipeViewer.page = page;
	}

	public static String name() { return name; }
	public static String page(String name) { return page.apply(name); }

	/**
	 * Only the show callback decides this, so page, search or transfer bindings can be in place
	 * while this still returns false.
	 */
	public static boolean present() { return show != null; }

	private static BooleanSupplier searching = () -> false;

	public static void bindSearch(BooleanSupplier searching) { RecipeViewer.searching = searching; }

	private static Function<String, String> transfer = text -> "no viewer";

	public static void bindTransfer(Function<String, String> transfer) { RecipeViewer.transfer = transfer; }

	public static String transfer(String name) { return transfer.apply(name); }

	public static boolean searching() { return searching.getAsBoolean(); }

	public static void show(ItemStack stack, boolean usages) {
		// With no viewer bound, the call does nothing.
		if (show != null) show.accept(stack, usages);
	}
}
