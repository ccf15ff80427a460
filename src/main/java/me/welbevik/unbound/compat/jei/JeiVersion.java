package me.welbevik.unbound.compat.jei;

import java.util.function.Function;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * The parts of JEI's API that differ between JEI versions: the crafting recipe shape and {@link IGuiProperties}.
 */
final class JeiVersion {

	private JeiVersion() {
	}

	/**
	 * A recipe type plus how to read a recipe's id as a string and its crafting recipe.
	 */
	record Crafting<R>(IRecipeType<R> type, Function<R, String> id, Function<R, CraftingRecipe> recipe) {
	}

	/**
	 * JEI's crafting recipe type, with how to read a recipe's id and its crafting recipe.
	 */
	static final Crafting<RecipeHolder<CraftingRecipe>> CRAFTING = new Crafting<>(RecipeTypes.CRAFTING,
			holder -> holder.id().identifier().toString(), RecipeHolder::value);

	/**
	 * Builds the GUI properties of a screen.
	 */
	static IGuiProperties frame(Class<? extends Screen> screenClass, int guiLeft, int guiTop,
			int guiXSize, int guiYSize, int screenWidth, int screenHeight) {
		// Arguments are passed in the same order as the record components.
		return new Frame(screenClass, guiLeft, guiTop, guiXSize, guiYSize, screenWidth, screenHeight);
	}

	/**
	 * The component accessors carry the names of the IGuiProperties methods, so they implement the
	 * interface with no body.
	 */
	private record Frame(Class<? extends Screen> screenClass, int guiLeft, int guiTop,
			int guiXSize, int guiYSize, int screenWidth, int screenHeight) implements IGuiProperties {
	}
}
