// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.UidContext: where a subtype is asked for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
