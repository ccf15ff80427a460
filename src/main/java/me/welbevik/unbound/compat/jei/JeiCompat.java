/*
 * Bridges the mod's viewer-neutral pages, info lines and stations into the JEI plugin lifecycle.
 * registerCategories turns each page into a recipe type and category and records the pair in the
 * pages map. registerRecipes and registerRecipeCatalysts then read that map, so they rely on
 * categories having been registered first. Screen and transfer handlers are handed off to
 * LogisticsJei and WindowsJei. Once the runtime is available, RecipeViewer gets callbacks for
 * search focus, transfer by recipe id, showing a stack's recipes or usages, and opening a page by
 * id; onRuntimeUnavailable unbinds them.
 */
package me.welbevik.unbound.compat.jei;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.decor.Patina;
import me.welbevik.unbound.compat.RecipeViewer;
import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.compat.viewer.Page;
import me.welbevik.unbound.compat.viewer.Viewers;
import me.welbevik.unbound.item.OrphanRecordItem;
import me.welbevik.unbound.item.PatinaBlockItem;
import me.welbevik.unbound.item.TabletItem;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.space.ship.ShipBlueprintItem;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;

/** JEI: the module pages as categories with their stations, item info pages, custom item subtypes. */
@JeiPlugin
public final class JeiCompat implements IModPlugin {
    /**
     * Page to recipe type, filled by registerCategories; the insertion order of the LinkedHashMap
     * follows Viewers.pages(), so recipes and stations are added in that order and the lookup by
     * id in onRuntimeAvailable returns the first matching page.
     */
    private final Map<Page, IRecipeType<Entry>> pages = new LinkedHashMap<>();

    @Override
    public Identifier getPluginUid() {
        return ModCommon.id("jei");
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        for (Item item : BuiltInRegistries.ITEM) {
            // Only items whose registry namespace is "unbound" get interpreters; every other item
            // is skipped.
            if (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("unbound")) continue;
            // The interpreter's return value is what JEI uses to tell stacks of one item apart:
            // tablets by their TABLET component, blueprints by SHIP_FORM, orphan records by
            // OrphanRecordItem.record.
            ISubtypeInterpreter<ItemStack> interpreter = switch (item) {
                case TabletItem tablet -> (stack, context) -> stack.get(ModComponents.TABLET.get());
                case ShipBlueprintItem blueprint -> (stack, context) ->
                        stack.get(ModComponents.SHIP_FORM.get());
                case OrphanRecordItem orphan -> (stack, context) -> OrphanRecordItem.record(stack);
                case PatinaBlockItem patina -> (stack, context) -> {
                    var state =
                            stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
                    // A block state without a STAGE property counts as stage 0, and one without
                    // WAXED counts as not waxed.
                    int stage = state.get(Patina.STAGE) == null ? 0 : state.get(Patina.STAGE);
                    boolean waxed = Boolean.TRUE.equals(state.get(Patina.WAXED));
                    // Packs stage and wax into one int; for example, stage 3 waxed gives 3*2+1 = 7
                    // and stage 3 unwaxed gives 6, so each stage/wax pair gets its own value.
                    return stage * 2 + (waxed ? 1 : 0);
                };
                // Any other item gets null, and the check below then registers nothing for it.
                default -> null;
            };
            if (interpreter != null) registration.registerSubtypeInterpreter(item, interpreter);
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Cleared so that a repeated registration pass starts from an empty map rather than adding
        // to the old pages.
        pages.clear();
        for (Page page : Viewers.pages()) {
            // The recipe type id is the mod namespace joined with the page id.
            IRecipeType<Entry> type = IRecipeType.create(ModCommon.id(page.id()), Entry.class);
            pages.put(page, type);
            registration.addRecipeCategories(new PageCategory(type, page, gui));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each page's entries go under the type that registerCategories created for that page.
        pages.forEach((page, type) -> registration.addRecipes(type, page.entries()));
        for (Viewers.Info info : Viewers.infos()) {
            // Each info becomes a JEI information page attached to its stack, showing its lines in
            // order.
            registration.addItemStackInfo(info.stack(), info.lines().toArray(Component[]::new));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // A page's stations become catalysts for that page's own type.
        pages.forEach((page, type) ->
                registration.addCraftingStation(type, page.stations().toArray(ItemStack[]::new)));
        Viewers.stations().forEach((vanilla, list) -> {
            // Vanilla station groups map onto JEI's built-in types; fuel stations are attached to
            // the smelting fuel category.
            IRecipeType<?> type = switch (vanilla) {
                case CRAFTING -> RecipeTypes.CRAFTING;
                case SMELTING -> RecipeTypes.SMELTING;
                case FUEL -> RecipeTypes.SMELTING_FUEL;
            };
            registration.addCraftingStation(type, list.toArray(ItemStack[]::new));
        });
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        LogisticsJei.guiHandlers(registration);
        WindowsJei.guiHandlers(registration);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        LogisticsJei.transferHandlers(registration);
        WindowsJei.transferHandlers(registration);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Reports whether JEI's ingredient list overlay currently holds keyboard focus.
        RecipeViewer.bindSearch(() -> runtime.getIngredientListOverlay().hasKeyboardFocus());
        RecipeViewer.bindTransfer(id -> LogisticsJei.transfer(runtime, id));
        // A usage flag of true opens the recipes that take the stack as input; false opens the
        // recipes that produce it.
        RecipeViewer.bind((stack, usage) -> runtime.getRecipesGui().show(runtime.getJeiHelpers()
                .getFocusFactory()
                .createFocus(
                        usage ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack)));
        // Matches the page by id string; on a match it shows only that category and returns its
        // entry count, for example "12 entries", otherwise "no page " plus the id.
        RecipeViewer.bindPage("JEI", id -> {
            for (var entry : pages.entrySet()) {
                if (entry.getKey().id().equals(id)) {
                    runtime.getRecipesGui().showTypes(List.of(entry.getValue()));
                    return entry.getKey().entries().size() + " entries";
                }
            }
            return "no page " + id;
        });
    }

    @Override
    public void onRuntimeUnavailable() {
        // Releases the bindings set in onRuntimeAvailable.
        RecipeViewer.unbind();
    }
}
