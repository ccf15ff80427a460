/*
 * Declares the Kuiper ring's ground blocks, its unbreakable ring blocks, the core's block entity
 * type and the keystone item, each held as a static supplier. The fields stay null until the three
 * register methods run. registerBlocks must run before registerEntities, because the entity type
 * reads CORE when it is built. All ring blocks start from ring(), so they differ only in their
 * class, their light and the socket's see-through rules.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.edge.EdgeCoreBlock;
import me.welbevik.unbound.block.edge.EdgeFrameBlock;
import me.welbevik.unbound.block.edge.EdgeRingBlockEntity;
import me.welbevik.unbound.block.edge.EdgeSocketBlock;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Блоки и предметы кольца Кёйпера: грунт, неразрушимые элементы кольца, его блок-сущность и ключ {@link #KEYSTONE}.
 */
public final class ModKuiper {
    public static Supplier<Block> THOLIN_FROST;

    public static Supplier<Block> PRIMORDIAL;

    public static Supplier<Block> PLATING;

    public static Supplier<EdgeFrameBlock> FRAME;

    public static Supplier<EdgeSocketBlock> SOCKET;
    public static Supplier<EdgeCoreBlock> CORE;
    public static Supplier<BlockEntityType<EdgeRingBlockEntity>> CORE_ENTITY;

    public static Supplier<Item> KEYSTONE;

    private ModKuiper() {}

    /** Общие свойства блоков кольца: неразрушимые, неподвижные, без дропа и без спавна мобов. */
    private static BlockBehaviour.Properties ring() {
        // Destroy time -1 makes the block unbreakable, and the huge blast resistance stops
        // explosions from clearing it. Each call builds fresh Properties, so settings chained on
        // by one block do not leak into another.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLUE)
                .strength(-1.0F, 3.6E6F)
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.IMMOVEABLE)
                .noLootTable()
                .isValidSpawn((s, g, p, e) -> false);
    }

    static void registerBlocks() {
        // Tholin frost is soft ordinary terrain that breaks by hand, and it goes to the worlds tab
        // rather than the flight tab.
        THOLIN_FROST = ModBlocks.BLOCKS.register("tholin_frost", k -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_ORANGE).strength(0.6F).sound(SoundType.SAND).setId(k)));
        ModItems.registerBlockItem("tholin_frost", THOLIN_FROST, ModTab.WORLDS, 0);

        PRIMORDIAL = ModBlocks.BLOCKS.register("primordial_matter", k -> new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_BROWN).strength(2.0F, 4.0F).sound(SoundType.TUFF)
                .requiresCorrectToolForDrops()
                .lightLevel(s -> 6).setId(k)));
        ModItems.registerBlockItem("primordial_matter", PRIMORDIAL, ModTab.WORLDS, 0);

        PLATING = ModBlocks.BLOCKS.register("edge_plating",
                k -> new Block(ring().setId(k)));
        ModItems.registerBlockItem("edge_plating", PLATING, ModTab.FLIGHT, 7);

        // The light function reads LIT from each state, so EdgeFrameBlock's states must carry that
        // property: an unlit frame gives 0 and a lit one 10.
        FRAME = ModBlocks.BLOCKS.register("edge_frame",
                k -> new EdgeFrameBlock(ring()
                        .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 10 : 0).setId(k)));
        ModItems.registerBlockItem("edge_frame", FRAME, ModTab.FLIGHT, 7);

        // Suffocation and view blocking follow FILLED, so an empty socket acts as an opening and a
        // filled one as a solid block. Light needs both flags: FILLED and LIT gives 12, and either
        // one alone gives 0.
        SOCKET = ModBlocks.BLOCKS.register("edge_socket",
                k -> new EdgeSocketBlock(ring().noOcclusion()
                        .isRedstoneConductor((s, g, p) -> false)
                        .isSuffocating((s, g, p) -> s.getValue(EdgeSocketBlock.FILLED))
                        .isViewBlocking((s, g, p, box) -> s.getValue(EdgeSocketBlock.FILLED))
                        .lightLevel(s -> s.getValue(EdgeSocketBlock.FILLED)
                                && s.getValue(BlockStateProperties.LIT) ? 12 : 0).setId(k)));
        ModItems.registerBlockItem("edge_socket", SOCKET, ModTab.FLIGHT, 7);

        // The core is never fully dark: it gives 4 unlit and 14 lit.
        CORE = ModBlocks.BLOCKS.register("edge_core",
                k -> new EdgeCoreBlock(ring()
                        .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 14 : 4).setId(k)));
        ModItems.registerBlockItem("edge_core", CORE, ModTab.FLIGHT, 7);
    }

    static void registerEntities() {
        // CORE.get() runs when the type is built, so CORE must already be set by registerBlocks or
        // this throws NullPointerException. Only the core block can host this entity.
        CORE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("edge_ring",
                k -> new BlockEntityType<>(EdgeRingBlockEntity::new, Set.of(CORE.get())));
    }

    static void registerItems() {
        // It is added to the flight tab with the same 7 that the ring block items pass.
        KEYSTONE = ModItems.ITEMS.register("edge_keystone",
                k -> new LoreItem(new Item.Properties().setId(k).stacksTo(16).rarity(Rarity.RARE),
                        "item.unbound.edge_keystone.lore"));
        ModTab.FLIGHT.add(7, KEYSTONE);
    }
}
