// Stand-in for REI's me.shedaniel.rei.api.common.display.Display: one shown recipe with its inputs, outputs and category.
package me.shedaniel.rei.api.common.display;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public interface Display {
    List<EntryIngredient> getInputEntries();

    CategoryIdentifier<?> getCategoryIdentifier();

    default Optional<Identifier> getDisplayLocation() {
        return Optional.empty();
    }

    @Nullable DisplaySerializer<? extends Display> getSerializer();
}
