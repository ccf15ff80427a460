/*
 * Declares the ship interior blocks as static fields, each registered as a block with no block
 * item. Plain shell blocks, fixtures tied to a Boarding.Fixture, and non-full shapes all start
 * from the same unbreakable, immovable shell properties. The shell helper sets the light level to
 * a fixed number per block. registerBlocks is empty: calling it only forces class initialization,
 * which runs every field initializer below in textual order.
 */
package me.welbevik.unbound.registry;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import me.welbevik.unbound.block.aboard.DeckBlock;
import me.welbevik.unbound.block.aboard.DeckFixtureBlock;
import me.welbevik.unbound.block.aboard.DeckGlassBlock;
import me.welbevik.unbound.block.aboard.DeckShapeBlock;
import me.welbevik.unbound.space.aboard.Boarding;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Ship interior blocks: unbreakable, immovable shell blocks, fixtures
 * tied to a {@link Boarding.Fixture}, and non-full shapes. Registered
 * without block items.
 */
public final class ModDecks {
    private ModDecks() {}

    /**
     * Empty on purpose of the call site: invoking any static method loads the class and registers
     * all fields.
     */
    static void registerBlocks() {}

    /**
     * Light 0 means the hull emits no light; the second shell argument is a fixed level, not a
     * state-dependent one.
     */
    public static final Supplier<Block> HULL = block("deck_hull", DeckBlock::new,
            shell(MapColor.COLOR_LIGHT_GRAY, 0));

    public static final Supplier<Block> PANEL = block("deck_panel", DeckBlock::new,
            shell(MapColor.COLOR_GRAY, 0));

    public static final Supplier<Block> PIPES = block("deck_pipes", DeckBlock::new,
            shell(MapColor.COLOR_GRAY, 0));

    public static final Supplier<Block> CONSOLE = block("deck_console", DeckBlock::new,
            shell(MapColor.COLOR_GRAY, 4));

    public static final Supplier<Block> FLOOR = block("deck_floor", DeckBlock::new,
            shell(MapColor.COLOR_GRAY, 0));

    public static final Supplier<Block> LIGHT = block("deck_light", DeckBlock::new,
            shell(MapColor.SNOW, 15));

    public static final Supplier<Block> SCREEN = block("deck_screen", DeckBlock::new,
            shell(MapColor.COLOR_CYAN, 7));

    public static final Supplier<Block> CRATE = block("deck_crate", DeckBlock::new,
            shell(MapColor.COLOR_ORANGE, 0));

    /**
     * shell's gray sound is overridden with glass; the see-through flags stop the block from
     * suffocating or hiding what lies behind it.
     */
    public static final Supplier<Block> GLASS = block("deck_glass", DeckGlassBlock::new,
            shell(MapColor.NONE, 0)
                    .sound(net.minecraft.world.level.block.SoundType.GLASS)
                    .noOcclusion()
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p, q) -> false));

    /**
     * The numeric argument is the fixture's constant light level, for example 6 for the helm and
     * 10 for the chart.
     */
    public static final Supplier<Block> HELM = fixture("deck_helm", Boarding.Fixture.HELM, 6);
    public static final Supplier<Block> HATCH = fixture("deck_hatch", Boarding.Fixture.HATCH, 5);
    public static final Supplier<Block> HOLD = fixture("deck_hold", Boarding.Fixture.HOLD, 3);
    public static final Supplier<Block> CHART = fixture("deck_chart", Boarding.Fixture.CHART, 10);
    public static final Supplier<Block> RACK = fixture("deck_rack", Boarding.Fixture.MODULES, 6);
    public static final Supplier<Block> BUNK = fixture("deck_bunk", Boarding.Fixture.BUNK, 2);

    // Non-full shaped pieces.

    public static final Supplier<Block> RIB = shape("deck_rib", DeckShapeBlock.Kind.RIB, 3);
    /**
     * Shapes share the see-through, non-conducting settings of fixtures; only the Kind passed to
     * DeckShapeBlock tells them apart.
     */
    public static final Supplier<Block> CONDUIT = shape("deck_conduit", DeckShapeBlock.Kind.CONDUIT, 0);
    public static final Supplier<Block> SEAT = shape("deck_seat", DeckShapeBlock.Kind.SEAT, 0);

    private static Supplier<Block> shape(String name, DeckShapeBlock.Kind kind, int light) {
        return block(name, p -> new DeckShapeBlock(kind, p),
                shell(MapColor.COLOR_GRAY, light).noOcclusion()
                        .isRedstoneConductor((s, l, p) -> false)
                        .isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p, q) -> false));
    }

    /**
     * Lists all 18 deck suppliers, in declaration order.
     */
    public static List<Supplier<Block>> all() {
        return List.of(HULL, PANEL, PIPES, CONSOLE, FLOOR, LIGHT,
                SCREEN, CRATE, GLASS, HELM, HATCH, HOLD, CHART, RACK, BUNK,
                RIB, CONDUIT, SEAT);
    }

    /**
     * Calls get() on the CHART and RACK suppliers, so it only works after the blocks are
     * registered; the resulting set is immutable.
     */
    public static Set<Block> consoles() {
        return Set.of(CHART.get(), RACK.get());
    }

    /**
     * Same base as the crucible forged properties, plus a fixed light level per block that every
     * state shares.
     */
    private static BlockBehaviour.Properties shell(MapColor color, int light) {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0f, 3_600_000.0f)
                .sound(SoundType.NETHERITE_BLOCK)
                .pushReaction(PushReaction.IMMOVEABLE)
                .noLootTable()
                .isValidSpawn((s, l, p, o) -> false)
                .lightLevel(s -> light);
    }

    private static Supplier<Block> fixture(String name, Boarding.Fixture fixture, int light) {
        return block(name, p -> new DeckFixtureBlock(fixture, p),
                shell(MapColor.COLOR_GRAY, light).noOcclusion()
                        .isRedstoneConductor((s, l, p) -> false)
                        .isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p, q) -> false));
    }

    /**
     * Unlike the crucible helper this registers only the block, which is why deck blocks have no
     * items.
     */
    private static Supplier<Block> block(String name,
            java.util.function.Function<BlockBehaviour.Properties, ? extends Block> factory,
            BlockBehaviour.Properties props) {
        return ModBlocks.BLOCKS.register(name, id -> factory.apply(props.setId(id)));
    }
}
