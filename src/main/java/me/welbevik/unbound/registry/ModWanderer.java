/*
 * Registers the wanderer world's terrain, glow and orphan blocks, each with a block item in the
 * worlds tab, plus the orphan record item. The public suppliers stay null until `registerBlocks`
 * and `registerItems` assign them, so any `get()` before those calls fails. Every block goes
 * through `block`, which registers the block and then its item under the same name.
 * `registerItems` also gives the worlds tab a custom entry that expands the record into several
 * stacks.
 */
package me.welbevik.unbound.registry;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import me.welbevik.unbound.block.wanderer.OrphanCacheBlock;
import me.welbevik.unbound.block.wanderer.RelictVeinBlock;
import me.welbevik.unbound.block.wanderer.WandererGlowBlock;
import me.welbevik.unbound.item.OrphanRecordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The wanderer world's blocks and the orphan record, registered with their items in the worlds tab.
 */
public final class ModWanderer {
    /**
     * Not final because `registerBlocks` assigns it, rather than the class initializer.
     */
    public static Supplier<Block> ICE;
    public static Supplier<Block> FROST;
    public static Supplier<Block> BASALT;
    public static Supplier<Block> CRYSTAL;
    public static Supplier<Block> RELICT_VEIN;
    public static Supplier<Block> VENT;

    public static Supplier<Block> GLIMMER;
    public static Supplier<Block> EMBER;
    public static Supplier<Block> GLINT;
    public static Supplier<Block> THAW;

    public static Supplier<Block> STONE;
    public static Supplier<Block> CARVING;
    public static Supplier<Block> LAMP;

    /** Unbreakable and immovable, without loot table. */
    public static Supplier<Block> CACHE;

    public static Supplier<Item> RECORD;

    private ModWanderer() {
    }

    /** Registers a block with its block item in the given tab. */
    private static Supplier<Block> block(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties, ModTab tab) {
        // The factory receives the properties with the registry key set as their id. The same
        // `Properties` object passed in is the one modified by `setId`.
        Supplier<Block> block = ModBlocks.BLOCKS.register(name, key -> factory.apply(properties.setId(key)));
        // The block item is registered under the block's own name, so each block and its item
        // share an id.
        ModItems.registerBlockItem(name, block, tab, 0);
        return block;
    }

    static void registerBlocks() {
        // Two-argument `strength` sets hardness and then blast resistance, here 0.9 and 2.0.
        ICE = block("wanderer_ice", Block::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLUE).strength(0.9F, 2.0F).sound(SoundType.GLASS), ModTab.WORLDS);
        // One-argument `strength` uses the value for both hardness and blast resistance, so this
        // is 0.5 for each.
        FROST = block("hydrogen_frost", Block::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.5F).sound(SoundType.POWDER_SNOW), ModTab.WORLDS);
        // With `requiresCorrectToolForDrops`, breaking the block without a suitable tool yields no
        // drop.
        BASALT = block("wanderer_basalt", Block::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK).strength(1.6F, 5.0F).sound(SoundType.BASALT)
                .requiresCorrectToolForDrops(), ModTab.WORLDS);
        // The light function ignores the state, so every state of the block emits level 8.
        CRYSTAL = block("wanderer_crystal", Block::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE).strength(1.4F, 4.0F).sound(SoundType.AMETHYST)
                .requiresCorrectToolForDrops().lightLevel(state -> 8), ModTab.WORLDS);
        // Built by `RelictVeinBlock` instead of plain `Block`, otherwise it follows the same
        // pattern as the terrain blocks.
        RELICT_VEIN = block("relict_ice_vein", RelictVeinBlock::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN).strength(2.0F, 4.0F).sound(SoundType.GLASS)
                .requiresCorrectToolForDrops().lightLevel(state -> 7), ModTab.WORLDS);
        VENT = block("wanderer_vent", Block::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE).strength(1.6F, 5.0F).sound(SoundType.BASALT)
                .requiresCorrectToolForDrops().lightLevel(state -> 9), ModTab.WORLDS);
        // The lambda turns the two-argument `WandererGlowBlock` constructor into the one-argument
        // factory that `block` expects, fixing the `GLIMMER` variant.
        GLIMMER = block("glimmer_ice", properties -> new WandererGlowBlock(WandererGlowBlock.Glow.GLIMMER,
                properties), BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(0.9F, 2.0F)
                .sound(SoundType.GLASS).lightLevel(state -> 6), ModTab.WORLDS);
        EMBER = block("ember_basalt", properties -> new WandererGlowBlock(WandererGlowBlock.Glow.EMBER,
                properties), BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.6F, 5.0F)
                .sound(SoundType.BASALT).requiresCorrectToolForDrops().lightLevel(state -> 6), ModTab.WORLDS);
        GLINT = block("glint_frost", properties -> new WandererGlowBlock(WandererGlowBlock.Glow.GLINT,
                properties), BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.5F)
                .sound(SoundType.POWDER_SNOW).lightLevel(state -> 3), ModTab.WORLDS);
        THAW = block("thaw_ice", properties -> new WandererGlowBlock(WandererGlowBlock.Glow.THAW,
                properties), BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(0.9F, 2.0F)
                .sound(SoundType.GLASS).lightLevel(state -> 7), ModTab.WORLDS);
        // The orphan stone and carving share strength and sound, and differ only in the carving's
        // light level of 4.
        STONE = block("orphan_stone", Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .strength(2.5F, 8.0F).sound(SoundType.DEEPSLATE_BRICKS).requiresCorrectToolForDrops(),
                ModTab.WORLDS);
        CARVING = block("orphan_carving", Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .strength(2.5F, 8.0F).sound(SoundType.DEEPSLATE_BRICKS).requiresCorrectToolForDrops()
                .lightLevel(state -> 4), ModTab.WORLDS);
        // Level 13 makes the lamp the brightest block in this class.
        LAMP = block("orphan_lamp", Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(1.5F, 6.0F).sound(SoundType.GLASS).lightLevel(state -> 13), ModTab.WORLDS);
        // A hardness of -1 is what keeps survival players from breaking it. The resistance of
        // 3,600,000 stops explosions from destroying it.
        CACHE = block("orphan_cache", OrphanCacheBlock::new, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY).strength(-1.0F, 3_600_000.0F).sound(SoundType.DEEPSLATE_BRICKS)
                .pushReaction(PushReaction.IMMOVEABLE).noLootTable().lightLevel(state -> 7), ModTab.WORLDS);
    }

    static void registerItems() {
        // Records stack to 1 and show rare rarity. The tab entry below receives the registered
        // item and builds each stack with `OrphanRecordItem.of`.
        RECORD = ModItems.ITEMS.register("orphan_record", key -> new OrphanRecordItem(
                new Item.Properties().setId(key).stacksTo(1).rarity(Rarity.RARE)));
        // The creative tab lists one record per track, 1 to 5.
        ModTab.WORLDS.add(0, RECORD, record -> IntStream.rangeClosed(1, 5)
                .mapToObj(track -> OrphanRecordItem.of(record, track)).toList());
    }
}
