/*
 * Registers the mod's items with the Registrar, which hands back one supplier per item, and places
 * each one in a creative tab row through ModTab. All of the work happens during the class's static
 * initialization, in source order. Plain parts and tools come first. Then come per-variant items
 * built by looping over enums and the creature roster, then dungeon keys read from a JSON
 * resource, and last the item registration of the other registry classes. Maps keep the
 * per-variant suppliers so lookup methods can find them by key. Package-private helpers build
 * block-backed items for callers that supply the block and the tab row.
 */
package me.welbevik.unbound.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.Spit;
import me.welbevik.unbound.item.AirlockItem;
import me.welbevik.unbound.item.DescribedBlockItem;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.item.DeviceItem;
import me.welbevik.unbound.item.LavaFloatBlockItem;
import me.welbevik.unbound.item.LoreItem;
import me.welbevik.unbound.item.LoreSpawnEggItem;
import me.welbevik.unbound.item.MachineItem;
import me.welbevik.unbound.item.MeterItem;
import me.welbevik.unbound.item.OreScannerItem;
import me.welbevik.unbound.item.OxygenCandleItem;
import me.welbevik.unbound.item.PlateItem;
import me.welbevik.unbound.item.RecipeCardItem;
import me.welbevik.unbound.item.RocketItem;
import me.welbevik.unbound.item.StarJournalItem;
import me.welbevik.unbound.item.SuitItem;
import me.welbevik.unbound.item.TelescopeItem;
import me.welbevik.unbound.item.TunerItem;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.rocket.RocketModule;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;

/**
 * Les objets du mod et leur place dans les onglets.
 */
public final class ModItems {
    /**
     * ITEMS must stay the first static field, because every initializer and static block below
     * calls ITEMS.register and would see null if this line came later.
     */
    public static final Registrar<Item> ITEMS = new Registrar<>(Registries.ITEM);

    /** Les télescopes, par palier. */
    private static final Map<TelescopeTier, Supplier<TelescopeItem>> TELESCOPES =
            new EnumMap<>(TelescopeTier.class);
    /** Les fusées, une par palier. */
    private static final Map<RocketTier, Supplier<RocketItem>> ROCKETS =
            new EnumMap<>(RocketTier.class);

    // les lignes de {@link ModTab#add} dans FLIGHT
    static final int JOURNAL = 0;
    static final int TELESCOPE = 1;
    static final int OBSERVATORY = 2;
    static final int ROCKET = 3;
    static final int ROCKET_PART = 4;
    static final int FUEL = 5;
    static final int MODULE = 6;
    static final int GATE = 7;
    // les lignes dans BASE :
    static final int WIRING_BLOCKS = 2;
    /**
     * BASE rows reuse the same numbers as FLIGHT rows, so a value only means something together
     * with its tab. For example, 3 is ROCKET in FLIGHT but UPGRADE in BASE.
     */
    static final int UPGRADE = 3;
    static final int SUIT = 4;
    static final int DEVICE = 10;

    public static final Supplier<Item> STAR_JOURNAL = ITEMS.register(
            "star_journal",
            key -> new StarJournalItem(new Item.Properties().setId(key).stacksTo(1)));

    static {
        // This block has to come after the STAR_JOURNAL field, since static initializers run top
        // to bottom. If it were placed above, add would receive null.
        ModTab.FLIGHT.add(JOURNAL, STAR_JOURNAL);
    }

    /**
     * Each part(...) call registers a plain Item and puts it in row 0 of the PARTS tab.
     */
    public static final Supplier<Item> STARDUST = part("stardust");
    public static final Supplier<Item> NOVA_SHARD = part("nova_shard");
    public static final Supplier<Item> VOID_SHARD = part("void_shard");
    public static final Supplier<Item> VOID_LENS = part("void_lens");
    public static final Supplier<Item> END_RESONATOR = part("end_resonator");
    public static final Supplier<Item> RIFT_CORE = part("rift_core");

    public static final Supplier<Item> DEEP_EMBER = part("deep_ember");
    public static final Supplier<Item> HEAT_LENS = part("heat_lens");
    public static final Supplier<Item> DEEP_BELL = part("deep_bell");
    public static final Supplier<Item> MAGMA_CORE = part("magma_core");

