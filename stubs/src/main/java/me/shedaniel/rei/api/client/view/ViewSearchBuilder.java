// Stand-in for REI's me.shedaniel.rei.api.client.view.ViewSearchBuilder: a request to open the recipe view; opened requests are kept.
package me.shedaniel.rei.api.client.view;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;

public final class ViewSearchBuilder {
    private static final List<ViewSearchBuilder> OPENED = new ArrayList<>();

    private final List<EntryStack<?>> recipesFor = new ArrayList<>();
    private final List<EntryStack<?>> usagesFor = new ArrayList<>();
    private final List<CategoryIdentifier<?>> categories = new ArrayList<>();

    private ViewSearchBuilder() {
    }

    public static ViewSearchBuilder builder() {
        return new ViewSearchBuilder();
    }

    public ViewSearchBuilder addRecipesFor(EntryStack<?> stack) {
        recipesFor.add(stack);
        return this;
    }

    public ViewSearchBuilder addUsagesFor(EntryStack<?> stack) {
        usagesFor.add(stack);
        return this;
    }

    public ViewSearchBuilder addCategory(CategoryIdentifier<?> category) {
        categories.add(category);
        return this;
    }

    // A request naming nothing to show opens no view.
    public boolean open() {
        if (recipesFor.isEmpty() && usagesFor.isEmpty() && categories.isEmpty()) return false;
        // Only records the request and answers true, while REI opens its recipe screen and answers
        // false when nothing matches.
        OPENED.add(this);
        return true;
    }
}
