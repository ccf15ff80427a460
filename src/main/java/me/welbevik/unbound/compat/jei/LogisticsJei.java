/*
 * Supplies JEI with layout and transfer hooks for the logistics screens. guiHandlers reports the
 * console and storage screens as one centred frame and lets JEI pick up stacks hovered in storage.
 * transferHandlers registers a crafting handler for the assembler menu that, after its checks,
 * sends only the recipe id to the server in an AssemblerCardPayload. transferHandlers also stores
 * the transfer helper in a static field that transfer later uses to build a slots view, so
 * transfer depends on registration having run first. transfer drives that same handler from a
 * recipe id through a locally built context.
 */
package me.welbevik.unbound.compat.jei;

import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.client.gui.StorageScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.compat.viewer.Windows;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.network.AssemblerCardPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModMenus;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.RecipeTransferResult;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * JEI handlers for the logistics screens: screen bounds for the console and storage screens,
 * clickable stacks in storage, and crafting transfer into the assembler by card.
 */
final class LogisticsJei {
    /** Kept from registration to build slot views in {@link #transfer}. */
    private static IRecipeTransferHandlerHelper views;

    /**
     * The record components supply the IGuiProperties accessors, so the record needs no method
     * bodies.
     */
    private record Frame(
            Class<? extends Screen> screenClass,
            int guiLeft,
            int guiTop,
            int guiXSize,
            int guiYSize,
            int screenWidth,
            int screenHeight)
            implements IGuiProperties {}

    private LogisticsJei() {}

    /** Bounds of the centered 800x450 console/storage frame, in scaled pixels. */
    private static IGuiProperties frame(Screen screen) {
        // Ui.view supplies the layout width, height and scale; the 800x450 frame is centred in
        // layout units and then multiplied by the scale.
        var view = Ui.view(0.0, 0.0);
        float scale = view.scale();
        // For example, with a view width of 960 and a scale of 2, left is (960-800)/2*2 = 160, and
        // the frame width is 800*2 = 1600.
        int left = Math.round((view.width() - 800) / 2 * scale);
        int top = Math.round((view.height() - 450) / 2 * scale);
        return new Frame(
                screen.getClass(),
                left,
                top,
                Math.round(800.0F * scale),
                Math.round(450.0F * scale),
                screen.width,
                screen.height);
    }

