/*
 * Registers the Deep Lands blocks and items with ModBlocks and ModItems, each held as a Supplier.
 * Most blocks take shared rock properties from ModDeep.rock, then add their own sound. Behaviour
 * blocks pass a Kind to DeepLandBlock or CoreQuarryBlock. Fields are assigned in the order they
 * are written, and the static block comes after the four item fields so it adds them to
 * ModTab.WORLDS only once they exist. Nothing is registered until the class is loaded, which is
 * what the empty registerBlocks call causes.
 */
package me.welbevik.unbound.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.far.deep.BuriedCoreItem;
import me.welbevik.unbound.space.far.deep.CoreQuarryBlock;
import me.welbevik.unbound.space.far.deep.DeepLandBlock;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The blocks and items of the Deep Lands.
 */
public final class ModDeepLands {
    // ---- the planet, ingredients ----

    public static final Supplier<Block> BURIED_ROCK = ModBlocks.register(
        "buried_rock", Block::new, ModDeep.rock(MapColor.COLOR_PURPLE, 3.5f, 0).sound(SoundType.DEEPSLATE));

    /**
     * Same strength arguments and sound as BURIED_ROCK; only the map colour differs, so the two
     * play the same in survival.
     */
    public static final Supplier<Block> BURIED_STRATA = ModBlocks.register(
        "buried_strata", Block::new, ModDeep.rock(MapColor.TERRACOTTA_PURPLE, 3.5f, 0)
            .sound(SoundType.DEEPSLATE));

    /**
     * Leaves the sound from ModDeep.rock unchanged, unlike the rock blocks around it.
     */
    public static final Supplier<Block> FOSSIL_SEABED = ModBlocks.register(
        "fossil_seabed", Block::new, ModDeep.rock(MapColor.TERRACOTTA_MAGENTA, 3.0f, 0));

    public static final Supplier<Block> BURIED_MASONRY = ModBlocks.register(
        "buried_masonry", Block::new, ModDeep.rock(MapColor.COLOR_MAGENTA, 4.0f, 0)
            .sound(SoundType.DEEPSLATE_BRICKS));

    /** Slow, springy and glowing underfoot. */
    public static final Supplier<Block> SEMI_MELT = ModBlocks.register(
        "semi_melt",
        p -> new DeepLandBlock(DeepLandBlock.Kind.MELT, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE)
            .strength(1.2f, 2.0f)
            .sound(SoundType.MUD)
            .speedFactor(0.3f)
            .jumpFactor(0.6f)
            .lightLevel(s -> 11)
            .emissiveRendering(s -> true));

    /**
     * Shares DeepLandBlock.Kind.BASALT with IRON_CRUST, so whatever DeepLandBlock does per Kind is
     * the same for both, while strength and sound come from their own properties.
     */
    public static final Supplier<Block> PLUME_BASALT = ModBlocks.register(
        "plume_basalt", p -> new DeepLandBlock(DeepLandBlock.Kind.BASALT, p),
        ModDeep.rock(MapColor.COLOR_BLACK, 4.0f, 6).sound(SoundType.BASALT));

    /**
     * Unlike HOLLOW_ASH, it needs the correct tool to drop anything. The light lambda ignores the
     * state, so every state gives light 12.
     */
    public static final Supplier<Block> CORE_SEAM = ModBlocks.register(
        "core_seam", p -> new DeepLandBlock(DeepLandBlock.Kind.SEAM, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD)
            .strength(3.0f, 6.0f)
            .sound(SoundType.AMETHYST)
            .requiresCorrectToolForDrops()
            .lightLevel(s -> 12));

    /**
     * Has no requiresCorrectToolForDrops, so it drops when broken by hand; its low strength makes
     * it the softest block here.
     */
    public static final Supplier<Block> HOLLOW_ASH = ModBlocks.register(
        "hollow_ash", p -> new DeepLandBlock(DeepLandBlock.Kind.ASH, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_GRAY)
            .strength(0.8f, 1.0f)
            .sound(SoundType.SAND));

    /**
     * Reuses the BASALT kind with higher strength arguments than PLUME_BASALT (5.0f against 4.0f)
     * and a metal sound.
     */
    public static final Supplier<Block> IRON_CRUST = ModBlocks.register(
        "iron_crust", p -> new DeepLandBlock(DeepLandBlock.Kind.BASALT, p),
        ModDeep.rock(MapColor.COLOR_GRAY, 5.0f, 5).sound(SoundType.NETHERITE_BLOCK));

