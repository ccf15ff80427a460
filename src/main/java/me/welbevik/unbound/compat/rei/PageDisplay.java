/*
 * Wraps one Entry as an REI display in the category of its page. The constructor turns the entry's
 * input and output cells into ingredients, one per cell, each holding all of that cell's stacks,
 * so REI can index the display for recipe and usage lookups. PageCategory reads the raw entry back
 * through entry() to lay it out.
 */
package me.welbevik.unbound.compat.rei;

import java.util.List;

import me.welbevik.unbound.compat.viewer.Entry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.display.DisplaySerializer;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.util.EntryIngredients;

import org.jspecify.annotations.Nullable;

final class PageDisplay extends BasicDisplay {
  private final CategoryIdentifier<PageDisplay> category;
  private final Entry entry;

  PageDisplay(CategoryIdentifier<PageDisplay> category, Entry entry) {
    super(ingredients(entry.inputs()), ingredients(entry.outputs()));
    this.category = category;
    this.entry = entry;
  }

  private static List<EntryIngredient> ingredients(List<Entry.Cell> cells) {
    return cells.stream().map(cell -> EntryIngredients.ofItemStacks(cell.stacks())).toList();
  }

  Entry entry() {
    return entry;
  }

  @Override
  public CategoryIdentifier<?> getCategoryIdentifier() {
    return category;
  }

  // Page displays are built on the client only, so they have no serializer
  @Override
  public @Nullable DisplaySerializer<? extends Display> getSerializer() {
    return null;
  }
}
