// Stand-in for JEI's mezz.jei.api.gui.builder.IClickableIngredientFactory: builds clickable ingredients for a screen's handler.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.world.item.ItemStack;

public class IClickableIngredientFactory {
    public static final class Builder<V> {
        private final ITypedIngredient<V> ingredient;

        Builder(ITypedIngredient<V> ingredient) {
            this.ingredient = ingredient;
        }

        public Optional<IClickableIngredient<V>> buildWithArea(int x, int y, int width, int height) {
            return Optional.of(new IClickableIngredient<>(ingredient, x, y, width, height));
        }
    }

    public Builder<ItemStack> createBuilder(ItemStack stack) {
        return new Builder<>(new ITypedIngredient<>(VanillaTypes.ITEM_STACK, stack));
    }
}
