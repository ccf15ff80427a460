/*
 * Registers ship items by walking ShipCatalog: one ShipItem per form, then nodes, modules and
 * goods as parts, then the blueprint and beacon. Suppliers are kept in two insertion-ordered maps,
 * ITEMS by form id and PARTS by item id, which item, part and isModule read; both stay empty until
 * registerItems runs. Forms, blueprint and beacon go into flight tab section 3, parts into section
 * 6.
 */
package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.item.ShipItem;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ship.ShipBeaconItem;
import me.welbevik.unbound.space.ship.ShipBlueprintItem;
import me.welbevik.unbound.space.ship.ShipFrameItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Ship items: one item per catalogue form, the catalogue's parts, modules and
 * goods, the ship blueprint and the ship beacon.
 */
public final class ModShips {

    private ModShips() {}

    /** Ship items by form id. */
    private static final Map<String, Supplier<ShipItem>> ITEMS = new LinkedHashMap<>();

    /** Parts, modules and goods by item id. */
    private static final Map<String, Supplier<? extends Item>> PARTS = new LinkedHashMap<>();

    public static Supplier<ShipBlueprintItem> BLUEPRINT;
    public static Supplier<ShipBeaconItem> BEACON;

    /** One item per catalogue form, the catalogue's parts, modules and goods, then the blueprint and the beacon. */
    static void registerItems() {
        for (var form : ShipCatalog.FORMS) {
            // Registered under form.item() but stored under form.id(), so lookups through item
            // take the form id, not the registry name.
            var item = ModItems.ITEMS.register(form.item(),
                    key -> new ShipItem(form.id(), new Item.Properties().setId(key).stacksTo(1)));
            ITEMS.put(form.id(), item);
            ModTab.FLIGHT.add(3, item);
        }
        for (var id : ShipCatalog.NODES) {
            // Computed outside the lambda as a per-iteration local the factory captures. Only an
            // id equal to the catalogue's first node becomes a ShipFrameItem; every other node
            // becomes a DescribedItem.
            boolean frame = id.equals(ShipCatalog.NODES.getFirst());
            // ship_core is uncommon and every other node common. No stack size is set, so nodes
            // keep the Item.Properties default.
            var item = ModItems.ITEMS.register(id, key -> {
                var props = new Item.Properties()
                        .setId(key)
                        .rarity(id.equals("ship_core") ? Rarity.UNCOMMON : Rarity.COMMON);
                // the first node is the frame
                return frame ? new ShipFrameItem(props) : new DescribedItem(props);
            });
            PARTS.put(id, item);
            ModTab.FLIGHT.add(6, item);
        }
        for (var module : ShipCatalog.MODULES.values()) {
            // Tier 0 maps to common, 1 to uncommon, and any other value, including a negative
            // tier, to rare.
            var rarity = switch (module.tier()) {
                case 0 -> Rarity.COMMON;
                case 1 -> Rarity.UNCOMMON;
                default -> Rarity.RARE;
            };
            var item = ModItems.ITEMS.register(module.item(),
                    key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(1).rarity(rarity)));
            PARTS.put(module.item(), item);
            ModTab.FLIGHT.add(6, item);
        }
        for (var id : ShipCatalog.GOODS) {
            var item = ModItems.ITEMS.register(id,
                    key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
            PARTS.put(id, item);
            ModTab.FLIGHT.add(6, item);
        }
        BLUEPRINT = ModItems.ITEMS.register("ship_blueprint",
                key -> new ShipBlueprintItem(new Item.Properties()
                        .setId(key)
                        .stacksTo(16)
                        .rarity(Rarity.UNCOMMON)));
        ModTab.FLIGHT.add(3, BLUEPRINT, ShipBlueprintItem::all);
        BEACON = ModItems.ITEMS.register("ship_beacon",
                key -> new ShipBeaconItem(new Item.Properties()
                        .setId(key)
                        .stacksTo(1)
                        .rarity(Rarity.UNCOMMON)));
        ModTab.FLIGHT.add(3, BEACON);
    }

    public static Item item(String formId) {
        var supplier = ITEMS.get(formId);
        // An unknown form id throws IllegalArgumentException instead of returning null as part
        // does.
        if (supplier == null) throw new IllegalArgumentException("no ship form " + formId);
        return supplier.get();
    }

    /** Whether the stack is one of the catalogue's modules. */
    public static boolean isModule(ItemStack stack) {
        // Linear in the number of modules: each module's supplier is looked up and compared with
        // the stack's item. Modules missing from PARTS are skipped, so before registerItems runs
        // the result is always false.
        for (var module : ShipCatalog.MODULES.values()) {
            var part = PARTS.get(module.item());
            if (part != null && stack.is(part.get())) return true;
        }
        return false;
    }

    /** A catalogue part by id, or null if unknown. */
    public static Item part(String id) {
        var supplier = PARTS.get(id);
        // Returns null rather than throwing for an unknown id, so callers must handle null.
        return supplier == null ? null : supplier.get();
    }
}
