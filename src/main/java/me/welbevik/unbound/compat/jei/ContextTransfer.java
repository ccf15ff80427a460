package me.welbevik.unbound.compat.jei;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.RecipeTransferResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jspecify.annotations.Nullable;

/**
 * Transfers through JEI's {@link IRecipeTransferContext}. Only used once {@link JeiTransfer#CONTEXT} has found that
 * type, so this class is never loaded without it.
 */
final class ContextTransfer {

	private ContextTransfer() {
	}

	static <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> wrap(IRecipeTransferHandler<C, R> handler) {
		// The wrapper forwards type and menu queries unchanged, so JEI matches it to the same
		// menus as the wrapped handler.
		return new Reporting<>(handler);
	}

	static <C extends AbstractContainerMenu, R> @Nullable IRecipeTransferError transfer(IRecipeTransferHandler<C, R> handler,
			RecipeType<R> type, R recipe, C menu, IRecipeSlotsView view, Player player) {
		// Always a performed transfer. The Asked context ignores completion, so the outcome is
		// only in the returned error.
		return handler.transferRecipe(new Asked<>(type, recipe, menu, view, player), true);
	}

	/**
	 * Delegates to the wrapped handler and, when the transfer is actually performed, reports its outcome to the
	 * context: success without an error, rejected with one.
	 */
	private record Reporting<C extends AbstractContainerMenu, R>(IRecipeTransferHandler<C, R> handler) implements IRecipeTransferHandler<C, R> {

		@Override
		public Class<? extends C> getContainerClass() {
			return this.handler.getContainerClass();
		}

		@Override
		public Optional<MenuType<C>> getMenuType() {
			return this.handler.getMenuType();
		}

		@Override
		public RecipeType<R> getRecipeType() {
			return this.handler.getRecipeType();
		}

		@Override
		public @Nullable IRecipeTransferError transferRecipe(IRecipeTransferContext<R, C> context, boolean doTransfer) {
			// Unpacks the context into the legacy overload, so a wrapped handler that only
			// implements that overload still works.
			IRecipeTransferError e = this.handler.transferRecipe(context.getContainer(), context.getRecipe(),
					context.getRecipeSlots(), context.getPlayer(), context.isMaxTransfer(), doTransfer);
			// A check-only call reports nothing. A null error counts as success, and any error
			// counts as rejected.
			if (doTransfer) {
				context.completeRecipeTransfer(e == null ? RecipeTransferResult.SUCCESS : RecipeTransferResult.REJECTED);
			}
			return e;
		}

		/**
		 * Passes the legacy overload straight to the wrapped handler.
		 */
		@Override
		public @Nullable IRecipeTransferError transferRecipe(C menu, R recipe, IRecipeSlotsView view, Player player, boolean maxTransfer, boolean doTransfer) {
			return this.handler.transferRecipe(menu, recipe, view, player, maxTransfer, doTransfer);
		}
	}

	/**
	 * A transfer context for a single, non-max transfer with id {@code 0}; completing it does nothing.
	 */
	private record Asked<R, C extends AbstractContainerMenu>(
			RecipeType<R> type, R recipe, C menu, IRecipeSlotsView slots, Player player) implements IRecipeTransferContext<R, C> {
		/**
		 * Every Asked context has id 0.
		 */
		public int getTransferId() {
			return 0;
		}

		@Override
		public void completeRecipeTransfer(RecipeTransferResult result) {
		}

		@Override
		public R getRecipe() {
			return this.recipe;
		}

		public RecipeType<R> getRecipeType() {
			return this.type;
		}

		@Override
		public C getContainer() {
			return this.menu;
		}

		public AbstractContainerScreen<C> getScreen() {
			// Read from the client's current screen rather than from the record. The cast is
			// unchecked, so a different screen only fails where the result is used.
			return (AbstractContainerScreen<C>) Minecraft.getInstance().screen;
		}

		@Override
		public IRecipeSlotsView getRecipeSlots() {
			return this.slots;
		}

		@Override
		public Player getPlayer() {
			return this.player;
		}

		@Override
		public boolean isMaxTransfer() {
			// Matches the single, non-max transfer that transfer() asks for.
			return false;
		}
	}
}
