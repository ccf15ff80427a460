/*
 * Registers the orbital blocks, the station hull blocks, the station goods and kits, and the
 * orbital heart's block entity type, and keeps each registry handle in a static field or map.
 * registerBlocks assigns the block fields and registers a block item beside each block.
 * registerItems registers the seed, goods, contract and kits, filling GOODS and KIT_ITEMS in
 * insertion order. registerEntities reads HEART, so it has to come after registerBlocks. Every
 * item here is added to ModTab.FLIGHT with the same argument 3.
 */
package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlock;
import me.welbevik.unbound.space.emitter.OrbitalHeartBlockEntity;
import me.welbevik.unbound.space.emitter.OrbitalPlateBlock;
import me.welbevik.unbound.space.emitter.OrbitalPylonBlock;
import me.welbevik.unbound.space.station.own.CrewContractItem;
import me.welbevik.unbound.space.station.own.StationBunkBlock;
import me.welbevik.unbound.space.station.own.StationDeskBlock;
import me.welbevik.unbound.space.station.own.StationHangarBlock;
import me.welbevik.unbound.space.station.own.StationKitItem;
import me.welbevik.unbound.space.station.own.StationLadderBlock;
import me.welbevik.unbound.space.station.own.StationLiftBlock;
import me.welbevik.unbound.space.station.own.StationSocketBlock;
import me.welbevik.unbound.space.station.own.StationSolarBlock;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The station's own content: the orbital blocks, the station parts, the
 *  goods and the kit items.
 *
 *  The station parts built on {@link #shell} cannot be broken by hand and
 *  withstand explosions. */
public final class ModOrbital {

    /**
     * Only static members; the class is never instantiated.
     */
    private ModOrbital() {
    }

    /** The kits' slot names; each gives a {@code station_kit_<slot>} item. */
    public static final List<String> KITS = List.of("dock", "hangar", "cabin", "storage",
            "greenhouse", "observatory", "refinery", "shipyard", "workshop", "crew",
            "drone_bay", "light_catcher", "chrono_cell", "forge", "ringwoodite_still",
            "geodynamo", "tier");

    /** The goods, by id. */
    public static final Map<String, Supplier<Item>> GOODS = new LinkedHashMap<>();

    /**
     * These stay null until registerBlocks assigns them, so reading one earlier throws a
     * NullPointerException.
     */
    public static Supplier<OrbitalPlateBlock> PLATE;
    public static Supplier<OrbitalPylonBlock> PYLON;
    public static Supplier<OrbitalHeartBlock> HEART;
    public static Supplier<StationSocketBlock> SOCKET;
    public static Supplier<StationLiftBlock> LIFT;
    public static Supplier<StationHangarBlock> HANGAR;
    public static Supplier<StationBunkBlock> BUNK;
    public static Supplier<StationSolarBlock> SOLAR;
    public static Supplier<StationLadderBlock> LADDER;
    public static Supplier<StationDeskBlock> DESK;
    /**
     * Null until registerEntities runs.
     */
    public static Supplier<BlockEntityType<OrbitalHeartBlockEntity>> HEART_ENTITY;
    /**
     * Null until registerItems runs.
     */
    public static Supplier<Item> SEED;

    /** One kit item per part, by slot. */
    public static final Map<String, Supplier<Item>> KIT_ITEMS = new LinkedHashMap<>();

    /** An unbreakable, immovable hull that drops nothing, lets nothing spawn on
     *  it and gives off the given light. */
    private static BlockBehaviour.Properties shell(MapColor color, int light) {
        // A hardness of -1 makes the block unbreakable by hand, and the 3,600,000 resistance makes
        // it survive explosions. Properties.of() starts a new builder on each call, so callers can
        // chain extra settings such as noOcclusion without touching other blocks. The light lambda
        // ignores the state, so the level is fixed per block.
        return BlockBehaviour.Properties.of().mapColor(color)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.IMMOVEABLE)
                .noLootTable()
                .isValidSpawn((s, w, p, e) -> false)
                .lightLevel(s -> light);
    }

    static void registerBlocks() {
        // A breakable hull piece that drops only with the right tool. It gives light 6 while its
        // LIT property is true and 0 otherwise.
        PLATE = ModBlocks.BLOCKS.register("orbital_plate", key -> new OrbitalPlateBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(4.0F, 1200.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
                .lightLevel(s -> s.getValue(OrbitalPlateBlock.LIT) ? 6 : 0)
                .setId(key)));
        ModItems.registerBlockItem("orbital_plate", PLATE, ModTab.FLIGHT, 3);

        // The noOcclusion setting and the false predicates make the pylon see-through. Entities
        // inside it do not suffocate, and it does not conduct redstone. It glows at 12 while LIT
        // is true.
        PYLON = ModBlocks.BLOCKS.register("orbital_pylon", key -> new OrbitalPylonBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN)
                .strength(4.0F, 1200.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .isRedstoneConductor((s, w, p) -> false)
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p, v) -> false)
                .lightLevel(s -> s.getValue(OrbitalPylonBlock.LIT) ? 12 : 0)
                .setId(key)));
        ModItems.registerBlockItem("orbital_pylon", PYLON, ModTab.FLIGHT, 3);

        // A tool can mine the heart (hardness 6), yet it survives explosions and pistons cannot
        // move it.
        HEART = ModBlocks.BLOCKS.register("orbital_heart", key -> new OrbitalHeartBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN)
                .strength(6.0F, 3_600_000.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(s -> switch (s.getValue(OrbitalHeartBlock.STAGE)) {
                    case IDLE -> 3;
                    case READY -> 8;
                    case CHARGING -> 15;
                    case ACTIVE -> 13;
                })
                .setId(key)));
        ModItems.registerBlockItem("orbital_heart", HEART, ModTab.FLIGHT, 3);

        // setId(key) is called last on the shell builder because the key only exists inside the
        // registry's factory lambda.
        SOCKET = ModBlocks.BLOCKS.register("station_socket",
                key -> new StationSocketBlock(shell(MapColor.COLOR_LIGHT_GRAY, 4).setId(key)));
        ModItems.registerBlockItem("station_socket", SOCKET, ModTab.FLIGHT, 3);

        // The lift is the brightest station part, at light 14.
        LIFT = ModBlocks.BLOCKS.register("station_lift", key -> new StationLiftBlock(shell(MapColor.COLOR_CYAN, 14).setId(key)));
        ModItems.registerBlockItem("station_lift", LIFT, ModTab.FLIGHT, 3);

        HANGAR = ModBlocks.BLOCKS.register("station_hangar",
                key -> new StationHangarBlock(shell(MapColor.COLOR_CYAN, 9).setId(key)));
        ModItems.registerBlockItem("station_hangar", HANGAR, ModTab.FLIGHT, 3);

        // The bunk, the solar panel and the ladder add the pylon's transparency flags on top of
        // the unbreakable shell.
        BUNK = ModBlocks.BLOCKS.register("station_bunk", key -> new StationBunkBlock(shell(MapColor.COLOR_BLUE, 2)
                .noOcclusion()
                .isRedstoneConductor((s, w, p) -> false)
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p, v) -> false)
                .setId(key)));
        ModItems.registerBlockItem("station_bunk", BUNK, ModTab.FLIGHT, 3);

        // A shell part with light 0, so it gives off no light of its own.
        SOLAR = ModBlocks.BLOCKS.register("station_solar", key -> new StationSolarBlock(shell(MapColor.COLOR_BLUE, 0)
                .noOcclusion()
                .isRedstoneConductor((s, w, p) -> false)
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p, v) -> false)
                .setId(key)));
        ModItems.registerBlockItem("station_solar", SOLAR, ModTab.FLIGHT, 3);

        LADDER = ModBlocks.BLOCKS.register("station_ladder", key -> new StationLadderBlock(shell(MapColor.COLOR_LIGHT_GRAY, 0)
                .noOcclusion()
                .isRedstoneConductor((s, w, p) -> false)
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p, v) -> false)
                .setId(key)));
        ModItems.registerBlockItem("station_ladder", LADDER, ModTab.FLIGHT, 3);

        DESK = ModBlocks.BLOCKS.register("station_desk",
                key -> new StationDeskBlock(shell(MapColor.COLOR_CYAN, 9).setId(key)));
        ModItems.registerBlockItem("station_desk", DESK, ModTab.FLIGHT, 3);
    }

    static void registerItems() {
        // One per stack, with the epic rarity.
        SEED = ModItems.ITEMS.register("station_seed",
                key -> new DescribedItem(new Item.Properties().setId(key).stacksTo(1).rarity(Rarity.EPIC)));
        ModTab.FLIGHT.add(3, SEED);

        // The cargo drone stacks to 16, and the other goods stack to 64. Each iteration's id is
        // captured by its own lambda, so every item checks its own name.
        for (var id : List.of("osmiridium_plate", "pallasite_lens", "light_catcher", "cargo_drone")) {
            Supplier<Item> item = ModItems.ITEMS.register(id, key -> new DescribedItem(new Item.Properties()
                    .setId(key).stacksTo(id.equals("cargo_drone") ? 16 : 64)));
            GOODS.put(id, item);
            ModTab.FLIGHT.add(3, item);
        }
        // These goods never stack. The racer ribbon is uncommon, and all the others are epic.
        for (var id : List.of("racer_ribbon", "gift_still_lens", "gift_storm_core", "gift_drift_bubble",
                "gift_lightning_jar", "gift_crown_rim", "gift_first_weight", "gift_first_facet",
                "gift_hive_seal", "gift_eye_lens", "gift_first_breath", "gift_golden_seam",
                "gift_mother_spore", "gift_unshed_tear", "gift_first_ember")) {
            Supplier<Item> item = ModItems.ITEMS.register(id, key -> new DescribedItem(new Item.Properties()
                    .setId(key).stacksTo(1).rarity(id.equals("racer_ribbon") ? Rarity.UNCOMMON : Rarity.EPIC)));
            GOODS.put(id, item);
            ModTab.FLIGHT.add(3, item);
        }
        // The contract is a CrewContractItem that stacks to 16, and it goes into GOODS beside the
        // plain goods.
        Supplier<Item> contract = ModItems.ITEMS.register("crew_contract", key -> new CrewContractItem(
                new Item.Properties().setId(key).stacksTo(16).rarity(Rarity.UNCOMMON)));
        GOODS.put("crew_contract", contract);
        ModTab.FLIGHT.add(3, contract);

        // Each of the 17 slots becomes one item; for example, "drone_bay" gives
        // "station_kit_drone_bay". The slot string is passed to StationKitItem. The prefix keeps
        // the "light_catcher" kit apart from the "light_catcher" good.
        for (var slot : KITS) {
            Supplier<Item> kit = ModItems.ITEMS.register("station_kit_" + slot, key ->
                    new StationKitItem(slot, new Item.Properties().setId(key).stacksTo(1).rarity(Rarity.RARE)));
            KIT_ITEMS.put(slot, kit);
            ModTab.FLIGHT.add(3, kit);
        }
    }

    /**
     * This annotation silences IntelliJ's data-flow inspection for this method, whose factory
     * calls get() on the static HEART field.
     */
    @SuppressWarnings("DataFlowIssue")
    static void registerEntities() {
        // The type is valid only on the heart block. HEART.get() runs when the registry calls the
        // factory, so HEART must be assigned and resolvable by then.
        HEART_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("orbital_heart",
                key -> new BlockEntityType<>(OrbitalHeartBlockEntity::new, Set.of(HEART.get())));
    }
}