    public static final Supplier<Item> EMPTY_CANISTER = part("empty_canister");
    public static final Supplier<Item> FUEL_CANISTER = part("fuel_canister");
    public static final Supplier<Item> HELIUM_CANISTER = part("helium_canister");
    public static final Supplier<Item> PEARL_CANISTER = part("pearl_canister");
    public static final Supplier<Item> COOLANT_CANISTER = part("coolant_canister");
    public static final Supplier<Item> BATTERY = part("battery");
    public static final Supplier<Item> CHARGED_BATTERY = part("charged_battery");
    public static final Supplier<Item> RIFT_THREAD = part("rift_thread");
    public static final Supplier<Item> EMBER_CHAIN = part("ember_chain");

    /**
     * The float given to PlateItem differs per plate: 0.25 here and 0.1 for the copper sheet.
     * Otherwise the item goes through the same registration and tab row as a plain part.
     */
    public static final Supplier<Item> HULL_PLATE = register("hull_plate", p -> new PlateItem(p, 0.25f));
    public static final Supplier<Item> HEAT_TILE = part("heat_tile");

    public static final Supplier<Item> NOZZLE = part("nozzle");
    public static final Supplier<Item> COMBUSTION_CHAMBER = part("combustion_chamber");
    public static final Supplier<Item> TURBOPUMP = part("turbopump");
    public static final Supplier<Item> VALVE = part("valve");
    public static final Supplier<Item> WIRING = part("wiring");
    public static final Supplier<Item> AVIONICS = part("avionics");
    public static final Supplier<Item> SOLAR_CELL = part("solar_cell");
    public static final Supplier<Item> NAVIGATION_CRYSTAL = part("navigation_crystal");
    public static final Supplier<Item> FUSION_COIL = part("fusion_coil");
    public static final Supplier<Item> CRYO_LINING = part("cryo_lining");
    public static final Supplier<Item> REACTOR_SHIELDING = part("reactor_shielding");

    public static final Supplier<Item> GLASS_BLEND = part("glass_blend");
    public static final Supplier<Item> OPTICAL_GLASS = part("optical_glass");
    public static final Supplier<Item> LENS_BLANK = part("lens_blank");
    public static final Supplier<Item> GRINDING_PASTE = part("grinding_paste");
    public static final Supplier<Item> POLISHED_LENS = part("polished_lens");
    public static final Supplier<Item> COPPER_SHEET = register("copper_sheet", p -> new PlateItem(p, 0.1f));
    public static final Supplier<Item> COPPER_TUBE = part("copper_tube");
    public static final Supplier<Item> COPPER_GEAR = part("copper_gear");
    public static final Supplier<Item> EYEPIECE = part("eyepiece");
    public static final Supplier<Item> OPTICAL_TUBE = part("optical_tube");
    public static final Supplier<Item> MOUNT_HEAD = part("mount_head");

