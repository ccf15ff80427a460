/*
 * Applies a prepared set of attribute modifiers to item properties and returns the result of that
 * call, for chaining.
 */
package me.welbevik.unbound.mc.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class ItemBonuses {
    private ItemBonuses() {
    }

    public static Item.Properties attributes(Item.Properties properties, ItemAttributeModifiers bonuses) {
        return properties.attributes(bonuses);
    }
}
