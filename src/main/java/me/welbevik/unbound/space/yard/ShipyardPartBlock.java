/*
 * Defines the invisible block that fills each deck and crane slot of an assembled shipyard; its
 * block entity records the console position and the block it replaced. SHAPE picks the outline and
 * lets skylight through crane pieces. Clicks are routed to the recorded console. Drops and
 * pick-block both come from the stored original block, so breaking a piece yields what stood there
 * before assembly.
 */
package me.welbevik.unbound.space.yard;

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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One of the pieces the console assembles into: a deck plank or a crane strut, with the block it replaced stashed away
 * to be given back.
 *
 * <p>Using a piece with an empty hand forwards to the shipyard console it belongs to.
 */
public final class ShipyardPartBlock extends Block implements EntityBlock {

    /**
     * The piece, and the outline it has: a full cube for the deck, a narrower column for the crane.
     */
    public enum Shape implements StringRepresentable {
        /**
         * Full 16-pixel cube.
         */
        DECK("deck", Block.cube(16.0D)),
        /**
         * A 10-pixel-wide column covering the full height, 0 to 16.
         */
        CRANE("crane", column(10.0D, 0.0D, 16.0D));

        private final String name;
        private final VoxelShape shape;

        Shape(String name, VoxelShape shape) {
            this.name = name;
            this.shape = shape;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * What the piece is; picks its outline and whether skylight passes through it.
     */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

    public ShipyardPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Pieces default to DECK, so crane pieces must have their shape set when placed.
        this.registerDefaultState(this.stateDefinition.any().setValue(SHAPE, Shape.DECK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShipyardPartBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block has no model of its own and is not drawn.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(SHAPE).shape;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Returning 1 keeps this block from darkening neighbouring faces through ambient
        // occlusion.
        return 1.0F;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Only crane columns let skylight through; deck cubes block it.
        return state.getValue(SHAPE) == Shape.CRANE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {

        // Hands the click on to useWithoutItem instead of handling the held item here.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client reports success without any checks; the server does the lookup.
            return InteractionResult.SUCCESS;
        }

        // PASS when this piece has no record of a console.
        if (!(level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part) || part.core() == null) {
            return InteractionResult.PASS;
        }

        // Also PASS when the recorded position no longer holds a console.
        if (!(level.getBlockState(part.core()).getBlock() instanceof ShipyardBlock shipyard)) {
            return InteractionResult.PASS;
        }

        return shipyard.use(level.getBlockState(part.core()), level, part.core(), player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof ShipyardPartBlockEntity part) {
            // The drops are whatever the replaced block would drop under the same loot parameters.
            return part.original().getDrops(builder);
        }

        // Without the block entity in the loot context there is nothing to give back.
        return List.of();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        if (level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part) {
            // Pick-block gives the item of the replaced block; when that block is air, the stack
            // is empty.
            return new ItemStack(part.original().getBlock());
        }

        return ItemStack.EMPTY;
    }
}