    /**
     * Built inline rather than through ModDeep.rock, so its hardness, tool rule and faint light 4
     * are set here alone.
     */
    public static final Supplier<Block> IRON_SNOW_BLOCK = ModBlocks.register(
        "iron_snow_block",
        p -> new DeepLandBlock(DeepLandBlock.Kind.SNOW, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(1.0f, 2.0f)
            .sound(SoundType.POWDER_SNOW)
            .requiresCorrectToolForDrops()
            .lightLevel(s -> 4));

    /**
     * 9.0f is the largest strength argument given to ModDeep.rock in this class, so this is the
     * slowest breakable block here.
     */
    public static final Supplier<Block> CORE_IRON_CRYSTAL = ModBlocks.register(
        "core_iron_crystal",
        p -> new CoreQuarryBlock(CoreQuarryBlock.Kind.CRYSTAL, p),
        ModDeep.rock(MapColor.METAL, 9.0f, 0).sound(SoundType.NETHERITE_BLOCK));

    // ---- extraction site interiors ----

    public static final Supplier<Block> CORE_FACET = ModBlocks.register(
        "core_facet", p -> new CoreQuarryBlock(CoreQuarryBlock.Kind.FACET, p),
        ModDeep.rock(MapColor.QUARTZ, 5.0f, 7).sound(SoundType.AMETHYST));

    /**
     * A plain Block with no Kind, so it has only what its properties give it.
     */
    public static final Supplier<Block> QUARRY_CUT = ModBlocks.register(
        "quarry_cut", Block::new, ModDeep.rock(MapColor.COLOR_LIGHT_BLUE, 5.0f, 0)
            .sound(SoundType.NETHERITE_BLOCK));

    /**
     * A plain Block with no Kind and a metal sound.
     */
    public static final Supplier<Block> INGOT_STACK = ModBlocks.register(
        "ingot_stack", Block::new, ModDeep.rock(MapColor.METAL, 5.0f, 0).sound(SoundType.METAL));

    // ---- the inner core interior ----

    /** Unbreakable. */
    public static final Supplier<Block> INNER_CORE_CRYSTAL = ModBlocks.register(
        "inner_core_crystal",
        p -> new CoreQuarryBlock(CoreQuarryBlock.Kind.INNER, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.WARPED_NYLIUM)
            .strength(-1.0f, 3600000.0f)
            .sound(SoundType.AMETHYST)
            .lightLevel(s -> 9));

    /** Unbreakable. */
    public static final Supplier<Block> CRUCIBLE_SEAL = ModBlocks.register(
        "crucible_seal",
        p -> new CoreQuarryBlock(CoreQuarryBlock.Kind.SEAL, p),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.GOLD)
            .strength(-1.0f, 3600000.0f)
            .sound(SoundType.NETHERITE_BLOCK)
            .lightLevel(s -> 15)
            .emissiveRendering(s -> true));

    // ---- items ----

    public static final Supplier<Item> BURIED_CORE = item("buried_core", BuriedCoreItem::new, 16, Rarity.EPIC);
    /**
     * Stacks to 64, while BURIED_CORE and CHARGED_COIL stop at 16.
     */
    public static final Supplier<Item> IRON_SNOW = item("iron_snow", DescribedItem::new, 64, Rarity.UNCOMMON);
    /**
     * Shares BURIED_CORE's stack limit of 16 but uses DescribedItem and RARE rarity.
     */
    public static final Supplier<Item> CHARGED_COIL = item("charged_coil", DescribedItem::new, 16, Rarity.RARE);
    /**
     * Stacks to 64 like IRON_SNOW, but with RARE rarity.
     */
    public static final Supplier<Item> CORE_IRON = item("core_iron", DescribedItem::new, 64, Rarity.RARE);

    static { ModTab.WORLDS.add(0, BURIED_CORE); ModTab.WORLDS.add(0, IRON_SNOW);
             // Each add uses index 0, so with list insert semantics each later call goes ahead of
             // the earlier ones and CORE_IRON ends up first.
             ModTab.WORLDS.add(0, CHARGED_COIL); ModTab.WORLDS.add(0, CORE_IRON); }

    /**
     * A private constructor keeps the class from being instantiated, so it only holds static
     * registrations.
     */
    private ModDeepLands() {}

    /** Calling this loads the class, which runs the registrations above. */
    static void registerBlocks() {}

    /**
     * Gathers the shared item setup, so each item is one line giving only its id, constructor,
     * stack size and rarity.
     */
    private static Supplier<Item> item(String id, Function<Item.Properties, Item> make,
                                       int stack, Rarity rarity) {
        // The registry key from register is set on the properties before make runs, so the item is
        // built with its id already in place. Building happens inside the lambda, when
        // ModItems.ITEMS calls it, not at field assignment.
        return ModItems.ITEMS.register(id, key -> make.apply(new Item.Properties()
            .setId(key).stacksTo(stack).rarity(rarity)));
    }
}
