package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModStarGear;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The forging section of the recipe viewer: its stations and its entries.
 */
public final class ForgeShelf {

	private ForgeShelf() {}

	/**
	 * The stations that do forging: the crucible first, then the forge kit item when one is registered.
	 */
	public static List<ItemStack> stations() {
		List<ItemStack> out = new ArrayList<>();
		// The crucible is always present and always first.
		out.add(new ItemStack(ModStarGear.CRUCIBLE.get()));

		// The forge kit item is optional and looked up by the key "forge".
		var ledger = ModOrbital.KIT_ITEMS.get("forge");
		if (ledger != null) out.add(new ItemStack(ledger.get()));

		return out;
	}

	/**
	 * One viewer entry per forging recipe, with its time and notes.
	 */
	public static List<Entry> entries() {
		List<Entry> out = new ArrayList<>();

		for (Forging.Entry entry : Forging.all()) {
			ForgeRecipe recipe = entry.recipe();
			Entry.Builder line = Entry.of();

			for (ForgeRecipe.Input input : recipe.ingredients())
				line.input(input.ingredient().items().map(item -> new ItemStack(item, input.count())).toList(), null);

			line.output(recipe.output())
					.time(recipe.time())
					.line(Component.translatable("gui.unbound.zero_g_forge.time", Math.round(recipe.time() / 20f)))
					.line(Component.translatable("viewer.unbound.zero_g_forging.gilded"));

			// Slashes become dots in the translation key, so "a/b" looks up
			// "viewer.unbound.zero_g_forging.key.a.b".
			if (!recipe.key().isEmpty()) line.line(Component.translatable("viewer.unbound.zero_g_forging.key." + recipe.key().replace('/', '.')));

			// Entries the builder reports as empty are left out.
			if (!line.empty()) out.add(line.build());
		}

		return out;
	}

}