    public static final Supplier<Item> TRIPOD = part("tripod");
    public static final Supplier<Item> MIRROR_COATING = part("mirror_coating");
    public static final Supplier<Item> PRIMARY_MIRROR = part("primary_mirror");
    public static final Supplier<Item> TRUSS_TUBE = part("truss_tube");
    public static final Supplier<Item> EQUATORIAL_MOUNT = part("equatorial_mount");
    public static final Supplier<Item> MOONSTONE_LENS = part("moonstone_lens");
    public static final Supplier<Item> STAR_TRACKER = part("star_tracker");
    public static final Supplier<Item> IMAGING_PLATE = part("imaging_plate");
    public static final Supplier<Item> SPECTROGRAPH = ITEMS.register(
            "spectrograph",
            key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(1)));
    public static final Supplier<Item> OXYGEN_CANDLE = ITEMS.register(
            "oxygen_candle",
            key -> new OxygenCandleItem(new Item.Properties().setId(key).stacksTo(16)));
    /**
     * In the game library, durability also limits the stack to one, so no stacksTo call is needed
     * here.
     */
    public static final Supplier<Item> ORE_SCANNER = ITEMS.register(
            "ore_scanner",
            key -> new OreScannerItem(new Item.Properties().setId(key).durability(64)));
    public static final Supplier<Item> UNKNOWN_MINERAL = ITEMS.register(
            "unknown_mineral",
            key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
    public static final Supplier<Item> STRANGE_ALLOY = ITEMS.register(
            "strange_alloy",
            key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
    public static final Supplier<Item> ALIEN_DUST = ITEMS.register(
            "alien_dust",
            key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
    public static final Supplier<Item> FERROTITANIUM_INGOT = ITEMS.register(
            "ferrotitanium_ingot",
            key -> new DescribedItem(new Item.Properties().setId(key)));
    static {
        // These items are not in PARTS because they were registered with ITEMS.register directly
        // rather than part. Their rows are chosen here one by one, mostly the TELESCOPE row of
        // FLIGHT, while the oxygen candle goes to the SUIT row of BASE.
        ModTab.FLIGHT.add(TELESCOPE, SPECTROGRAPH);
        ModTab.BASE.add(SUIT, OXYGEN_CANDLE);
        ModTab.FLIGHT.add(TELESCOPE, ORE_SCANNER);
        ModTab.FLIGHT.add(TELESCOPE, UNKNOWN_MINERAL);
        ModTab.FLIGHT.add(TELESCOPE, STRANGE_ALLOY);
        ModTab.FLIGHT.add(TELESCOPE, ALIEN_DUST);
        ModTab.FLIGHT.add(TELESCOPE, FERROTITANIUM_INGOT);
    }

    public static final Supplier<Item> RESONANCE_RING = part("resonance_ring");
    public static final Supplier<Item> GRAVITY_CORE = part("gravity_core");

    public static final Supplier<Item> CIRCUIT_BOARD = part("circuit_board");
    public static final Supplier<Item> AIR_FILTER = part("air_filter");
    public static final Supplier<Item> COMPRESSOR = part("compressor");
    public static final Supplier<Item> MACHINE_CORE_MK2 = part("machine_core_mk2");
    public static final Supplier<Item> MACHINE_CORE_MK3 = part("machine_core_mk3");
    public static final Supplier<Item> MACHINE_CORE_MK4 = part("machine_core_mk4");

    // les télescopes sont enregistrés plus tard par registerTelescope ; on les lit à la demande
    public static final Supplier<TelescopeItem> REFRACTOR_TELESCOPE =
            () -> TELESCOPES.get(TelescopeTier.REFRACTOR).get();

    /**
     * Each of these suppliers looks up TELESCOPES only when get is called. It throws a
     * NullPointerException if registerTelescope has not yet run for that tier, because the map
     * then returns null.
     */
    public static final Supplier<TelescopeItem> REFLECTOR_TELESCOPE =
            () -> TELESCOPES.get(TelescopeTier.REFLECTOR).get();

    public static final Supplier<TelescopeItem> ASTROGRAPH =
            () -> TELESCOPES.get(TelescopeTier.ASTROGRAPH).get();

    public static final Supplier<TelescopeItem> GRAVISCOPE =
            () -> TELESCOPES.get(TelescopeTier.GRAVISCOPE).get();

    public static final Supplier<TelescopeItem> RIFTSCOPE =
            () -> TELESCOPES.get(TelescopeTier.RIFTSCOPE).get();

    public static final Supplier<TelescopeItem> MAGMASCOPE =
            () -> TELESCOPES.get(TelescopeTier.MAGMASCOPE).get();

    // les modules de fusée, un objet par module
    private static final Map<RocketModule, Supplier<Item>> MODULES = new EnumMap<>(RocketModule.class);

    static {
        // The MODULES map is declared above this block so that it already exists when the loop
        // fills it. There is one item per RocketModule constant, with id "module_" plus the
        // module's id, and each is stored for module(...) and shown in the MODULE row of FLIGHT.
        for (RocketModule module : RocketModule.values()) {
            Supplier<Item> item = ITEMS.register("module_" + module.id(),
                    key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(1)));
            MODULES.put(module, item);
            ModTab.FLIGHT.add(MODULE, item);
        }
    }

    // les outils
    public static final Supplier<Item> WIRE_COIL = ITEMS.register("wire_coil",
            key -> new DescribedItem(new Item.Properties().setId(key)));
    public static final Supplier<Item> TUNER = ITEMS.register("tuner",
            key -> new TunerItem(new Item.Properties().setId(key).stacksTo(1)));
    public static final Supplier<Item> MAIL_CAPSULE = part("mail_capsule");
    public static final Supplier<Item> RECIPE_CARD = ITEMS.register("recipe_card",
            key -> new RecipeCardItem(new Item.Properties().setId(key).stacksTo(16)));
    public static final Supplier<Item> MULTIMETER = ITEMS.register("multimeter",
            key -> new MeterItem(new Item.Properties().setId(key).stacksTo(1), false));
    public static final Supplier<Item> MANOMETER = ITEMS.register("manometer",
            key -> new MeterItem(new Item.Properties().setId(key).stacksTo(1), true));

    // les améliorations des machines
    private static final Map<Upgrade, Supplier<Item>> UPGRADES = new EnumMap<>(Upgrade.class);

    static {
        // The wiring tools are put in the WIRING_BLOCKS row of BASE in the order of these calls.
        ModTab.BASE.add(WIRING_BLOCKS, TUNER);
        ModTab.BASE.add(WIRING_BLOCKS, WIRE_COIL);
        ModTab.BASE.add(WIRING_BLOCKS, MULTIMETER);
        ModTab.BASE.add(WIRING_BLOCKS, MANOMETER);
        ModTab.BASE.add(WIRING_BLOCKS, RECIPE_CARD);
        // Every Upgrade constant gets an item with id "upgrade_" plus its id, stackable to 16. The
        // item is kept in UPGRADES, which is why upgrade(...) finds an entry for every constant.
        for (Upgrade upgrade : Upgrade.values()) {
            Supplier<Item> item = ModItems.ITEMS.register(
                    "upgrade_" + upgrade.id(),
                    key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
            UPGRADES.put(upgrade, item);
            ModTab.BASE.add(UPGRADE, item);
        }
    }

    /**
     * Each suit(...) call registers the piece for its equipment slot and adds it to the SUIT row
     * of BASE at once.
     */
    public static final Supplier<SuitItem> SUIT_HELMET = suit("spacesuit_helmet", EquipmentSlot.HEAD);
    public static final Supplier<SuitItem> SUIT_CHESTPLATE = suit("spacesuit_chestplate", EquipmentSlot.CHEST);
    public static final Supplier<SuitItem> SUIT_LEGGINGS = suit("spacesuit_leggings", EquipmentSlot.LEGS);
    public static final Supplier<SuitItem> SUIT_BOOTS = suit("spacesuit_boots", EquipmentSlot.FEET);

    /**
     * This map is filled by the next static block, one entry per SuitModule constant, under the id
     * "suit_" plus the module's id. Those module items share the SUIT row with the suit pieces.
     */
    private static final Map<SuitModule, Supplier<Item>> SUIT_MODULES =
            new EnumMap<>(SuitModule.class);

    static {
        for (SuitModule module : SuitModule.values()) {
            Supplier<Item> item = ModItems.ITEMS.register(
                    "suit_" + module.id(),
                    key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(16)));
            SUIT_MODULES.put(module, item);
            ModTab.BASE.add(SUIT, item);
        }
    }

    /**
     * CREATURE_PARTS is a LinkedHashMap, so it keeps the iteration order of CreatureRoster.PARTS
     * keys. It is the only source for creaturePart(...).
     */
    private static final Map<String, Supplier<Item>> CREATURE_PARTS = new LinkedHashMap<>();
    private static final Map<CreatureKind, Supplier<Item>> SPAWN_EGGS = new LinkedHashMap<>();
    private static final Map<Spit.Kind, Supplier<Item>> SPITS =
            new EnumMap<>(Spit.Kind.class);

    static {
        // une dépouille par entrée du bestiaire, avec son lore
        for (String id : CreatureRoster.PARTS.keySet()) {
            // The item id is the roster key itself, and its lore key is built from the same id.
            // For an id "x", the lore key is "item.unbound.x.lore".
            Supplier<Item> part = ITEMS.register(id, key -> new LoreItem(new Item.Properties().setId(key),
                    "item.unbound." + id + ".lore"));
            ModTab.PARTS.add(3, part);
            CREATURE_PARTS.put(id, part);
        }

        // un œuf par créature, avec son lore
        for (var kind : CreatureRoster.ALL) {
            // The creature's entity type is fetched inside the factory lambda, so
            // ModEntities.creature(kind).get() is evaluated only when the item is built, not when
            // this loop runs.
            Supplier<Item> egg = ITEMS.register(kind.id() + "_spawn_egg",
                    key -> new LoreSpawnEggItem(
                            new Item.Properties().setId(key)
                                    .spawnEgg(ModEntities.creature(kind).get()),
                            "creature.unbound." + kind.id() + ".lore"));
            ModTab.WORLDS.add(9, egg);
            SPAWN_EGGS.put(kind, egg);
        }

        // les crachats des créatures, sans onglet
        for (var kind : Spit.Kind.values()) {
            // Spit items are plain Items with no tab. Because every Spit.Kind constant is
            // registered here, spit(kind) always finds an entry for a non-null kind.
            SPITS.put(kind, ITEMS.register(kind.id(),
                    key -> new Item(new Item.Properties().setId(key))));
        }

        // une clé par donjon, lue dans dungeon_keys.json
        for (String id : dungeonKeys()) {
            // Dungeon keys go to row 3 of PARTS next to the creature parts, as rare items
            // stackable to 16. If the JSON cannot be read, dungeonKeys returns no ids or only some
            // of them, and only those keys are registered.
            ModTab.PARTS.add(3, ITEMS.register(id, key -> new LoreItem(
                    new Item.Properties().setId(key).stacksTo(16).rarity(Rarity.RARE),
                    "item.unbound." + id + ".lore")));
        }

        // les objets des autres registres, après ceux-ci
        ModOres.registerItems();
        ModFluids.registerItems();
        ModFamilies.registerItems();
        ModDungeonSets.registerItems();
        ModDecor.registerItems();
        ModFlora.registerItems();
        ModGear.registerItems();
        ModShips.registerItems();
        ModAnomalies.registerItems();
        ModStations.registerItems();
        ModIoTitan.registerItems();
        ModOrbital.registerItems();
        ModResearch.registerItems();
        ModRadio.registerItems();
        ModComfort.registerItems();
        ModKuiper.registerItems();
        ModWanderer.registerItems();
        ModComets.registerItems();
        ModStarGear.registerItems();
    }

    /**
     * This only returns null for a null argument, because the static block stores every SuitModule
     * constant.
     */
    public static Supplier<Item> suitModule(SuitModule module) {
        return SUIT_MODULES.get(module);
    }

    /**
     * This runs from field initializers during static init, so it relies on ITEMS already being
     * assigned. The slot is captured by the lambda and passed to SuitItem when the item is built.
     */
    private static Supplier<SuitItem> suit(String name, EquipmentSlot slot) {
        Supplier<SuitItem> item = ITEMS.register(
                name,
                key -> new SuitItem(slot, new Item.Properties().setId(key).stacksTo(1)));
        ModTab.BASE.add(SUIT, item);
        return item;
    }


    private ModItems() {
    }

    /** Les id des clés des donjons (assets/unbound/dungeon_keys.json) ; vide si le fichier manque. */
    private static List<String> dungeonKeys() {
        List<String> keys = new ArrayList<>();
        String path = "assets/unbound/dungeon_keys.json";

        // getResourceAsStream yields null when the file is absent; the null check then leaves the
        // list empty. try-with-resources closes the stream on both success and failure.
        try (InputStream in = ModItems.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                // The file must be a JSON object with a "keys" array of objects, each holding a
                // string "id".
                var array = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("keys");

                for (JsonElement element : array) {
                    // Ids are added one by one, so an error stops the loop but keeps what was read
                    // before it. For example, if the third element has no "id", get returns null
                    // and getAsString throws. The exception is caught below, and the first two ids
                    // are still returned.
                    keys.add(element.getAsJsonObject().get("id").getAsString());
                }
            }
        } catch (Exception exception) {
            ModCommon.LOGGER.error("Cannot read the dungeon keys", exception);
        }

        return keys;
    }

    /**
     * An unknown id is reported with an IllegalArgumentException rather than a null return. The
     * item itself is produced by the supplier's get.
     */
    public static Item creaturePart(String id) {
        Supplier<Item> part = CREATURE_PARTS.get(id);
        if (part == null) throw new IllegalArgumentException("no creature part " + id);
        return part.get();
    }

    public static Item spit(Spit.Kind kind) {
        return SPITS.get(kind).get();
    }

    public static Supplier<Item> upgrade(Upgrade upgrade) {
        return UPGRADES.get(upgrade);
    }

    /**
     * This returns the supplier stored by the module loop, which has an entry for every
     * RocketModule constant.
     */
    public static Supplier<Item> module(RocketModule module) {
        return MODULES.get(module);
    }

    /**
     * Item::new fits the factory type, so a plain part goes through the same path as custom items
     * like the plates.
     */
    private static Supplier<Item> part(String id) {
        return register(id, Item::new);
    }

    /**
     * The registry key is passed into setId before the factory runs, so the factory only adds its
     * own settings on top of the properties it is given. Every item made here also goes to row 0
     * of PARTS.
     */
    private static <I extends Item> Supplier<I> register(String id,
            Function<Item.Properties, I> factory) {
        Supplier<I> item = ITEMS.register(id, key -> factory.apply(new Item.Properties().setId(key)));
        ModTab.PARTS.add(0, item);
        return item;
    }

    /**
     * block.get() is called inside the factory, so the block supplier is only read when the item
     * is built. useBlockDescriptionPrefix makes the item use the block's translation key for its
     * name.
     */
    static Supplier<BlockItem> registerBlockItem(String id, Supplier<? extends Block> block, ModTab stripe, int row) {
        Supplier<BlockItem> item = ITEMS.register(
                id,
                key -> new DescribedBlockItem(
                        block.get(),
                        new Item.Properties().setId(key).useBlockDescriptionPrefix()));
        stripe.add(row, item);
        return item;
    }

    /**
     * This is the same as registerBlockItem, except the item is a LavaFloatBlockItem.
     */
    static Supplier<BlockItem> registerLavaFloatItem(String id, Supplier<? extends Block> block, ModTab stripe, int row) {
        Supplier<BlockItem> item = ITEMS.register(
                id,
                key -> new LavaFloatBlockItem(
                        block.get(),
                        new Item.Properties().setId(key).useBlockDescriptionPrefix()));
        stripe.add(row, item);
        return item;
    }

    /**
     * The airlock item always has the id "airlock_door" and is placed in row 0 of BASE. Both block
     * suppliers are read only when the item is built.
     */
    static void registerAirlock(Supplier<? extends Block> door, Supplier<? extends Block> airlock) {
        ModTab.BASE.add(0, ITEMS.register(
                "airlock_door",
                key -> new AirlockItem(
                        door.get(),
                        airlock.get(),
                        new Item.Properties().setId(key).useBlockDescriptionPrefix())));
    }

    /**
     * The supplier is stored under its tier first and then read back, so the tab and rocket(tier)
     * share the same supplier. The id comes from tier.id(), and the item stacks to 1.
     */
    static void registerRocket(RocketTier tier, Supplier<RocketBlock> block) {
        ROCKETS.put(tier, ITEMS.register(
                tier.id(),
                key -> new RocketItem(
                        block.get(),
                        new Item.Properties().setId(key).useBlockDescriptionPrefix().stacksTo(1))));
        ModTab.FLIGHT.add(ROCKET, ROCKETS.get(tier));
    }

    /**
     * The gui list and the id are handed to MachineItem as they are, together with the block.
     */
    static void registerMachine(String id, Supplier<? extends Block> block,
            List<String> gui, ModTab stripe, int row) {
        stripe.add(row, ITEMS.register(id,
                key -> new MachineItem(block.get(), id, gui,
                        new Item.Properties().setId(key).useBlockDescriptionPrefix())));
    }

    /**
     * The item id comes from kind.id(mark). Here the int row is named stripe and the ModTab is
     * named tab, the reverse of the other helpers.
     */
    static void registerDevice(Kind kind,
            Mark mark, Supplier<? extends Block> block, ModTab tab,
            int stripe) {
        tab.add(stripe, ITEMS.register(kind.id(mark),
                key -> new DeviceItem(block.get(), kind, mark,
                        kind.pose(), new Item.Properties().setId(key).useBlockDescriptionPrefix())));
    }

    /**
     * This returns null for any tier for which registerRocket has not been called.
     */
    public static Supplier<RocketItem> rocket(RocketTier tier) {
        return ROCKETS.get(tier);
    }

    /**
     * Unlike rockets, the id is given by the caller instead of coming from the tier. Once this has
     * run, the matching field such as REFRACTOR_TELESCOPE can be read without error.
     */
    static void registerTelescope(TelescopeTier tier, String id, Supplier<TelescopeBlock> block) {
        TELESCOPES.put(tier, ITEMS.register(
                id,
                key -> new TelescopeItem(
                        block.get(),
                        new Item.Properties().setId(key).useBlockDescriptionPrefix().stacksTo(1))));
        ModTab.FLIGHT.add(TELESCOPE, TELESCOPES.get(tier));
    }

}
