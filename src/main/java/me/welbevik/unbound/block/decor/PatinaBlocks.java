/*
 * Builds a subclass of a decor kind's own block for each kind name. Each subclass adds the two
 * Patina properties, random-ticks only while Patina.ages accepts the state, gives honeycomb and
 * axe handling a turn before the parent's item use, and passes its pick-block stack through
 * Patina.copy. The seven nested classes repeat the same five overrides over different parents;
 * create is the only place that picks among them, and all of them share the static define and use
 * helpers. Each constructor lets the parent register its default first and then registers it again
 * through Patina.fresh, so the parent's properties keep their starting values.
 */
package me.welbevik.unbound.block.decor;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The aging forms of the decor kinds: each is the plain kind plus {@link Patina}'s stage and wax,
 * random-tick aging, honeycomb and axe handling, and pick-block that keeps the stage.
 */
public final class PatinaBlocks {
    /**
     * Private, so the holder is never instantiated; the block classes are reached only through
     * create.
     */
    private PatinaBlocks() {
    }

    /**
     * The aging block of a decor kind. {@code lower} are the vase's boxes, {@code size} a beam's
     * thickness (0 for its default) and {@code base} the block stairs take their look from.
     * Kinds without an aging form of their own age as a full block.
     */
    public static Block create(String kind, BlockBehaviour.Properties properties, List<double[]> lower, int size,
                               Supplier<Block> base) {
        // Each kind reads only the argument it needs: lower for vase, size for beam, and base for
        // stairs and cornice only. For those two the supplier is called right now, so it must be
        // able to yield its block when create runs.
        return switch (kind) {
            case "vase" -> new Vase(properties, lower);
            case "lantern" -> new Lantern(properties);
            // 6 is BeamBlock's own default thickness.
            case "beam" -> new Beam(properties, size > 0 ? size : 6.0);
            case "column" -> new Column(properties);
            // Cornice shares the stair class; both take their look from base's default state.
            case "stairs", "cornice" -> new Stairs(base.get().defaultBlockState(), properties);
            case "slab" -> new Slab(properties);
            // Any other name, including an unknown or misspelled one, gives the full-block aging
            // form rather than an error.
            default -> new Plain(properties);
        };
    }

    /**
     * Called after each parent's own definition, so the patina properties are added alongside the
     * parent's rather than in place of them.
     */
    private static void define(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Patina.STAGE, Patina.WAXED);
    }

    /** Honeycomb and axes first; anything else goes to the kind's own use. */
    private static InteractionResult use(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, Supplier<InteractionResult> otherwise) {
        // A non-null result means Patina handled the item and the parent's use is never invoked;
        // null hands control to the supplier.
        InteractionResult aged = Patina.use(stack, state, level, pos, player, hand);
        return aged != null ? aged : otherwise.get();
    }

    /**
     * The fallback kind, built on a bare Block, so the patina pair is its only state.
     */
    private static final class Plain extends Block implements Patina.Aging {
        Plain(BlockBehaviour.Properties properties) {
            super(properties);
            // Runs after super, so this default replaces the one the parent constructor
            // registered.
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            // Minecraft only random-ticks states for which this returns true, so states that
            // Patina.ages rejects never reach randomTick.
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            // The parent call sits in a supplier, so it runs only when Patina.use returns null.
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            // The parent's stack is built first and then handed, together with the state, to
            // Patina.copy, whose result is what pick-block gives.
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Vase extends VaseBlock implements Patina.Aging {
        Vase(BlockBehaviour.Properties properties, List<double[]> boxes) {
            // boxes is the lower list, which create passes only for the vase kind.
            super(properties, boxes);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // The super call keeps whatever properties VaseBlock defines before the patina pair is
            // added.
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Lantern extends LanternBlock implements Patina.Aging {
        Lantern(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // LanternBlock's hanging and waterlogged properties come from its super definition,
            // and the patina pair joins them.
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Beam extends BeamBlock implements Patina.Aging {
        Beam(BlockBehaviour.Properties properties, double thickness) {
            // Beam is private and built only by create, so thickness is always positive: either
            // the given size or 6.0.
            super(properties, thickness);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Column extends ColumnBlock implements Patina.Aging {
        Column(BlockBehaviour.Properties properties) {
            // ColumnBlock's constructor has already set UP and DOWN to false, so the default
            // registered again here still shows a lone column's full outline.
            super(properties);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // UP and DOWN come from ColumnBlock's definition, and define then adds the stage and
            // wax properties.
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Stairs extends FamilyStairBlock implements Patina.Aging {
        Stairs(BlockState model, BlockBehaviour.Properties properties) {
            // model is base's default state, chosen in create for both stairs and cornice.
            super(model, properties);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }

    private static final class Slab extends SlabBlock implements Patina.Aging {
        Slab(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(Patina.fresh(defaultBlockState()));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // SlabBlock's type and waterlogged properties stay from the super definition, so every
            // slab state also carries a stage and a wax flag.
            define(builder);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return Patina.ages(state);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            Patina.tick(state, level, pos, random);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            return use(stack, state, level, pos, player, hand,
                    () -> super.useItemOn(stack, state, level, pos, player, hand, hit));
        }

        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return Patina.copy(super.getCloneItemStack(level, pos, state, includeData), state);
        }
    }
}
