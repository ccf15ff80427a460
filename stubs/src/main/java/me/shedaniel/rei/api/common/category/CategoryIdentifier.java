// Stand-in for REI's me.shedaniel.rei.api.common.category.CategoryIdentifier: a category's id, typed by its displays.
package me.shedaniel.rei.api.common.category;

import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.resources.Identifier;

/**
 * REI's CategoryIdentifier is an interface, but here it is a final class compared only by its
 * identifier.
 */
public final class CategoryIdentifier<T extends Display> {
    private final Identifier identifier;

    private CategoryIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    public static <T extends Display> CategoryIdentifier<T> of(Identifier identifier) {
        return new CategoryIdentifier<>(identifier);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CategoryIdentifier<?> id && id.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
