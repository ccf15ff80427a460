/*
 * Blocks that form a telescope's structure and pass player use on to the telescope core. Both
 * methods loop over every tier that has a structure and over that structure's pieces. For each
 * piece they subtract its offset from this block's position to find where the core would stand. A
 * match needs the piece's block to be this block and a TelescopeBlock of that same tier at the
 * core position. Use forwards to the first match; placement asks matching cores whether the
 * structure is completed.
 */
package me.welbevik.unbound.block.telescope;

import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A structural part of a telescope. Using it forwards the interaction to the
 * telescope core whose structure this block belongs to.
 */
public class ObservatoryBlock extends Block {

    public ObservatoryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Client-side placements end here, and completed is only called with a ServerLevel.
        if (!(level instanceof ServerLevel server)) return;
        // Look for a telescope core of a matching tier that this placement completes.
        for (TelescopeTier tier : TelescopeTier.values()) {
            TelescopeStructure structure = TelescopeStructure.of(tier);
            if (structure == null) continue;
            for (TelescopeStructure.Piece piece : structure.pieces()) {
                // For example, a piece at offset (0,1,0) placed at (5,65,5) puts the candidate
                // core at (5,64,5).
                BlockPos result = pos.subtract(piece.offset());
                if (piece.block().get() != this) continue;
                if (!(level.getBlockState(result).getBlock() instanceof TelescopeBlock target)) continue;
                if (target.tier() != tier) continue;
                // The first matching core that reports completion ends the scan.
                if (!target.completed(server, result)) continue; // something else in the tier is still missing
                return;
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Holding a block means building, so let the placement go through.
        if (player.getMainHandItem().getItem() instanceof BlockItem) return InteractionResult.PASS;
        for (TelescopeTier tier : TelescopeTier.values()) {
            TelescopeStructure structure = TelescopeStructure.of(tier);
            if (structure == null) continue;
            for (TelescopeStructure.Piece piece : structure.pieces()) {
                // The same offset subtraction as in setPlacedBy gives the candidate core position.
                BlockPos result = pos.subtract(piece.offset());
                BlockState candidate = level.getBlockState(result);
                if (piece.block().get() != this) continue;
                if (!(candidate.getBlock() instanceof TelescopeBlock target)) continue;
                if (target.tier() != tier) continue;
                // Matches are tried in tier order and then piece order, and the first one wins.
                // Its use result is returned as this block's result.
                return target.use(candidate, level, result, player);
            }
        }
        // Reached when no tier has a matching core at any candidate position.
        return InteractionResult.PASS;
    }
}
