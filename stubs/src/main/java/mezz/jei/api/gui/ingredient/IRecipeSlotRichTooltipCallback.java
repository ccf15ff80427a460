// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback: adds lines to a slot's tooltip.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.ITooltipBuilder;

@FunctionalInterface
public interface IRecipeSlotRichTooltipCallback {
    void onRichTooltip(IRecipeSlotView recipeSlotView, ITooltipBuilder tooltip);
}
