// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient: an ingredient with its type.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public record ITypedIngredient<T>(IIngredientType<T> type, T ingredient) {
    public Optional<ItemStack> getItemStack() {
        return ingredient instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }
}
