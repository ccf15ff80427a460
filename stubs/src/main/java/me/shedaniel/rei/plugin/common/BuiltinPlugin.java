// Stand-in for REI's me.shedaniel.rei.plugin.common.BuiltinPlugin: the vanilla categories' ids.
package me.shedaniel.rei.plugin.common;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.resources.Identifier;

/**
 * REI types these ids by its default display classes, but here all use Display.
 */
public final class BuiltinPlugin {
    public static final CategoryIdentifier<Display> CRAFTING = CategoryIdentifier.of(Identifier.withDefaultNamespace("plugins/crafting"));
    public static final CategoryIdentifier<Display> SMELTING = CategoryIdentifier.of(Identifier.withDefaultNamespace("plugins/smelting"));
    public static final CategoryIdentifier<Display> FUEL = CategoryIdentifier.of(Identifier.withDefaultNamespace("plugins/fuel"));
}
