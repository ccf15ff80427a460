// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: the focuses a recipe is shown for.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