    static void guiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiScreenHandler(ConsoleScreen.class, LogisticsJei::frame);
        registration.addGuiScreenHandler(StorageScreen.class, LogisticsJei::frame);
        // Lets JEI treat the stack under the cursor in the storage screen as a clickable
        // ingredient, using the hit area that the screen reports.
        registration.addGuiContainerHandler(StorageScreen.class, new IGuiContainerHandler<StorageScreen>() {
            @Override
            public java.util.Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, StorageScreen screen, double x, double y) {
                var hit = screen.hoveredAt(x, y);
                // When nothing is hit at the cursor, the result is an empty Optional and JEI finds
                // no ingredient there.
                return hit == null
                        ? java.util.Optional.empty()
                        : factory.createBuilder(hit.stack()).buildWithArea(hit.x(), hit.y(), hit.width(), hit.height());
            }
        });
    }

    @SuppressWarnings("unchecked")
    static void transferHandlers(IRecipeTransferRegistration registration) {
        var helper = registration.getTransferHelper();
        // Saved for transfer, which runs after registration and needs the helper to make a slots
        // view; the field stays null until this line runs.
        views = helper;
        // The raw cast narrows the assembler's device menu type to MenuType<PanelMenu>, which
        // getMenuType below returns.
        MenuType<PanelMenu> assembler = (MenuType) ModMenus.device(Kind.ASSEMBLER).get();
        registration.addRecipeTransferHandler(new IRecipeTransferHandler<PanelMenu, RecipeHolder<CraftingRecipe>>() {
            @Override
            public Class<? extends PanelMenu> getContainerClass() {
                // Together with getMenuType, this limits the handler to PanelMenu containers of
                // the assembler menu type.
                return PanelMenu.class;
            }

            @Override
            public java.util.Optional<MenuType<PanelMenu>> getMenuType() {
                return java.util.Optional.of(assembler);
            }

            @Override
            public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
                return RecipeTypes.CRAFTING;
            }

            // doTransfer=false only validates, true also sends
            @Override
            public @Nullable IRecipeTransferError transferRecipe(
                    IRecipeTransferContext<RecipeHolder<CraftingRecipe>, PanelMenu> context, boolean doTransfer) {
                IRecipeTransferError result =
                        card(context.getContainer(), context.getRecipe(), context.getPlayer(), doTransfer);
                // Only a real transfer reports completion to JEI: SUCCESS when card returned no
                // error, REJECTED otherwise.
                if (doTransfer) {
                    context.completeRecipeTransfer(result == null ? RecipeTransferResult.SUCCESS : RecipeTransferResult.REJECTED);
                }
                return result;
            }

            @Override
            public @Nullable IRecipeTransferError transferRecipe(
                    PanelMenu menu,
                    RecipeHolder<CraftingRecipe> recipe,
                    IRecipeSlotsView slots,
                    Player player,
                    boolean maxTransfer,
                    boolean doTransfer) {
                // The slots view and maxTransfer are not consulted; both transfer forms end in
                // card.
                return card(menu, recipe, player, doTransfer);
            }

            // Shared by both transfer forms; maxTransfer is ignored.
            private @Nullable IRecipeTransferError card(
                    PanelMenu menu, RecipeHolder<CraftingRecipe> recipe, Player player, boolean doTransfer) {
                // special recipes can't be carded
                if (recipe.value().isSpecial()) {
                    return helper.createUserErrorWithTooltip(text("jei_special"));
                }
                // Windows.hasCard must confirm that this menu holds a card for the player; without
                // one, the error tooltip tells the user so.
                if (!Windows.hasCard(menu, player)) {
                    return helper.createUserErrorWithTooltip(text("jei_no_card"));
                }
                if (doTransfer) {
                    // only the recipe id goes to the server
                    Services.NETWORK.sendToServer(
                            new AssemblerCardPayload(menu.containerId, recipe.id().identifier().toString()));
                }
                // A null result means the recipe is valid, and when doTransfer is true the payload
                // has already been sent.
                return null;
            }
        }, RecipeTypes.CRAFTING);
    }

    /**
     * Runs the crafting transfer for recipe {@code id} on the player's open menu with
     * doTransfer=true and returns a status line.
     */
    static String transfer(IJeiRuntime runtime, String id) {
        var mc = Minecraft.getInstance();
        // Without a client player there is no menu to transfer into.
        if (mc.player == null) return "no player";
        // the handler is looked up by the player's own menu
        var menu = mc.player.containerMenu;
        // Scans every crafting recipe JEI knows and keeps the first whose identifier string equals
        // id exactly.
        var recipe = runtime.getRecipeManager()
                .createRecipeLookup(RecipeTypes.CRAFTING)
                .get()
                .filter(h -> h.id().identifier().toString().equals(id))
                .findFirst();
        // An id that matches no crafting recipe stops here with "no recipe " plus the id.
        if (recipe.isEmpty()) return "no recipe " + id;
        // Asks JEI for the handler registered for this menu and the crafting category; when there
        // is none, the status names the menu's class.
        var handler = runtime.getRecipeTransferManager()
                .getRecipeTransferHandler(menu, runtime.getRecipeManager().getRecipeCategory(RecipeTypes.CRAFTING));
        if (handler.isEmpty()) return "no handler for " + menu.getClass().getSimpleName();
        // an empty slots view: the card carries only the recipe id
        var result = handler.get()
                .transferRecipe(
                        new Asked<>(recipe.get(), menu, views.createRecipeSlotsView(java.util.List.of()), mc.player),
                        true);
        // The status is "sent" when card raised no error, otherwise "error " plus the error's
        // type.
        return result == null ? "sent" : "error " + result.getType();
    }

    /** Transfer context for {@link #transfer}; completion is ignored. */
    private record Asked<C extends AbstractContainerMenu>(
            RecipeHolder<CraftingRecipe> recipe, C menu, IRecipeSlotsView slots, Player player)
            implements IRecipeTransferContext<RecipeHolder<CraftingRecipe>, C> {
        /**
         * Fixed at 0; completeRecipeTransfer below discards results, so nothing here matches on
         * this id.
         */
        @Override
        public int getTransferId() {
            return 0;
        }

        @Override
        public void completeRecipeTransfer(RecipeTransferResult result) {}

        @Override
        public RecipeHolder<CraftingRecipe> getRecipe() {
            return recipe;
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public C getContainer() {
            return menu;
        }

        @Override
        @SuppressWarnings("unchecked")
        public AbstractContainerScreen<C> getScreen() {
            // Casts whatever screen is open; the card path reads only the container, recipe and
            // player, not this screen.
            return (AbstractContainerScreen<C>) Minecraft.getInstance().gui.screen();
        }

        @Override
        public IRecipeSlotsView getRecipeSlots() {
            return slots;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean isMaxTransfer() {
            // Always a single transfer; the handler ignores this flag in any case.
            return false;
        }
    }

    private static net.minecraft.network.chat.Component text(String key) {
        // Keys resolve under gui.unbound.assembler, so "jei_no_card" becomes
        // gui.unbound.assembler.jei_no_card.
        return Component.translatable("gui.unbound.assembler." + key);
    }
}
