// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: what one recipe slot shows.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Stream<ItemStack> getItemStacks();

    default boolean isEmpty() {
        return getItemStacks().findAny().isEmpty();
    }
}
