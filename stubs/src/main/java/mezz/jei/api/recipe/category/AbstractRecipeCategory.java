// Stand-in for JEI's mezz.jei.api.recipe.category.AbstractRecipeCategory: a category keeping its type, title, icon and size.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class AbstractRecipeCategory<T> implements IRecipeCategory<T> {
    private final IRecipeType<T> recipeType;
    /**
     * These have no getters here, unlike JEI's getTitle, getIcon, getWidth and getHeight.
     */
    private final Component title;
    private final @Nullable IDrawable icon;
    private final int width;
    private final int height;

    public AbstractRecipeCategory(IRecipeType<T> recipeType, Component title, @Nullable IDrawable icon, int width, int height) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = icon;
        this.width = width;
        this.height = height;
    }

    @Override
    public IRecipeType<T> getRecipeType() {
        return recipeType;
    }
}
