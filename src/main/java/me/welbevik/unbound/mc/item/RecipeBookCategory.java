package me.welbevik.unbound.mc.item;

/** Recipe book category stand-in. */
public final class RecipeBookCategory {

    /**
     * Package-private, so only this package creates categories such as CRAFTING_MISC.
     */
    RecipeBookCategory() {}
}
