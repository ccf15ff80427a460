/*
 * Declares this mod's stellar blocks and two plain items as registry suppliers. Each block is
 * built from a constructor reference and a property set, and two blocks share the haze() gas
 * properties. Loading the class registers every field in textual order. Its static block then
 * files both items at the front section of the worlds tab and calls StarPlaces.bootstrap().
 * Calling registerBlocks(), like any static method here, forces that initialization first, and the
 * method then hands on to ModStars.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.realm.CacheBlock;
import me.welbevik.unbound.block.stellar.HazeBlock;
import me.welbevik.unbound.block.stellar.SeedCradleBlock;
import me.welbevik.unbound.block.stellar.SistersCasketBlock;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModStellar {

    /**
     * Uses the Rimmed form of HazeBlock with the light-blue gas properties; ORION_VEIL below is
     * the same block class in pink.
     */
    public static final Supplier<Block> MEROPE_HAZE = ModBlocks.register("merope_haze",
            HazeBlock.Rimmed::new, haze(MapColor.COLOR_LIGHT_BLUE));

    public static final Supplier<Block> MEROPE_FROST = ModBlocks.register("merope_frost",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.2f).sound(SoundType.GLASS));

    public static final Supplier<Block> SISTER_ICE = ModBlocks.register("sister_ice",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                    .strength(1.6f, 3.0f).friction(0.96f).sound(SoundType.GLASS));

    /**
     * Emits light level 9 in every state, since the lambda ignores the state it is given.
     */
    public static final Supplier<Block> SISTER_EMBER = ModBlocks.register("sister_ember",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.0f, 9.0f).sound(SoundType.BASALT).requiresCorrectToolForDrops()
                    .lightLevel(s -> 9));

    /**
     * Light per state comes from CacheBlock.light, not from SistersCasketBlock, and IMMOVEABLE
     * keeps pistons from moving it.
     */
    public static final Supplier<Block> SISTERS_CASKET = ModBlocks.register("sisters_casket",
            SistersCasketBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.0f, 6.0f).sound(SoundType.AMETHYST)
                    .lightLevel(CacheBlock::light).pushReaction(PushReaction.IMMOVEABLE));

    public static final Supplier<Block> MEROPE_LAMP = ModBlocks.register("merope_lamp",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(0.6f).sound(SoundType.GLASS).lightLevel(s -> 15));

    public static final Supplier<Block> ORION_VEIL = ModBlocks.register("orion_veil",
            HazeBlock.Rimmed::new, haze(MapColor.COLOR_PINK));

    public static final Supplier<Block> PROPLYD_DUST = ModBlocks.register("proplyd_dust",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(1.0f, 2.0f).sound(SoundType.SOUL_SOIL));

    /**
     * Glows at level 12, and because emissiveRendering is always true it is drawn fully bright
     * whatever light reaches it.
     */
    public static final Supplier<Block> PROPLYD_GLOW = ModBlocks.register("proplyd_glow",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5f, 3.0f).sound(SoundType.BASALT)
                    .lightLevel(s -> 12).emissiveRendering(s -> true));

    /** Unbreakable and unpushable; drops nothing. */
    public static final Supplier<Block> STAR_SEED_CRADLE = ModBlocks.register("star_seed_cradle",
            SeedCradleBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(-1f, 3_600_000f).sound(SoundType.AMETHYST)
                    .lightLevel(SeedCradleBlock::light).emissiveRendering(s -> true)
                    .pushReaction(PushReaction.IMMOVEABLE).noLootTable());

    public static final Supplier<Item> MEROPE_DUST = ModItems.ITEMS.register(
            "merope_dust", key -> new Item(new Item.Properties().setId(key)));

    public static final Supplier<Item> STAR_SEED = ModItems.ITEMS.register(
            "star_seed", key -> new Item(new Item.Properties().setId(key)));

    static {
        // Static initializers run in textual order, so the item suppliers above are already
        // assigned here. Both go to section 0 and ModTab's sort is stable, so MEROPE_DUST stays
        // ahead of STAR_SEED and behind any section-0 entry added earlier.
        ModTab.WORLDS.add(0, MEROPE_DUST);
        ModTab.WORLDS.add(0, STAR_SEED);
        // Runs last, once every block and item field of this class exists.
        StarPlaces.bootstrap();
    }

    private ModStellar() {}

    static void registerBlocks() {
        // The body only forwards; this class's own fields are registered by the class
        // initialization that calling this method triggers.
        ModStars.registerBlocks();
    }

    /** Soft, see-through gas: no collision, no spawning, no suffocation. */
    static BlockBehaviour.Properties haze(MapColor color) {
        // Builds a fresh property set on each call, so one caller's color never reaches another;
        // noOcclusion lets faces behind the gas still render.
        return BlockBehaviour.Properties.of()
            .mapColor(color).strength(0.15f).sound(SoundType.POWDER_SNOW)
            .noCollision().noOcclusion()
            .isValidSpawn((s, g, p, t) -> false)
            .isRedstoneConductor((s, g, p) -> false)
            .isSuffocating((s, g, p) -> false)
            .isViewBlocking((s, g, p, b) -> false);
    }
}
