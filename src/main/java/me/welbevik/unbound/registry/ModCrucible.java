/*
 * Registers the Crucible forge content: two items, twelve blocks that each get a block item in the
 * WORLDS tab, and two block entity types bound to those blocks. The two items are registered when
 * the class loads, and the tab insertion runs right after them. The blocks and entity types wait
 * for registerBlocks and registerEntities. registerBlocks has to run first, because the entity
 * factories read ANVIL, RINGING_ANVIL, SPOUT and TROUGH, which stay null until then.
 */
package me.welbevik.unbound.registry;

import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.crucible.Casting;
import me.welbevik.unbound.block.crucible.CrucibleAnvilBlock;
import me.welbevik.unbound.block.crucible.CrucibleAnvilBlockEntity;
import me.welbevik.unbound.block.crucible.CruciblePuzzleBlockEntity;
import me.welbevik.unbound.block.crucible.FlueBlock;
import me.welbevik.unbound.block.crucible.GoldfallBlock;
import me.welbevik.unbound.block.crucible.Quench;
import me.welbevik.unbound.block.crucible.RingingAnvilBlock;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Blocks, block entities and items of the Crucible forge. Most blocks
 * share the unbreakable, piston-immovable {@link #forged} properties.
 */
public final class ModCrucible {
    /**
     * Each block supplier is null until registerBlocks assigns it, so reading one earlier gives
     * null rather than a deferred value.
     */
    public static Supplier<Block> ANVIL;
    public static Supplier<Block> RINGING_ANVIL;
    public static Supplier<Block> SPOUT;
    public static Supplier<Block> CHUTE;
    public static Supplier<Block> GATE;
    public static Supplier<Block> MOLD;
    public static Supplier<Block> DRAIN;
    public static Supplier<Block> HEARTH;
    public static Supplier<Block> TROUGH;
    public static Supplier<Block> GOLDFALL;
    public static Supplier<Block> GUTTER;
    public static Supplier<Block> FLUE;

    /**
     * Null until registerEntities runs.
     */
    public static Supplier<BlockEntityType<CrucibleAnvilBlockEntity>> ANVIL_ENTITY;
    public static Supplier<BlockEntityType<CruciblePuzzleBlockEntity>> PUZZLE_ENTITY;

    /** The heated blank; has durability, so it does not stack. */
    public static final Supplier<net.minecraft.world.item.Item> HOT_BILLET = ModItems.ITEMS.register(
            "hot_billet",
            id -> new Quench.HotBillet(new net.minecraft.world.item.Item.Properties()
                    .setId(id)
                    .durability(600)
                    .fireResistant()
                    .rarity(Rarity.UNCOMMON)));


    /** A finished ring casting with a lore line; stacks to 16. */
    public static final Supplier<net.minecraft.world.item.Item> TEMPERED_RING = ModItems.ITEMS.register(
            "tempered_ring",
            id -> new LoreItem(new net.minecraft.world.item.Item.Properties()
                    .setId(id)
                    .stacksTo(16)
                    .fireResistant()
                    .rarity(Rarity.UNCOMMON),
                    "item.unbound.tempered_ring.lore"));

    static {
        // Index 0 puts the ring ahead of every entry already in the tab list when this class
        // initializes; HOT_BILLET is not added here.
        ModTab.WORLDS.add(0, TEMPERED_RING);
    }

    private ModCrucible() {}

    /** Unbreakable, immovable, no loot and no mob spawns. */
    private static BlockBehaviour.Properties forged(MapColor color) {
        // Destroy time -1 makes the block unbreakable by players, and the 3,600,000 resistance
        // shrugs off explosions. Each call builds a fresh Properties, so callers can chain extra
        // settings without affecting other blocks.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0f, 3_600_000.0f)
                .sound(SoundType.NETHERITE_BLOCK)
                .noLootTable()
                .pushReaction(PushReaction.IMMOVEABLE)
                .isValidSpawn((s, l, p, o) -> false);
    }

    /**
     * Registers the block under name and also a block item in the WORLDS tab, so every block made
     * here is obtainable as an item, unlike the deck blocks.
     */
    private static <B extends net.minecraft.world.level.block.Block> Supplier<net.minecraft.world.level.block.Block> block(
            String name, java.util.function.Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, ? extends net.minecraft.world.level.block.Block> factory,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties props) {
        // setId is applied to props inside the factory lambda, so the registry id is only known
        // and attached when the block is actually constructed.
        Supplier<net.minecraft.world.level.block.Block> block = ModBlocks.BLOCKS.register(name, id -> factory.apply(props.setId(id)));
        ModItems.registerBlockItem(name, block, ModTab.WORLDS, 3);
        return block;
    }

    /**
     * Must run before registerEntities; the order of calls here only fixes registration order, not
     * dependencies between blocks.
     */
    static void registerBlocks() {
        // Light follows the LIT state: a lit anvil gives 13 and an unlit one 5; noOcclusion keeps
        // its non-full model from darkening neighbours.
        ANVIL = block("crucible_anvil", CrucibleAnvilBlock::new,
                forged(MapColor.COLOR_BLACK)
                        .noOcclusion()
                        .lightLevel(s -> s.getValue(
                                net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT) ? 13 : 5));

        // Same scheme as the anvil but dimmer: 11 when LIT, 3 when not.
        RINGING_ANVIL = block("ringing_anvil", RingingAnvilBlock::new,
                forged(MapColor.COLOR_GRAY)
                        .noOcclusion()
                        .lightLevel(s -> s.getValue(
                                net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT) ? 11 : 3));

        // The spout has a constant light of 12 regardless of state.
        SPOUT = block("casting_spout", Casting.Spout::new,
                forged(MapColor.GOLD).lightLevel(s -> 12));

        // Dark (0) until MOLTEN is true, then 13, and emissive rendering switches on with the same
        // flag so the glow and the light level always agree.
        CHUTE = block("casting_chute", Casting.Chute::new,
                forged(MapColor.COLOR_BLACK)
                        .lightLevel(s -> s.getValue(Casting.MOLTEN) ? 13 : 0)
                        .emissiveRendering(s -> s.getValue(Casting.MOLTEN)));

        // Never fully dark: 2 when idle, 11 while MOLTEN.
        GATE = block("casting_gate", Casting.Gate::new,
                forged(MapColor.COLOR_GRAY)
                        .lightLevel(s -> s.getValue(Casting.MOLTEN) ? 11 : 2));

        // Keyed on FILLED instead of MOLTEN: an empty mold gives 2, a filled one 14 and renders
        // emissive.
        MOLD = block("ring_mold", Casting.Mold::new,
                forged(MapColor.COLOR_BLACK)
                        .lightLevel(s -> s.getValue(Casting.FILLED) ? 14 : 2)
                        .emissiveRendering(s -> s.getValue(Casting.FILLED)));

        // Gives 1 at rest and 10 while MOLTEN.
        DRAIN = block("slag_drain", Casting.Drain::new,
                forged(MapColor.COLOR_BLACK)
                        .lightLevel(s -> s.getValue(Casting.MOLTEN) ? 10 : 1));

        // Constant 15, the maximum block light level.
        HEARTH = block("forge_hearth", Quench.Hearth::new, forged(MapColor.FIRE).lightLevel(s -> 15));

        // noOcclusion lets light and neighbouring faces show past the trough's shape.
        TROUGH = block("quench_trough", Quench.Trough::new,
                forged(MapColor.COLOR_GRAY).noOcclusion().lightLevel(s -> 4));

        // The pour: a breakable, walk-through, self-lit gold block.
        GOLDFALL = block("goldfall", GoldfallBlock::new,
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.GOLD)
                        .strength(0.4f)
                        .sound(SoundType.HONEY_BLOCK)
                        .noCollision()
                        .noOcclusion()
                        .noLootTable()
                        .lightLevel(s -> 12)
                        .emissiveRendering(s -> true)
                        .isValidSpawn((s, l, p, o) -> false)
                        .isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p, q) -> false)
                        .isRedstoneConductor((s, l, p) -> false));

        // Translucent forged block that does not block view or suffocate.
        GUTTER = block("melt_gutter", TranslucentBlock::new,
                forged(MapColor.FIRE)
                        .noOcclusion()
                        .lightLevel(s -> 10)
                        .isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p, q) -> false)
                        .isRedstoneConductor((s, l, p) -> false));

        // Constant light 12, the same as the spout and the goldfall.
        FLUE = block("crucible_flue", FlueBlock::new,
                forged(MapColor.FIRE).lightLevel(s -> 12));
    }

    /**
     * The lambdas call get() on the block suppliers when the registry constructs the types, so
     * those blocks must already be registered by then.
     */
    static void registerEntities() {
        // This type is valid only on the crucible anvil block.
        ANVIL_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("crucible_anvil",
                id -> new BlockEntityType<>(CrucibleAnvilBlockEntity::new, Set.of(ANVIL.get())));

        // One block entity type shared by the three puzzle blocks.
        PUZZLE_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("crucible_puzzle",
                id -> new BlockEntityType<>(CruciblePuzzleBlockEntity::new,
                        Set.of(RINGING_ANVIL.get(), SPOUT.get(), TROUGH.get())));
    }
}
