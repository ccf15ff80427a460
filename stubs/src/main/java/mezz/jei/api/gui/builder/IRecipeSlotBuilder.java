// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeSlotBuilder: one laid-out slot, keeping its stacks and tooltip callbacks.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public class IRecipeSlotBuilder implements IRecipeSlotView {
    private final RecipeIngredientRole role;
    private final int x;
    private final int y;
    private final List<ItemStack> stacks = new ArrayList<>();
    private final List<IRecipeSlotRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
    private boolean standardBackground;

    public IRecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    /**
     * Only sets a flag in this stub; JEI draws the standard slot background behind the slot.
     */
    public IRecipeSlotBuilder setStandardSlotBackground() {
        standardBackground = true;
        return this;
    }

    public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
        stacks.addAll(itemStacks);
        return this;
    }

    /**
     * Only stores the callback; JEI runs it whenever the slot's tooltip is shown.
     */
    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        tooltipCallbacks.add(callback);
        return this;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    @Override
    public Stream<ItemStack> getItemStacks() {
        return stacks.stream();
    }
}
