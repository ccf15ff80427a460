/*
 * Holds the shared crafting misc recipe book category; it cannot be instantiated.
 */
package me.welbevik.unbound.mc.item;

public final class RecipeBookCategories {

    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();

    private RecipeBookCategories() {}
}
