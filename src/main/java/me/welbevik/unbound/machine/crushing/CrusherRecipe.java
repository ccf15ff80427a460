package me.welbevik.unbound.machine.crushing;

import me.welbevik.unbound.registry.ModRecipes;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * What the crusher does with an item — a recipe of either of two shapes:
 *
 * {@link CrushingRecipe} is an explicit: this item becomes that one. {@link TagCrushingRecipe} is
 * the engine: anything carrying {@code <namespace>:<from>/x}, whatever mod added it, becomes
 * whatever that tag matches in {@code <to>}. Explicit recipes beat the rule, so a recipe can always
 * tell the rule that something is an exception.
 */
public sealed interface CrusherRecipe extends Recipe<SingleRecipeInput> permits CrushingRecipe, TagCrushingRecipe {

    /** The crushed result of one operation, or empty when this recipe does not apply. */
    ItemStack crush(ItemStack input);

    /**
     * Ticks one operation takes; Crushing copies it into each Match it returns.
     */
    int time();

    @Override
    default boolean matches(SingleRecipeInput input, Level level) {
        // A recipe matches exactly when crush yields something, so matching and the result can
        // never disagree.
        return !crush(input.item()).isEmpty();
    }

    @Override
    default ItemStack assemble(SingleRecipeInput input) {
        return crush(input.item());
    }

    /**
     * Marked special and never placeable; the crusher's readable entries come from Crushing.shown
     * instead.
     */
    default boolean isSpecial() {
        return true;
    }

    default boolean showNotification() {
        return false;
    }

    default String group() {
        return "";
    }

    default RecipeType<CrusherRecipe> getType() {
        return ModRecipes.CRUSHING.get();
    }

    default PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    default RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
