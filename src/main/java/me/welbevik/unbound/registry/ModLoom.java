/*
 * Registers the Weaver's blocks, their block items and the block entity types of the heddle, seam
 * and knot, keeping each as a static supplier. Most of the blocks build on fixed(), which makes
 * them unbreakable and immovable. Some also go through see(), so that players can look and walk
 * past them. Two craftable weave blocks and one tapestry per pattern are ordinary breakable
 * blocks. registerBlocks must run before registerEntities, because each entity type reads its
 * block supplier when it is built.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.loom.BackstitchBlock;
import me.welbevik.unbound.block.loom.KnotBlock;
import me.welbevik.unbound.block.loom.KnotBlockEntity;
import me.welbevik.unbound.block.loom.LoomDarnBlock;
import me.welbevik.unbound.block.loom.LoomHeddleBlock;
import me.welbevik.unbound.block.loom.LoomHeddleBlockEntity;
import me.welbevik.unbound.block.loom.SeamBlock;
import me.welbevik.unbound.block.loom.SeamBlockEntity;
import me.welbevik.unbound.block.loom.VoidLeakBlock;
import me.welbevik.unbound.block.loom.WarpClothBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Блоки Ткача: неразрушимые ткацкие блоки, ткань, гобелены и их блок-сущности.
 */
public final class ModLoom {
    public static Supplier<LoomHeddleBlock> HEDDLE;
    public static Supplier<LoomDarnBlock> DARN;
    public static Supplier<SeamBlock> SEAM;
    public static Supplier<KnotBlock> KNOT;

    public static Supplier<WarpClothBlock> CLOTH;
    public static Supplier<VoidLeakBlock> LEAK;
    public static Supplier<BackstitchBlock> BACKSTITCH;

    public static Supplier<Block> WEAVE;
    public static Supplier<Block> WEAVE_LIT;

    /** Узоры гобеленов: на каждый регистрируется блок {@code loom_tapestry_<узор>}. */
    public static final String[] PATTERNS = {"facet", "hive", "breath", "eye"};
    /**
     * TAPESTRIES has one slot per PATTERNS entry at the same index, and every slot stays null
     * until registerBlocks fills it.
     */
    public static final Supplier<?>[] TAPESTRIES = new Supplier[PATTERNS.length];

    public static Supplier<BlockEntityType<LoomHeddleBlockEntity>> HEDDLE_ENTITY;
    public static Supplier<BlockEntityType<SeamBlockEntity>> SEAM_ENTITY;
    public static Supplier<BlockEntityType<KnotBlockEntity>> KNOT_ENTITY;

    private ModLoom() {}

    /** Неразрушимые, неподвижные блоки без дропа и без спавна мобов. */
    private static BlockBehaviour.Properties fixed(MapColor color, SoundType sound) {
        // Destroy time -1 makes the block unbreakable, and noLootTable means nothing drops even if
        // it is removed by other means. A new Properties is made per call, so each block can chain
        // its own light on top.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0F, 3.6E6F)
                .sound(sound)
                .pushReaction(PushReaction.IMMOVEABLE)
                .noLootTable()
                .isValidSpawn((s, g, p, e) -> false);
    }

    /** Прозрачные свойства: без перекрытия, проводимости, удушья и блокировки обзора. */
    private static BlockBehaviour.Properties see(BlockBehaviour.Properties p) {
        // The calls chain onto the same Properties passed in, so see(fixed(...)) layers
        // transparency over the unbreakable base. Without noOcclusion and the false predicates,
        // the thin loom shapes would darken and cull neighbours and suffocate players standing in
        // them.
        return p.noOcclusion()
                .isRedstoneConductor((s, g, pos) -> false)
                .isSuffocating((s, g, pos) -> false)
                .isViewBlocking((s, g, pos, box) -> false);
    }

    static void registerBlocks() {
        // The heddle's light reads LIT, so its states must carry that property: 6 while idle and
        // 13 while lit.
        HEDDLE = ModBlocks.BLOCKS.register("loom_heddle",
                k -> new LoomHeddleBlock(fixed(MapColor.COLOR_CYAN, SoundType.AMETHYST)
                        .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 13 : 6).setId(k)));
        ModItems.registerBlockItem("loom_heddle", HEDDLE, ModTab.FLIGHT, 7);

