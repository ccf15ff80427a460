/*
 * Defines the swarm, hunger and archive block families, a hydrogen maser block with its block
 * item, and five items, then files the items into the flight and worlds tabs. Most blocks go
 * through ModBlocks.register, with inline properties or with copies of archive() that some fields
 * adjust. Only maser() builds its block and block item by hand. registerBlocks() has an empty
 * body; calling it loads the class, which registers every field here.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.stellar.ArchiveLampBlock;
import me.welbevik.unbound.block.stellar.HungerVoidBlock;
import me.welbevik.unbound.block.stellar.HydrogenMaserBlock;
import me.welbevik.unbound.item.DescribedItem;
import me.welbevik.unbound.space.stellar.NightRecordItem;
import me.welbevik.unbound.space.stellar.ShadowImageItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModTabby {

    /**
     * Needs the right tool to drop anything, as do the other swarm blocks.
     */
    public static final Supplier<Block> SWARM_CELL = ModBlocks.register("swarm_cell",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE)
                    .strength(2.0f, 6.0f).sound(SoundType.GLASS).requiresCorrectToolForDrops());

    public static final Supplier<Block> SWARM_FRAME = ModBlocks.register("swarm_frame",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(4.0f, 12.0f).sound(SoundType.COPPER).requiresCorrectToolForDrops());

    /**
     * Light level 5 in every state, drawn fully bright by emissiveRendering.
     */
    public static final Supplier<Block> SWARM_MIRROR = ModBlocks.register("swarm_mirror",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(3.0f, 9.0f).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .lightLevel(s -> 5).emissiveRendering(s -> true));

    public static final Supplier<Block> SWARM_NODE = ModBlocks.register("swarm_node",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(5.0f, 12.0f).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .lightLevel(s -> 12));

    /**
     * Breaks normally, but noLootTable leaves it nothing to drop whatever tool is used.
     */
    public static final Supplier<Block> HUNGER_SCAR = ModBlocks.register("hunger_scar",
            Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(2.5f, 6.0f).sound(SoundType.BASALT).requiresCorrectToolForDrops()
                    .noLootTable());

    /** Unbreakable, without collision, unpushable; drops nothing. */
    public static final Supplier<Block> HUNGER_VOID = ModBlocks.register("hunger_void",
            HungerVoidBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(-1f, 3_600_000f).sound(SoundType.WOOL).noCollision()
                    .noLootTable().pushReaction(PushReaction.IMMOVEABLE)
                    .isValidSpawn((s, g, p, e) -> false)
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false));

    /**
     * The three plain archive blocks use archive() unchanged; ARCHIVE_PILLAR differs only in being
     * a RotatedPillarBlock, so it takes an axis when placed.
     */
    public static final Supplier<Block> ARCHIVE_STONE = ModBlocks.register("archive_stone",
            Block::new, archive());

    public static final Supplier<Block> ARCHIVE_TILES = ModBlocks.register("archive_tiles",
            Block::new, archive());

    public static final Supplier<Block> ARCHIVE_PILLAR = ModBlocks.register("archive_pillar",
            RotatedPillarBlock::new, archive());

    /** Full light while lit, a faint glow otherwise. */
    public static final Supplier<Block> ARCHIVE_LAMP = ModBlocks.register("archive_lamp",
            ArchiveLampBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(3.0f, 30.0f).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(ArchiveLampBlock.LIT) ? 15 : 1));

    /**
     * Light level 7 in every state; unlike the archive family it breaks at strength 3 with blast
     * resistance 30.
     */
    public static final Supplier<Block> LIGHT_RECORD = ModBlocks.register("light_record",
            Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(3.0f, 30.0f).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .lightLevel(s -> 7));

    /**
     * Starts from the archive base, so it keeps strength 30, blast resistance 1200 and the tool
     * requirement, and only swaps color and sound.
     */
    public static final Supplier<Block> SWARM_PLATING = ModBlocks.register(
            "swarm_plating", Block::new,
            archive().mapColor(MapColor.COLOR_BLUE).sound(SoundType.COPPER));

    public static final Supplier<Block> AMBER_NODE = ModBlocks.register("amber_node",
            Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(3.0f, 30.0f).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .lightLevel(s -> 13).emissiveRendering(s -> true));

    public static final Supplier<Block> EATEN_CELLS = ModBlocks.register(
            "eaten_cells", Block::new,
            archive().mapColor(MapColor.COLOR_BLACK).sound(SoundType.BASALT));

    /**
     * The override in numbers: terracotta white becomes gold, deepslate tiles become amethyst, and
     * light level 2 is added on top of the inherited strength 30 and resistance 1200.
     */
    public static final Supplier<Block> MIRROR_TILES = ModBlocks.register("mirror_tiles",
            Block::new,
            archive().mapColor(MapColor.GOLD).sound(SoundType.AMETHYST)
                    .lightLevel(s -> 2));

    /**
     * Assigned in textual order with the other fields, so the maser's registration calls run
     * between those of MIRROR_TILES and CORONAGRAPH.
     */
    public static final Supplier<Block> HYDROGEN_MASER = maser();

    /**
     * The coronagraph stacks to 1; the panel and blueprint below stack to 16, and the night record
     * and shadow image to 1.
     */
    public static final Supplier<Item> CORONAGRAPH = ModItems.ITEMS.register(
            "coronagraph", id -> new DescribedItem(new Item.Properties().setId(id)
                    .stacksTo(1).rarity(Rarity.UNCOMMON)));

    public static final Supplier<Item> SWARM_PANEL = ModItems.ITEMS.register(
            "swarm_panel", id -> new DescribedItem(new Item.Properties().setId(id)
                    .stacksTo(16).rarity(Rarity.UNCOMMON)));

    public static final Supplier<Item> INTERFEROMETER_BLUEPRINT = ModItems.ITEMS.register(
            "interferometer_blueprint", id -> new DescribedItem(new Item.Properties()
                    .setId(id).stacksTo(16).rarity(Rarity.RARE)));

    public static final Supplier<Item> NIGHT_RECORD = ModItems.ITEMS.register(
            "night_record", id -> new NightRecordItem(new Item.Properties()
                    .setId(id).stacksTo(1).rarity(Rarity.RARE)));

    public static final Supplier<Item> SHADOW_IMAGE = ModItems.ITEMS.register(
            "shadow_image", id -> new ShadowImageItem(new Item.Properties()
                    .setId(id).stacksTo(1).rarity(Rarity.EPIC)));

    static {
        // The coronagraph in section 1 sorts ahead of the three section-2 items, which keep this
        // order among themselves, behind any section-2 entry added earlier.
        ModTab.FLIGHT.add(1, CORONAGRAPH);
        ModTab.FLIGHT.add(2, INTERFEROMETER_BLUEPRINT);
        ModTab.FLIGHT.add(2, NIGHT_RECORD);
        ModTab.FLIGHT.add(2, SHADOW_IMAGE);
        // SWARM_PANEL joins section 0 of the worlds tab, where its place among other section-0
        // items depends on which class initializes first.
        ModTab.WORLDS.add(0, SWARM_PANEL);
    }

    private ModTabby() {}

    /**
     * Invoking this static method is enough to run the class initializer, which registers every
     * field and fills the tabs, so the body has nothing left to do.
     */
    static void registerBlocks() {}

    /** Registered by hand so its block item lands in the flight tab's second section. */
    private static Supplier<Block> maser() {
        // Goes straight to ModBlocks.BLOCKS, so the properties must carry the id given to the
        // factory, set through setId before the block is constructed.
        Supplier<Block> block = ModBlocks.BLOCKS.register("hydrogen_maser", id ->
                new HydrogenMaserBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_LIGHT_BLUE)
                        .strength(3.0f, 9.0f).sound(SoundType.COPPER)
                        .requiresCorrectToolForDrops().noOcclusion()
                        .lightLevel(s -> 7)
                        .setId(id)));
        // Must follow the block registration, since it is handed the block's supplier.
        ModItems.registerBlockItem("hydrogen_maser", block, ModTab.FLIGHT, 2);
        return block;
    }

    /** Shared base properties of the archive stone family. */
    private static BlockBehaviour.Properties archive() {
        // Returns a new property set on each call, so the overrides made by SWARM_PLATING,
        // EATEN_CELLS and MIRROR_TILES stay with that block alone.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_WHITE).strength(30.0f, 1200.0f)
                .sound(SoundType.DEEPSLATE_TILES).requiresCorrectToolForDrops();
    }
}
