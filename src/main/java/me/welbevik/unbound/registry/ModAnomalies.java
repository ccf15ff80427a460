/*
 * Registers six anomaly items with the shared item registrar and lists them in the flight tab. The
 * public supplier fields are not final and stay null until registerItems runs, so nothing may read
 * them earlier. Four fields wrap fuel items, one wraps a ballast item and one a plain described
 * item.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.anomaly.AnomalyBallastItem;
import me.welbevik.unbound.space.anomaly.AnomalyFuelItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** The anomaly economy's fuel and materials. */
public final class ModAnomalies {
    private ModAnomalies() {}

    public static Supplier<Item> HAWKING_SPARK;
    public static Supplier<Item> DISK_PLASMA;
    public static Supplier<Item> CHIRP_RECORD;
    public static Supplier<Item> EXOTIC_MATTER;
    public static Supplier<Item> DARK_GRAINS;
    public static Supplier<Item> RELICT_ICE;

    /**
     * Each factory receives the registry key and sets it as the item id before setting stack size
     * and rarity. The tab gets all six in the order spark, plasma, chirp record, exotic matter,
     * grains, ice, each with position argument 6, even though the last four are added only after
     * all registrations.
     */
    static void registerItems() {
        HAWKING_SPARK = ModItems.ITEMS.register("hawking_spark", k ->
                new AnomalyFuelItem(new Item.Properties().setId(k).stacksTo(16)
                        .rarity(Rarity.RARE), 1.0f, 0f, 0f));
        ModTab.FLIGHT.add(6, HAWKING_SPARK);
        DISK_PLASMA = ModItems.ITEMS.register("disk_plasma", k ->
                new AnomalyFuelItem(new Item.Properties().setId(k).stacksTo(16)
                        .rarity(Rarity.UNCOMMON), 0f, 2000f, 0.25f));
        ModTab.FLIGHT.add(6, DISK_PLASMA);
        CHIRP_RECORD = ModItems.ITEMS.register("chirp_record", k ->
                new AnomalyFuelItem(new Item.Properties().setId(k).stacksTo(16)
                        .rarity(Rarity.RARE), 2.0f, 0f, 0f));
        EXOTIC_MATTER = ModItems.ITEMS.register("exotic_matter", k ->
                new DescribedItem(new Item.Properties()
                        .setId(k).stacksTo(16).rarity(Rarity.RARE)));
        DARK_GRAINS = ModItems.ITEMS.register("dark_grains", k ->
                new AnomalyBallastItem(new Item.Properties().setId(k)
                        .stacksTo(64).rarity(Rarity.UNCOMMON)));
        RELICT_ICE = ModItems.ITEMS.register("relict_ice", k ->
                new AnomalyFuelItem(new Item.Properties().setId(k).stacksTo(16)
                        .rarity(Rarity.UNCOMMON), 0f, 6000f, 0f));
        ModTab.FLIGHT.add(6, CHIRP_RECORD);
        ModTab.FLIGHT.add(6, EXOTIC_MATTER);
        ModTab.FLIGHT.add(6, DARK_GRAINS);
        ModTab.FLIGHT.add(6, RELICT_ICE);
    }
}
