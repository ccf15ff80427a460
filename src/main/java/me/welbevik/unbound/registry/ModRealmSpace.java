/*
 * Registers the expedition world's terrain, crystal, magma and cache blocks, plus the fire rose
 * item, through static final fields, so everything registers as soon as the class initializes.
 * Java runs the field initializers top to bottom and then the static block. That block adds the
 * fire rose to the worlds tab and only afterwards bootstraps RealmSpaces and RealmScan, so both
 * bootstraps run with every field above already assigned. registerBlocks exists only to force that
 * initialization.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.space.realm.RealmScan;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The expedition world's blocks and its one item, side by side.
 */
public final class ModRealmSpace {

    public static final Supplier<Block> DRIFT_STONE = ModBlocks.register(
            "drift_stone", Block::new,
            stone(MapColor.SAND, SoundType.STONE, 3.0F));

    public static final Supplier<Block> VOID_CRUST = ModBlocks.register(
            "void_crust", Block::new,
            stone(MapColor.COLOR_CYAN, SoundType.NYLIUM, 3.0F).lightLevel(state -> 3));

    public static final Supplier<Block> VOID_DRIP = ModBlocks.register(
            "void_drip", Block::new,
            stone(MapColor.COLOR_GREEN, SoundType.STONE, 3.0F).lightLevel(state -> 5));

    /**
     * The crystal repeats by hand the see-through predicates: no occlusion, no spawns, no redstone
     * conduction, no suffocation and no view blocking. It still emits light 7 and needs the
     * correct tool to drop.
     */
    public static final Supplier<Block> VOID_CRYSTAL = ModBlocks.register(
            "void_crystal", TranslucentBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(1.5F).sound(SoundType.AMETHYST).noOcclusion()
                    .requiresCorrectToolForDrops().lightLevel(state -> 7)
                    .isValidSpawn((s, g, p, e) -> false)
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, c) -> false));

    /**
     * Unlike the stone blocks, the thread does not require a tool to drop. Emissive rendering
     * draws it fully lit whatever the surrounding light.
     */
    public static final Supplier<Block> VOID_THREAD = ModBlocks.register(
            "void_thread", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(0.8F).sound(SoundType.WOOL)
                    .lightLevel(state -> 12).emissiveRendering(state -> true));

    /**
     * Each cache block passes a realm name and a colour value to CacheBlock. The cache helper
     * takes its light from CacheBlock.light, so the glow follows the block state instead of a
     * fixed number.
     */
    public static final Supplier<Block> DRIFT_CACHE = ModBlocks.register(
            "drift_cache", p -> new me.welbevik.unbound.block.realm.CacheBlock("interrift", 0x8CFFD8, p),
            cache(MapColor.COLOR_MAGENTA, SoundType.HONEY_BLOCK));

    public static final Supplier<Block> DEEP_BASALT = ModBlocks.register(
            "deep_basalt", Block::new,
            stone(MapColor.COLOR_BLACK, SoundType.BASALT, 2.5F));

    public static final Supplier<Block> EMBER_CRUST = ModBlocks.register(
            "ember_crust", Block::new,
            stone(MapColor.NETHER, SoundType.BASALT, 2.5F).lightLevel(state -> 6));

    public static final Supplier<Block> EMBER_DRIP = ModBlocks.register(
            "ember_drip", Block::new,
            stone(MapColor.FIRE, SoundType.BASALT, 2.5F).lightLevel(state -> 8));

    /**
     * Hardness 12 with blast resistance 1200 makes this much slower to mine and far harder to blow
     * up than the other realm stones.
     */
    public static final Supplier<Block> EMBER_OBSIDIAN = ModBlocks.register(
            "ember_obsidian", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(12.0F, 1200.0F).sound(SoundType.STONE)
                    .requiresCorrectToolForDrops().lightLevel(state -> 3));

    /**
     * Built on the vanilla magma block class, so it keeps that class's behaviour of hurting
     * entities that stand on it; mob spawning on it is turned off here.
     */
    public static final Supplier<Block> DEEP_MAGMA = ModBlocks.register(
            "deep_magma", MagmaBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.FIRE)
                    .strength(1.0F).sound(SoundType.BASALT)
                    .requiresCorrectToolForDrops().lightLevel(state -> 13)
                    .emissiveRendering(state -> true)
                    .isValidSpawn((s, g, p, e) -> false));

    public static final Supplier<Block> FIRE_ROSE_BED = ModBlocks.register(
            "fire_rose_bed", Block::new,
            stone(MapColor.COLOR_RED, SoundType.CALCITE, 2.0F).lightLevel(state -> 6));

    /**
     * The two floats go to the vanilla amethyst cluster constructor, which uses them to shape the
     * cluster's hitbox.
     */
    public static final Supplier<Block> FIRE_ROSE_CLUSTER = ModBlocks.register(
            "fire_rose_cluster",
            p -> new net.minecraft.world.level.block.AmethystClusterBlock(7.0F, 10.0F, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).forceSolidOn()
                    .noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F)
                    .requiresCorrectToolForDrops().lightLevel(state -> 10)
                    .emissiveRendering(state -> true).pushReaction(PushReaction.POPPED));

    public static final Supplier<Block> EMBER_CACHE = ModBlocks.register(
            "ember_cache", p -> new me.welbevik.unbound.block.realm.CacheBlock("depths", 0xFFB048, p),
            cache(MapColor.GOLD, SoundType.NETHERITE_BLOCK));

    public static final Supplier<Item> FIRE_ROSE = ModItems.ITEMS.register(
            "fire_rose", id -> new Item(new Item.Properties().setId(id)));

    static {
        // This tab placement sits in the static block because it needs FIRE_ROSE already assigned,
        // and the block runs only after every field initializer above.
        ModTab.WORLDS.add(0, FIRE_ROSE);
        RealmSpaces.bootstrap();
        RealmScan.bootstrap();
    }

    private ModRealmSpace() {
    }

    /**
     * The empty body is intended: invoking any static method triggers class initialization, which
     * performs all registration once per class loader.
     */
    static void registerBlocks() {
        /* Everything registers in the static initializer; calling this loads the class. */
    }

    /**
     * Only hardness, colour and sound vary between stones; blast resistance is fixed at 9, and
     * every stone needs the correct tool to drop.
     */
    private static BlockBehaviour.Properties stone(MapColor color, SoundType sound, float hardness) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(hardness, 9.0F)
                .sound(sound).requiresCorrectToolForDrops();
    }

    /**
     * Caches share hardness 2, blast resistance 6, a state-driven light level and a fixed push
     * reaction; unlike stone they drop without a particular tool.
     */
    private static BlockBehaviour.Properties cache(MapColor color, SoundType sound) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(2.0F, 6.0F)
                .sound(sound)
                .lightLevel(me.welbevik.unbound.block.realm.CacheBlock::light)
                .pushReaction(PushReaction.IMMOVEABLE);
    }
}
