// Stand-in for JEI's mezz.jei.api.gui.handlers.IGhostIngredientHandler: the drop targets a screen offers for a dragged ingredient.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T extends Screen> {
    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }

    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    void onComplete();
}
