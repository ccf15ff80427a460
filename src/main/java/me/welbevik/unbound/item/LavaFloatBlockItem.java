/*
 * Places its block on top of a lava pool instead of against the clicked face. Both a use on a
 * block and a use in the air look for lava, climb to the first cell above it that is not lava and,
 * if that cell is air, pass a retargeted placement context to the normal block placement. When no
 * such cell is found, each path falls back to the parent's behaviour.
 */
package me.welbevik.unbound.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * Used on lava, places its block in the air right above the lava surface (searching up to {@code DEPTH} blocks).
 */
public class LavaFloatBlockItem extends DescribedBlockItem {
    /**
     * Most cells climbed above the starting lava cell. A column deeper than this yields no
     * surface, so the item then places as usual.
     */
    private static final int DEPTH = 8;

    public LavaFloatBlockItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        BlockPos surface = surface(ctx.getLevel(), place.getClickedPos());
        // BlockPlaceContext.at moves the placement to the air cell above the lava, with UP as the
        // clicked face, so place() fills that cell rather than the one clicked.
        if (surface != null) return place(BlockPlaceContext.at(place, surface, Direction.UP));
        return super.useOn(ctx);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // SOURCE_ONLY makes the ray stop at a fluid source block, so an air click aimed at lava
        // reaches the lava instead of passing through it.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos surface = surface(level, hit.getBlockPos());
            if (surface != null) {
                BlockPlaceContext place = BlockPlaceContext.at(
                        new BlockPlaceContext(player, hand, player.getItemInHand(hand), hit), surface, Direction.UP);
                return place(place);
            }
        }
        return super.use(level, player, hand);
    }

    /**
     * Returns null in three cases: the start cell holds no lava; the first non-lava cell above is
     * not air (for example a block capping the pool); or lava goes on for all DEPTH cells.
     */
    private static @Nullable BlockPos surface(Level level, BlockPos from) {
        if (!level.getFluidState(from).is(FluidTags.LAVA)) return null;   // lava only
        BlockPos.MutableBlockPos pos = from.mutable();
        for (int i = 0; i < DEPTH; i++) {
            pos.move(Direction.UP);
            if (!level.getFluidState(pos).is(FluidTags.LAVA)) {
                // Copied with immutable() because pos is a single mutable position reused by the
                // loop.
                return level.getBlockState(pos).isAir() ? pos.immutable() : null;
            }
        }
        return null;
    }
}
