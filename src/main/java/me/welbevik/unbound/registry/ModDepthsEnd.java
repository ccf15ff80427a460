/*
 * Registers the blocks and items of the Depths of the End, grouped by the areas they belong to.
 * The stone and glass helpers give shared property bundles, and each field can chain more settings
 * onto them. Static fields and the static block run in written order, so the block near the end
 * sees every item already assigned. It adds four items to ModTab.WORLDS and then calls
 * DepthsEnd.init.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.depths.PlaqueBlock;
import me.welbevik.unbound.block.depths.SingingCrystalBlock;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.anomaly.AnomalyFuelItem;
import me.welbevik.unbound.space.depths.DepthsEnd;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/**
 * The blocks and items of the Depths of the End.
 */
public final class ModDepthsEnd {
    // ===== rose cathedral =====

    public static final Supplier<Block> ROSE_CRYSTAL = ModBlocks.register(
        "rose_crystal",
        SingingCrystalBlock::new,
        glass(MapColor.COLOR_ORANGE, 1.8f)
            .lightLevel(s -> 10)
            .emissiveRendering(s -> true));

    /**
     * Uses the one-argument SingingCrystalBlock constructor like ROSE_CRYSTAL. Its properties are
     * built inline instead of through glass, so it keeps normal occlusion while staying lit and
     * spawn-proof.
     */
    public static final Supplier<Block> ROSE_CORE = ModBlocks.register(
        "rose_core",
        SingingCrystalBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW)
            .strength(2.2f, 6.0f)
            .sound(SoundType.AMETHYST)
            .requiresCorrectToolForDrops()
            .lightLevel(s -> 15)
            .emissiveRendering(s -> true)
            .isValidSpawn((s, g, p, e) -> false));
    /**
     * Passes true as the second constructor argument, unlike ROSE_CRYSTAL and ROSE_CORE.
     * noLootTable means breaking it drops nothing, even with the required tool.
     */
    public static final Supplier<Block> ROSE_HEART = ModBlocks.register(
        "rose_heart",
        p -> new SingingCrystalBlock(p, true),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD)
            .strength(3.0f, 6.0f)
            .sound(SoundType.AMETHYST_CLUSTER)
            .requiresCorrectToolForDrops()
            .lightLevel(s -> 15)
            .emissiveRendering(s -> true)
            .noLootTable()
            .isValidSpawn((s, g, p, e) -> false));

    // ===== geode =====

    public static final Supplier<Block> GEODE_RIND = ModBlocks.register(
        "geode_rind",
        Block::new,
        stone(MapColor.TERRACOTTA_RED, SoundType.CALCITE, 2.5f));

    // ===== glacier =====

    public static final Supplier<Block> RIME_CRUST = ModBlocks.register(
        "rime_crust",
        Block::new,
        stone(MapColor.SNOW, SoundType.CALCITE, 2.0f)
            .lightLevel(s -> 5));
    /**
     * Pairs TranslucentBlock with the glass properties, so it has the same see-through,
     * non-suffocating behaviour as ROSE_CRYSTAL, with dimmer light.
     */
    public static final Supplier<Block> DEAD_CRYSTAL = ModBlocks.register(
        "dead_crystal",
        TranslucentBlock::new,
        glass(MapColor.COLOR_LIGHT_BLUE, 1.5f)
            .lightLevel(s -> 6)
            .emissiveRendering(s -> true));

    // ===== shadow fissures =====

    public static final Supplier<Block> SHADOW_GROWTH = ModBlocks.register(
        "shadow_growth",
        Block::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK)
            .strength(2.5f, 6.0f)
            .sound(SoundType.SCULK)
            .requiresCorrectToolForDrops()
            .isValidSpawn((s, g, p, e) -> false));

    // ===== ember cathedral =====

    public static final Supplier<Block> HEARTH_STONE = ModBlocks.register(
        "hearth_stone",
        Block::new,
        stone(MapColor.TERRACOTTA_BROWN, SoundType.DEEPSLATE, 2.5f));
    /**
     * strength with one argument sets hardness and blast resistance both to 0.6, and with no tool
     * rule it drops by hand.
     */
    public static final Supplier<Block> HEARTH_SOIL = ModBlocks.register(
        "hearth_soil",
        Block::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_GRAY)
            .strength(0.6f)
            .sound(SoundType.ROOTED_DIRT));
    /**
     * Soft like HEARTH_SOIL, but gives a faint light of 3 from every state.
     */
    public static final Supplier<Block> FIREMOSS = ModBlocks.register(
        "firemoss",
        Block::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .strength(0.7f)
            .sound(SoundType.NYLIUM)
            .lightLevel(s -> 3));
    /**
     * RotatedPillarBlock takes its axis from how it is placed, as logs do, so the stem can lie
     * along any axis.
     */
    public static final Supplier<Block> FIREMOSS_STEM = ModBlocks.register(
        "firemoss_stem",
        RotatedPillarBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_BLACK)
            .strength(2.0f)
            .sound(SoundType.STEM));
    /**
     * The isValidSpawn predicate always returns false, so no mob spawns on it.
     */
    public static final Supplier<Block> FIREMOSS_CAP = ModBlocks.register(
        "firemoss_cap",
        Block::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE)
            .strength(0.6f)
            .sound(SoundType.WART_BLOCK)
            .lightLevel(s -> 9)
            .isValidSpawn((s, g, p, e) -> false));
    /**
     * Gets hardness 3.0, resistance 9.0 and the tool rule from stone, then adds light 7 on top of
     * them.
     */
    public static final Supplier<Block> SUNCOAL_ORE = ModBlocks.register(
        "suncoal_ore",
        Block::new,
        stone(MapColor.COLOR_BLACK, SoundType.DEEPSLATE, 3.0f)
            .lightLevel(s -> 7));
    /**
     * Uses stone with a basalt sound and the strongest glow of the ember blocks, light 11.
     */
    public static final Supplier<Block> EMBER_NEST = ModBlocks.register(
        "ember_nest",
        Block::new,
        stone(MapColor.COLOR_ORANGE, SoundType.BASALT, 2.0f)
            .lightLevel(s -> 11));

    /** Unbreakable, immovable plaque; see PlaqueBlock. */
    public static final Supplier<Block> THRESHOLD_PLAQUE = ModBlocks.register(
        "threshold_plaque",
        p -> new PlaqueBlock("crucible", 4, 0xFFB040, p,
            "anomaly/heartbeat/visited",
            "anomaly/heartbeat/threshold"),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD)
            .strength(-1.0f, 3600000.0f)
            .sound(SoundType.NETHERITE_BLOCK)
            .lightLevel(s -> 10)
            .noLootTable()
            .pushReaction(PushReaction.IMMOVEABLE)
            .isValidSpawn((s, g, p, e) -> false));

    // ===== items =====

    public static final Supplier<Item> SUNCOAL = ModItems.ITEMS.register(
        "suncoal",
        key -> new DescribedItem(new Item.Properties()
            .setId(key)
            .cookingFuel(ContextIntProviders.COOKING_TIME_LAVA_BUCKET)));
    /**
     * Sets no stack size, so the Item.Properties default applies.
     */
    public static final Supplier<Item> GREAT_FIRE_ROSE = ModItems.ITEMS.register(
        "great_fire_rose",
        key -> new DescribedItem(new Item.Properties()
            .setId(key)
            .rarity(Rarity.UNCOMMON)));
    /**
     * Capped at 16 per stack. The three floats go to AnomalyFuelItem as given, and only the middle
     * one is non-zero.
     */
    public static final Supplier<Item> SHADOW_CLOT = ModItems.ITEMS.register(
        "shadow_clot",
        key -> new AnomalyFuelItem(new Item.Properties()
            .setId(key)
            .stacksTo(16)
            .rarity(Rarity.UNCOMMON), 0.0f, 3000.0f, 0.0f));
    /**
     * Only the id is set, so stack size and rarity keep their defaults.
     */
    public static final Supplier<Item> SEISMOGRAM = ModItems.ITEMS.register(
        "seismogram",
        key -> new DescribedItem(new Item.Properties()
            .setId(key)));

    static { ModTab.WORLDS.add(0, SUNCOAL); ModTab.WORLDS.add(0, GREAT_FIRE_ROSE);
             // Each insert at index 0 goes ahead of the earlier ones, so SEISMOGRAM is placed
             // first of these four.
             ModTab.WORLDS.add(0, SHADOW_CLOT); ModTab.WORLDS.add(0, SEISMOGRAM);
             // Runs last in class initialisation, after every block and item field above has been
             // assigned.
             DepthsEnd.init(); }

    /**
     * A private constructor keeps the class from being instantiated, since it only holds static
     * registrations.
     */
    private ModDepthsEnd() {}

    /** Calling this loads the class, which runs the registrations above. */
    static void registerBlocks() {}

    /**
     * fromZero sets hardness, and blast resistance is fixed at 9.0 for every stone block. For
     * example, GEODE_RIND gets 2.5 and 9.0.
     */
    private static BlockBehaviour.Properties stone(MapColor color, SoundType sound, float fromZero) {
        // Each call builds a new Properties, so settings chained on by one caller, such as
        // lightLevel, never reach another block.
        return BlockBehaviour.Properties.of()
            .mapColor(color)
            .strength(fromZero, 9.0f)
            .sound(sound)
            .requiresCorrectToolForDrops();
    }

    /**
     * strength with one value makes hardness and resistance equal, for example 1.8 and 1.8 for
     * ROSE_CRYSTAL.
     */
    private static BlockBehaviour.Properties glass(MapColor color, float fromZero) {
        // noOcclusion together with the false predicates lets light and sight pass, stops
        // suffocation, redstone conduction and mob spawns, while still requiring the correct tool
        // for drops.
        return BlockBehaviour.Properties.of()
            .mapColor(color)
            .strength(fromZero)
            .sound(SoundType.AMETHYST)
            .noOcclusion()
            .requiresCorrectToolForDrops()
            .isValidSpawn((s, g, p, e) -> false)
            .isRedstoneConductor((s, g, p) -> false)
            .isSuffocating((s, g, p) -> false)
            .isViewBlocking((s, g, p, shape) -> false);
    }
}
