/*
 * An invisible, untargetable slab that gives a lift floor its footing. Its collision shape stays
 * solid while its outline is empty. On each random tick it asks the level's lift registry for the
 * nearest drive covering this position and turns itself into air unless that drive claims it.
 */
package me.welbevik.unbound.machine.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An invisible collision slab forming a lift floor; it removes itself once no drive owns it. */
public class LiftFloorBlock extends Block {

    /**
     * Bottom eighth of the block (2 of 16 pixels), as thick as the cab deck's THICK of 0.125.
     */
    private static final VoxelShape SLAB = box(0, 0, 0, 16, 2, 16);

    public LiftFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With an empty outline there is no selection box and nothing to click, while the
        // collision shape below still holds entities up.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SLAB;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Lets skylight pass through. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    /** Full brightness, so the block casts no ambient-occlusion shade. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1;
    }

    /** Removes the slab when no drive claims this position. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This returns null when no drive covers the position or when the covering drive's chunk
        // is not loaded, so either case removes the slab.
        LiftBlockEntity drive = Lifts.of(level).driveFor(level, pos);
        if (drive == null || !drive.owns(pos)) {
            // Only clients are updated; neighbours get no update.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block on the slab yields nothing.
        return ItemStack.EMPTY;
    }
}
