/*
 * Registers the Io and Titan terrain blocks and two gear items with deferred registries. The block
 * fields are filled when the class initializes, through block(), which gives ModBlocks.BLOCKS a
 * factory so each block is built later with its registry key applied. registerBlocks passes each
 * block supplier to ModItems.registerBlockItem under the WORLDS tab. registerItems registers the
 * gear and inserts it at the head of PARTS.
 */
package me.welbevik.unbound.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.block.small.FumaroleBlock;
import me.welbevik.unbound.item.PlateItem;
import me.welbevik.unbound.item.TitanWingsItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Io and Titan content: terrain blocks and gear items.
 */
public final class ModIoTitan {

    // ---------- Io terrain (basalt + dyed sulfur soils; frost + crust) ----------
    public static final Supplier<Block> IO_BASALT = rock("io_basalt", MapColor.COLOR_BLACK, SoundType.BASALT);
    /**
     * Soils from soil() all share strength 0.6 and the sand sound, and differ only in map color.
     */
    public static final Supplier<Block> IO_SULFUR = soil("io_sulfur", MapColor.COLOR_YELLOW);
    public static final Supplier<Block> IO_RED_SULFUR = soil("io_red_sulfur", MapColor.TERRACOTTA_ORANGE);
    public static final Supplier<Block> SO2_FROST = block("so2_frost", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.4F)
                    .sound(SoundType.SNOW));
    /**
     * Uses the same hardness and resistance as rock(), plus a light level of 6 that ignores the
     * block state.
     */
    public static final Supplier<Block> LAVA_CRUST = block("lava_crust", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F)
                    .sound(SoundType.BASALT).requiresCorrectToolForDrops()
                    .lightLevel(s -> 6));
    /**
     * Built by the FumaroleBlock constructor instead of plain Block, and glows at level 7.
     */
    public static final Supplier<Block> FUMAROLE = block("fumarole", FumaroleBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.8F, 3.0F)
                    .sound(SoundType.BASALT).lightLevel(s -> 7));

    // ---------- Titan terrain (ice + tholin + shoreline) ----------
    public static final Supplier<Block> TITAN_ICE = rock("titan_ice", MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.CALCITE);
    public static final Supplier<Block> THOLIN_SAND = soil("tholin_sand", MapColor.TERRACOTTA_BROWN);
    public static final Supplier<Block> ICE_COBBLES = block("ice_cobbles", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_GRAY).strength(0.7F)
                    .sound(SoundType.GRAVEL));
    public static final Supplier<Block> SHORE_EVAPORITE = block("shore_evaporite", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.8F, 2.0F)
                    .sound(SoundType.CALCITE));

    // ---------- gear ----------
    public static Supplier<Item> POLYMER_SHEET;
    /**
     * Not final because registerItems assigns these, so both are null until it runs.
     */
    public static Supplier<Item> TITAN_WINGS;

    private ModIoTitan() {}

    private static Supplier<Block> soil(String id, MapColor color) {
        return block(id, Block::new,
                BlockBehaviour.Properties.of().mapColor(color).strength(0.6F).sound(SoundType.SAND));
    }

    /**
     * Gives hardness 1.5 and blast resistance 6.0, and drops only when mined with the correct
     * tool.
     */
    private static Supplier<Block> rock(String id, MapColor color, SoundType sound) {
        return block(id, Block::new,
                BlockBehaviour.Properties.of().mapColor(color).strength(1.5F, 6.0F)
                        .sound(sound).requiresCorrectToolForDrops());
    }

    /**
     * Each caller passes a fresh Properties object, so setting the id on it affects only that
     * block.
     */
    private static Supplier<Block> block(String id, Function<BlockBehaviour.Properties, ? extends Block> ctor,
                                         BlockBehaviour.Properties props) {
        // The constructor runs only when the registry invokes the factory, and the key is applied
        // to the properties first.
        return ModBlocks.BLOCKS.register(id, key -> ctor.apply(props.setId(key)));
    }

    static void registerBlocks() {
        // These ids repeat the ones given to the matching field initializers, paired with the same
        // suppliers.
        ModItems.registerBlockItem("io_basalt", IO_BASALT, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("io_sulfur", IO_SULFUR, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("io_red_sulfur", IO_RED_SULFUR, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("so2_frost", SO2_FROST, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("lava_crust", LAVA_CRUST, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("fumarole", FUMAROLE, ModTab.WORLDS, 0);

        ModItems.registerBlockItem("titan_ice", TITAN_ICE, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("tholin_sand", THOLIN_SAND, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("ice_cobbles", ICE_COBBLES, ModTab.WORLDS, 0);
        ModItems.registerBlockItem("shore_evaporite", SHORE_EVAPORITE, ModTab.WORLDS, 0);
    }

    static void registerItems() {
        // Like the blocks, each item is created only when the registry invokes the factory, which
        // receives its key.
        POLYMER_SHEET = ModItems.ITEMS.register("polymer_sheet",
                key -> new PlateItem(new Item.Properties().setId(key), 0.34F));
        TITAN_WINGS = ModItems.ITEMS.register("titan_wings",
                key -> new TitanWingsItem(TitanWingsItem
                        .wings(new Item.Properties().setId(key))));

        // Both calls insert at index 0, so TITAN_WINGS comes first, then POLYMER_SHEET, ahead of
        // any earlier PARTS entries.
        ModTab.PARTS.add(0, POLYMER_SHEET);
        ModTab.PARTS.add(0, TITAN_WINGS);
    }
}
