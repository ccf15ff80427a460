package me.welbevik.unbound.block.telescope;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A non-core piece of an assembled telescope: plating, pier, or pylon.
 *
 * <p>Render shape is {@code INVISIBLE}. The core owns the rendering; parts exist to give
 * the multiblock collision, to route right-clicks, and to break back into whatever they were.
 */
public final class TelescopePartBlock extends Block implements EntityBlock {

    /** Collision shapes of the part kinds. */
    public enum Shape implements StringRepresentable {
        /** A full deck block. */
        DECK("deck", column(16, 0, 16)),
        /** A pier column. */
        PIER("pier", column(12, 0, 16)),
        /** A pylon column, one and a half blocks tall. */
        PYLON("pylon", column(8, 0, 24));

        private final String name;
        private final VoxelShape shape;

        Shape(String name, VoxelShape shape) {
            this.name = name;
            this.shape = shape;
        }

        @Override
        public String getSerializedName() {
            // This is the value the block state stores for SHAPE, for example "shape=pier".
            return name;
        }
    }

    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

    public TelescopePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Part blocks start as DECK; assembly sets the real shape.
        registerDefaultState(stateDefinition.any().setValue(SHAPE, Shape.DECK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TelescopePartBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // The kind's shape is used for outline and collision, while the visual shape stays empty.
        return state.getValue(SHAPE).shape;
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return Shapes.empty();
    }

    // Parts are invisible, so they let skylight through and cast no shade.
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /** Item use on a part is handled by the core; otherwise fall back to the empty hand. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The core is looked up again on every click. A missing core, or one that is no longer a
        // TelescopeBlock, falls through.
        if (level.getBlockEntity(pos) instanceof TelescopePartBlockEntity part
                && part.core() != null
                && level.getBlockState(part.core()).getBlock() instanceof TelescopeBlock tube) {
            // The clicked part's position is passed along, so the core knows which part was used.
            return tube.useItem(level.getBlockState(part.core()), level, part.core(), player, stack, pos);
        }
        // This lets useWithoutItem run next, which tries the same routing with an empty hand.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Bare-hand right-click routes to the core. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client always reports success; the server decides what the click does.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof TelescopePartBlockEntity part
                && part.core() != null
                && level.getBlockState(part.core()).getBlock() instanceof TelescopeBlock tube) {
            return tube.use(level.getBlockState(part.core()), level, part.core(), player);
        }
        // A part with no core, or a stale one, does nothing.
        return InteractionResult.PASS;
    }

    /** What came out of this part is what would have come out of the original block. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Without the block entity in the loot context nothing drops. With it, the original's loot
        // runs with the same parameters.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof TelescopePartBlockEntity part) {
            return part.original().getDrops(params);
        }
        return List.of();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state,
            boolean includePlayer) {
        if (!(level.getBlockEntity(pos) instanceof TelescopePartBlockEntity part)) return ItemStack.EMPTY;
        // Pick-block gives the original block's item. That is air when the part has no original.
        return new ItemStack(part.original().getBlock());
    }
}
