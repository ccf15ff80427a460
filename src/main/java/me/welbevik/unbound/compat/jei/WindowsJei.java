/*
 * Connects the mod's screens and storage menu to JEI. transferHandlers registers one
 * crafting-recipe transfer handler for StorageMenu. It gathers the non-empty input slots of a
 * recipe view, passes their item choices to Windows.parts, and turns any indices that come back
 * into a missing-slot error. guiHandlers reports ShipScreen's frame as gui properties. It lets JEI
 * read the item under the mouse on ConsoleScreen, and it offers each console sample slot as a drop
 * target for dragged items. Deciding what sits where is left to Windows and the screens; this
 * class only adapts their results to JEI types.
 */
package me.welbevik.unbound.compat.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.client.space.ShipScreen;
import me.welbevik.unbound.compat.viewer.Windows;
import me.welbevik.unbound.menu.StorageMenu;
import me.welbevik.unbound.registry.ModMenus;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.RecipeTransferResult;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * JEI hooks for the mod's own windows: overlay screens report the frame they fill,
 * the console names the items at its spots and takes dragged samples into its slots,
 * and the storage menu accepts crafting recipe transfers.
 */
final class WindowsJei {

    private WindowsJei() {}

    /**
     * The transfer helper and the menu type are fetched once, here at registration, and the
     * anonymous handler captures them, so every later transfer reuses the same instances.
     */
    static void transferHandlers(IRecipeTransferRegistration registration) {
        IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        MenuType<StorageMenu> storage = ModMenus.STORAGE.get();
        // getContainerClass and getMenuType together tell JEI which open menus this handler
        // serves, and getRecipeType limits it to crafting recipes.
        registration.addRecipeTransferHandler(new IRecipeTransferHandler<StorageMenu, RecipeHolder<CraftingRecipe>>() {
            @Override
            public Class<? extends StorageMenu> getContainerClass() {
                return StorageMenu.class;
            }

            @Override
            public Optional<MenuType<StorageMenu>> getMenuType() {
                return Optional.of(storage);
            }

            @Override
            public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
                return RecipeTypes.CRAFTING;
            }

            // When doTransfer is false, the recipe is only checked and the error is returned. When
            // it is true, the outcome is also reported back through completeRecipeTransfer:
            // SUCCESS when parts found nothing missing, REJECTED otherwise.
            @Override
            public @Nullable IRecipeTransferError transferRecipe(
                    IRecipeTransferContext<RecipeHolder<CraftingRecipe>, StorageMenu> ctx,
                    boolean doTransfer) {
                IRecipeTransferError e = parts(ctx.getContainer(), ctx.getRecipeSlots(),
                        doTransfer);
                if (doTransfer) {
                    ctx.completeRecipeTransfer(
                            e == null ? RecipeTransferResult.SUCCESS : RecipeTransferResult.REJECTED);
                }
                return e;
            }

            // This older overload ignores the recipe, player and maxTransfer flag, and it forwards
            // straight to parts without completing the transfer.
            @Override
            public @Nullable IRecipeTransferError transferRecipe(StorageMenu menu,
                    RecipeHolder<CraftingRecipe> recipe, IRecipeSlotsView view, Player player,
                    boolean maxTransfer, boolean doTransfer) {
                return parts(menu, view, doTransfer);
            }

            // Empty input slots are dropped first, so the indices Windows.parts returns point into
            // filled and not into the recipe's own slot order. For example, with inputs only at
            // slots 0, 2 and 5, a reported index 1 maps back to the slot view originally at 2.
            // Each filled slot passes its whole list of alternative stacks.
            private @Nullable IRecipeTransferError parts(StorageMenu menu,
                    IRecipeSlotsView view, boolean doTransfer) {
                List<IRecipeSlotView> filled = view
                        .getSlotViews(RecipeIngredientRole.INPUT).stream()
                        .filter(s -> !s.isEmpty()).toList();
                List<Integer> missing = Windows.parts(menu,
                        filled.stream().map(s -> s.getItemStacks().toList()).toList(), doTransfer);
                // A null result means nothing is missing. Otherwise each missing index is mapped
                // back to its slot view, so JEI can highlight exactly those slots beside the
                // Windows.partsMissing message.
                return missing.isEmpty() ? null
                        : helper.createUserErrorForMissingSlots(Windows.partsMissing(),
                        missing.stream().map(filled::get).toList());
            }
        }, RecipeTypes.CRAFTING);
    }

    static void guiHandlers(IGuiHandlerRegistration registration) {
        // JEI treats the box from Windows.frame as the area the ship screen occupies, while the
        // overall screen size is taken from the screen itself.
        registration.addGuiScreenHandler(ShipScreen.class, screen -> {
            Windows.Box frame = Windows.frame(screen);
            return new Frame(screen.getClass(), frame.x(), frame.y(), frame.width(),
                    frame.height(), screen.width, screen.height);
        });
        registration.addGuiContainerHandler(ConsoleScreen.class, new IGuiContainerHandler<ConsoleScreen>() {
            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, ConsoleScreen screen,
                    double mouseX, double mouseY) {
                // spotAt gives null when no spot is under the mouse, and then nothing is
                // clickable. Otherwise the clickable area is the whole spot box, not just the
                // mouse point.
                Windows.Spot spot = screen.spotAt(mouseX, mouseY);
                return spot == null ? Optional.empty() : factory
                        .createBuilder(spot.stack())
                        .buildWithArea(spot.box().x(), spot.box().y(), spot.box().width(),
                                spot.box().height());
            }
        });
        registration.addGhostIngredientHandler(ConsoleScreen.class, new IGhostIngredientHandler<ConsoleScreen>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(ConsoleScreen screen,
                    ITypedIngredient<I> ingredient, boolean doStart) {
                List<Target<I>> targets = new ArrayList<>();
                // Only item ingredients can be sampled, so a dragged fluid or other non-item type
                // gets an empty target list and has nowhere to drop.
                Optional<ItemStack> itemStack = ingredient.getItemStack();
                if (itemStack.isEmpty()) {
                    return targets;
                }
                // A sample slot whose spotBox is null gets no drop target. The remaining slots
                // each get one target covering their box.
                for (int slot : Windows.sampleSlots(screen)) {
                    Windows.Box box = screen.spotBox(slot);
                    if (box == null) {
                        continue;
                    }
                    targets.add(new Target<>() {
                        @Override
                        public Rect2i getArea() {
                            return new Rect2i(box.x(), box.y(), box.width(), box.height());
                        }

                        @Override
                        public void accept(I ingredient) {
                            // The ingredient JEI passes in is ignored. The item stack captured
                            // when the targets were built is used instead, together with this
                            // iteration's slot.
                            Windows.sample(screen, slot, itemStack.get());
                        }
                    });
                }
                return targets;
            }

            // Nothing is held between drags, so there is nothing to reset when one ends.
            @Override
            public void onComplete() {}
        });
    }

    /**
     * The component names match IGuiProperties' accessor methods, so the record's generated
     * accessors implement the interface with no body.
     */
    private record Frame(Class<? extends Screen> screenClass, int guiLeft, int guiTop,
            int guiXSize, int guiYSize, int screenWidth, int screenHeight)
            implements IGuiProperties {}
}
