package me.welbevik.unbound.compat.jei;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jspecify.annotations.Nullable;

/**
 * Chooses between JEI's context-based recipe transfer and the direct call, depending on whether the installed JEI
 * has {@code IRecipeTransferContext}. {@link ContextTransfer} is only touched when it does.
 */
final class JeiTransfer {

	/**
	 * Probed once when the class initialises; every later call uses the cached answer.
	 */
	static final boolean CONTEXT = present();

	private JeiTransfer() {
	}

	private static boolean present() {
		try {
			// Passing false looks the class up without initialising it.
			Class.forName("mezz.jei.api.recipe.transfer.IRecipeTransferContext",
					false, JeiTransfer.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError ignored) {
			// A linkage failure counts as absent, the same as a missing class.
			return false;
		}
	}

	/**
	 * Wraps the handler so that it reports finished transfers to the context, if JEI has one.
	 */
	static <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> handler(IRecipeTransferHandler<C, R> handler) {
		// This branch is the only place ContextTransfer is reached.
		return CONTEXT ? ContextTransfer.wrap(handler) : handler;
	}

	/**
	 * Performs a transfer: inside a context when JEI has one, otherwise through the direct call.
	 */
	static <C extends AbstractContainerMenu, R> @Nullable IRecipeTransferError transfer(IRecipeTransferHandler<C, R> handler,
			RecipeType<R> type, R recipe, C menu, IRecipeSlotsView view, Player player) {
		return CONTEXT
				? ContextTransfer.transfer(handler, type, recipe, menu, view, player)
				: handler.transferRecipe(menu, recipe, view, player, false, true);
	}
}
