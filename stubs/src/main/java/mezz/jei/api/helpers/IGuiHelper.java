// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: makes drawables; they draw nothing.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.item.ItemStack;

public class IGuiHelper {
    public record ItemStackDrawable(ItemStack stack) implements IDrawable {
    }

    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new ItemStackDrawable(stack);
    }
}
