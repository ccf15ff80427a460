/*
 * Registers the single-stack pocket sun, adds it to the flight tab, and then initializes
 * ResearchModules. POCKET_SUN stays null until registerItems runs, and init runs only after the
 * item exists.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.research.ResearchModules;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public final class ModResearch {

    private ModResearch() {
    }

    public static Supplier<Item> POCKET_SUN;

    static void registerItems() {
        POCKET_SUN = ModItems.ITEMS.register("pocket_sun", id -> new DescribedItem(new Item.Properties()
                .setId(id).stacksTo(1).rarity(Rarity.EPIC)));
        ModTab.FLIGHT.add(3, POCKET_SUN);

        ResearchModules.init();
    }
}
