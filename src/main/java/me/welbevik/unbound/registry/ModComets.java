/*
 * Registers the comet and wreck blocks and the comet core item. Every block field registers itself
 * through ModBlocks.BLOCKS when the class is first initialized, and each factory hands the
 * registry key it receives to setId. Because registerBlocks and registerItems are static methods
 * of this class, calling either one first runs those field initializers, so the block suppliers
 * exist before their items are registered. Seven blocks share their settings through hull, and
 * COMET_CORE stays null until registerItems runs.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.DeadConsoleBlock;
import me.welbevik.unbound.block.SalvageCoreBlock;
import me.welbevik.unbound.block.WreckFxBlock;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** Comet and wreck blocks, plus the comet core item. */
public final class ModComets {

    /**
     * Holds only static registrations; the private constructor keeps instances from being made
     * outside the class.
     */
    private ModComets() {
    }

    /* ---------------------------------------------------------------- blocks */

    public static final Supplier<Block> COMET_CRUST = ModBlocks.BLOCKS.register("comet_crust",
            key -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(0.9F, 2.0F).sound(SoundType.TUFF).setId(key)));

    /**
     * Gives off light 9 in every state, and noLootTable means breaking it drops nothing;
     * registerBlocks gives it no block item.
     */
    public static final Supplier<Block> COMET_VENT = ModBlocks.BLOCKS.register("comet_vent",
            key -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                    .strength(1.2F, 2.0F).sound(SoundType.GLASS)
                    .lightLevel(state -> 9).noLootTable().setId(key)));

    /**
     * Light 14 plus emissiveRendering, so it draws fully lit even in dark surroundings; like the
     * vent it drops nothing and gets no block item in registerBlocks.
     */
    public static final Supplier<Block> COMET_HEART = ModBlocks.BLOCKS.register("comet_heart",
            key -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND)
                    .strength(2.5F, 6.0F).sound(SoundType.AMETHYST)
                    .lightLevel(state -> 14).noLootTable()
                    .emissiveRendering(state -> true).setId(key)));

    /**
     * Uses the same settings as hull(MapColor.QUARTZ), written out inline: hardness 2.5, blast
     * resistance 6.0, and it drops only when mined with the correct tool.
     */
    public static final Supplier<Block> STARSHIP_PLATING = ModBlocks.BLOCKS.register("starship_plating",
            key -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(2.5F, 6.0F).sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops().setId(key)));

    /**
     * DeadConsoleBlock supplies the block's own behaviour; the properties add a fixed light of 4
     * in every state and the correct-tool requirement.
     */
    public static final Supplier<Block> DEAD_CONSOLE = ModBlocks.BLOCKS.register("dead_console",
            key -> new DeadConsoleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0F, 6.0F).sound(SoundType.NETHERITE_BLOCK)
                    .lightLevel(state -> 4).requiresCorrectToolForDrops().setId(key)));

    /* ----------------------------------------------------- ship vocabulary */

    /** Shared properties of the hull plating blocks. */
    private static BlockBehaviour.Properties hull(MapColor mapColor) {
        // Each call starts from a new Properties.of(), so a caller can chain further settings such
        // as light or a different sound without touching other blocks; hardness 2.5 and resistance
        // 6.0 match STARSHIP_PLATING.
        return BlockBehaviour.Properties.of().mapColor(mapColor)
                .strength(2.5F, 6.0F).sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops();
    }

    /**
     * The hull blocks differ only by map colour; DARK_PLATING and CHARRED_PLATING both use
     * COLOR_BLACK, so they look the same on maps.
     */
    public static final Supplier<Block> HAULER_PLATING = ModBlocks.BLOCKS.register("hauler_plating",
            key -> new Block(hull(MapColor.COLOR_YELLOW).setId(key)));

    public static final Supplier<Block> DARK_PLATING = ModBlocks.BLOCKS.register("dark_plating",
            key -> new Block(hull(MapColor.COLOR_BLACK).setId(key)));

    public static final Supplier<Block> TRIM_PLATING = ModBlocks.BLOCKS.register("trim_plating",
            key -> new Block(hull(MapColor.COLOR_ORANGE).setId(key)));

    public static final Supplier<Block> CHARRED_PLATING = ModBlocks.BLOCKS.register("charred_plating",
            key -> new Block(hull(MapColor.COLOR_BLACK).setId(key)));

    /**
     * Calling sound after hull replaces NETHERITE_BLOCK with COPPER, because the later builder
     * call overwrites the earlier one.
     */
    public static final Supplier<Block> HULL_RIB = ModBlocks.BLOCKS.register("hull_rib",
            key -> new Block(hull(MapColor.METAL).sound(SoundType.COPPER).setId(key)));

    /* --- the little things: lights, conduits and fuel --- */

    public static final Supplier<Block> EMERGENCY_LIGHT = ModBlocks.BLOCKS.register("emergency_light",
            key -> new WreckFxBlock(WreckFxBlock.Effect.LIGHT,
                    hull(MapColor.COLOR_RED).lightLevel(state -> 9).setId(key)));

    /**
     * Conduit variant of WreckFxBlock on the hull settings, lit at 4 where the emergency light
     * uses 9.
     */
    public static final Supplier<Block> TORN_CONDUIT = ModBlocks.BLOCKS.register("torn_conduit",
            key -> new WreckFxBlock(WreckFxBlock.Effect.CONDUIT,
                    hull(MapColor.COLOR_GRAY).lightLevel(state -> 4).setId(key)));

    /** Slippery, faintly glowing ice. */
    public static final Supplier<Block> FROZEN_FUEL = ModBlocks.BLOCKS.register("frozen_fuel",
            key -> new WreckFxBlock(WreckFxBlock.Effect.FUEL,
                    BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                            .strength(0.8F, 1.0F).sound(SoundType.GLASS)
                            .friction(0.95F).lightLevel(state -> 3).setId(key)));

    /** Unbreakable in survival; its light level comes from the block itself. */
    public static final Supplier<Block> SALVAGE_CORE = ModBlocks.BLOCKS.register("salvage_core",
            key -> new SalvageCoreBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND)
                            .strength(-1.0F, 3600000.0F).sound(SoundType.NETHERITE_BLOCK)
                            .lightLevel(SalvageCoreBlock::light)
                            .noLootTable().setId(key)));

    /* ---------------------------------------------------------------- items */

    public static Supplier<Item> COMET_CORE;

    /**
     * Gives eleven of the blocks an item in the WORLDS tab. COMET_VENT, COMET_HEART and
     * SALVAGE_CORE are not included, so this method gives them no item form. Each name string
     * repeats the id its block was registered under.
     */
    static void registerBlocks() {
        // Reading COMET_CRUST here already returns a registered supplier, since the class's static
        // initializers finish before this static method body runs.
        ModItems.registerBlockItem("comet_crust", COMET_CRUST, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("starship_plating", STARSHIP_PLATING, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("dead_console", DEAD_CONSOLE, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("hauler_plating", HAULER_PLATING, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("dark_plating", DARK_PLATING, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("trim_plating", TRIM_PLATING, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("charred_plating", CHARRED_PLATING, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("hull_rib", HULL_RIB, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("emergency_light", EMERGENCY_LIGHT, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("torn_conduit", TORN_CONDUIT, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("frozen_fuel", FROZEN_FUEL, ModTab.WORLDS, 0);
    }

    /**
     * Registers COMET_CORE as a LoreItem that stacks to 16 with EPIC rarity, and passes it the key
     * item.unbound.comet_core.lore.
     */
    static void registerItems() {
        COMET_CORE = ModItems.ITEMS.register("comet_core",
                key -> new LoreItem(new Item.Properties()
                        .setId(key).stacksTo(16).rarity(Rarity.EPIC),
                        "item.unbound.comet_core.lore"));
        // Has to follow the assignment above: add receives the field's current value, which is
        // null before the register call returns.
        ModTab.FLIGHT.add(6, COMET_CORE);
    }
}