        DARN = ModBlocks.BLOCKS.register("loom_darn",
                k -> new LoomDarnBlock(see(fixed(MapColor.COLOR_PURPLE, SoundType.WOOL))
                        .lightLevel(s -> 7).setId(k)));
        ModItems.registerBlockItem("loom_darn", DARN, ModTab.FLIGHT, 7);

        // An unsolved seam glows brighter (9) than a solved one (6).
        SEAM = ModBlocks.BLOCKS.register("loom_seam",
                k -> new SeamBlock(see(fixed(MapColor.COLOR_PURPLE, SoundType.WOOL))
                        .lightLevel(s -> s.getValue(SeamBlock.SOLVED) ? 6 : 9).setId(k)));
        ModItems.registerBlockItem("loom_seam", SEAM, ModTab.FLIGHT, 7);

        KNOT = ModBlocks.BLOCKS.register("loom_knot",
                k -> new KnotBlock(see(fixed(MapColor.COLOR_CYAN, SoundType.AMETHYST_CLUSTER))
                        .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 12 : 5).setId(k)));
        ModItems.registerBlockItem("loom_knot", KNOT, ModTab.FLIGHT, 7);

        CLOTH = ModBlocks.BLOCKS.register("warp_cloth",
                k -> new WarpClothBlock(fixed(MapColor.COLOR_PURPLE, SoundType.WOOL)
                        .lightLevel(s -> 3).setId(k)));
        ModItems.registerBlockItem("warp_cloth", CLOTH, ModTab.FLIGHT, 7);

        // The leak adds noCollision on top of see(), so entities pass straight through it.
        LEAK = ModBlocks.BLOCKS.register("void_leak",
                k -> new VoidLeakBlock(see(fixed(MapColor.COLOR_BLACK, SoundType.WOOL))
                        .noCollision().lightLevel(s -> 4).setId(k)));
        ModItems.registerBlockItem("void_leak", LEAK, ModTab.FLIGHT, 7);

        BACKSTITCH = ModBlocks.BLOCKS.register("loom_backstitch",
                k -> new BackstitchBlock(fixed(MapColor.COLOR_CYAN, SoundType.WOOL)
                        .lightLevel(s -> 11).setId(k)));
        ModItems.registerBlockItem("loom_backstitch", BACKSTITCH, ModTab.FLIGHT, 7);

        // Unlike the loom blocks, the two weave blocks are breakable with ordinary strength and go
        // to the worlds tab.
        WEAVE = ModBlocks.BLOCKS.register("warp_weave", k -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE).strength(1.2F, 4.0F).sound(SoundType.WOOL)
                .lightLevel(s -> 2).setId(k)));
        ModItems.registerBlockItem("warp_weave", WEAVE, ModTab.WORLDS, 0);

        WEAVE_LIT = ModBlocks.BLOCKS.register("warp_weave_lit", k -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_CYAN).strength(1.2F, 4.0F).sound(SoundType.WOOL)
                .lightLevel(s -> 11).setId(k)));
        ModItems.registerBlockItem("warp_weave_lit", WEAVE_LIT, ModTab.WORLDS, 0);

        // For example, pattern "hive" at index 1 produces the block "loom_tapestry_hive", whose
        // supplier is stored in TAPESTRIES[1].
        for (int i = 0; i < PATTERNS.length; i++) {
            String name = "loom_tapestry_" + PATTERNS[i];
            var tap = ModBlocks.BLOCKS.register(name, k -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(1.2F, 4.0F).sound(SoundType.WOOL)
                    .lightLevel(s -> 6).setId(k)));
            // Tapestry items go to the decor tab with 91, not the 7 used for the loom blocks.
            ModItems.registerBlockItem(name, tap, ModTab.DECOR, 91);
            TAPESTRIES[i] = tap;
        }
    }

    static void registerEntities() {
        // Each factory calls its block supplier's get(), so HEDDLE, SEAM and KNOT must already be
        // assigned or a NullPointerException follows. Each type accepts only its single block.
        HEDDLE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("loom_heddle",
                k -> new BlockEntityType<>(LoomHeddleBlockEntity::new, Set.of(HEDDLE.get())));
        SEAM_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("loom_seam",
                k -> new BlockEntityType<>(SeamBlockEntity::new, Set.of(SEAM.get())));
        KNOT_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("loom_knot",
                k -> new BlockEntityType<>(KnotBlockEntity::new, Set.of(KNOT.get())));
    }
}
