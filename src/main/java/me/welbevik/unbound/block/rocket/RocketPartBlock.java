package me.welbevik.unbound.block.rocket;

import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A block an assembled rocket occupies. The rocket's model is drawn by its control block, so
/// parts are invisible: they give the rocket its body, pass clicks to the control block, and
/// break back into what they were.
public final class RocketPartBlock extends Block implements EntityBlock {

    public RocketPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RocketPartBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return Shapes.empty();
    }

    // Invisible, so they let skylight through and cast no shade.
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /// Any use of a part is a use of the rocket: fuel, cells, modules and the panel.
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof RocketPartBlockEntity part && part.core() != null
                && level.getBlockState(part.core()).getBlock() instanceof RocketBlock rocket) {
            return rocket.use(level.getBlockState(part.core()), level, part.core(), player, hand, hit);
        }
        // A part whose rocket is gone does nothing.
        return InteractionResult.PASS;
    }

    /// What comes out of a part is what would have come out of the original block.
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof RocketPartBlockEntity part) {
            return part.original().getDrops(params);
        }
        return List.of();
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state,
            boolean includeData) {
        // Pick-block gives the original block's item.
        if (!(level.getBlockEntity(pos) instanceof RocketPartBlockEntity part)) return ItemStack.EMPTY;
        return new ItemStack(part.original().getBlock());
    }
}
