/*
 * Renders one module page's entries as a JEI recipe category that takes its title and icon from
 * the page and is Entry.WIDTH wide and as tall as the page's height. setRecipe places each cell as
 * an input or output slot with its stacks and optional tooltip note. createRecipeExtras adds the
 * plain or animated arrow at the entry's arrowX, then stacks the text lines downward from textTop.
 */
package me.welbevik.unbound.compat.jei;

import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.compat.viewer.Page;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;

/** One viewer category per module page. */
final class PageCategory extends AbstractRecipeCategory<Entry> {
    /** Colour of the text lines. */
    private static final int GREY = 0xFF606060;

    PageCategory(IRecipeType<Entry> type, Page page, IGuiHelper gui) {
        super(type, page.title(), gui.createDrawableItemStack(page.icon()), Entry.WIDTH, page.height());
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder layout, Entry entry, IFocusGroup focuses) {
        for (Entry.Cell cell : entry.cells()) {
            // Cell coordinates are used as given; the output flag alone decides the slot's role.
            var slot = cell.output() ? layout.addOutputSlot(cell.x(), cell.y()) : layout.addInputSlot(cell.x(), cell.y());
            slot.setStandardSlotBackground().addItemStacks(cell.stacks());
            Component note = cell.note();
            if (note != null) {
                // Only cells that carry a note get a tooltip callback, and that callback adds the
                // note line.
                slot.addRichTooltipCallback((IRecipeSlotView view, ITooltipBuilder tooltip) -> tooltip.add(note));
            }
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, Entry entry, IFocusGroup focuses) {
        // a positive time animates the arrow over that duration
        if (entry.time() > 0) {
            extras.addAnimatedRecipeArrowWidget(entry.time())
                    .setPosition(entry.arrowX(), 1);
        } else {
            extras.addRecipeArrowWidget().setPosition(entry.arrowX(), 1);
        }
        for (int i = 0; i < entry.lines().size(); i++) {
            extras.addText(entry.lines().get(i), Entry.WIDTH, Entry.LINE)
                    .setPosition(0, entry.textTop() + i * Entry.LINE)
                    .setColor(GREY);
        }
    }
}
