package me.welbevik.unbound.block.rocket;

import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A building piece of a rocket (hull, tank, engine, …) before assembly. Placing the last
/// missing piece assembles the rocket, and using a piece acts on the rocket it belongs to.
public class RocketComponentBlock extends Block {

    public RocketComponentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (!(level instanceof ServerLevel server)) return;
        // The first control block this placement completes assembles; the rest keep waiting.
        for (RocketTier tier : RocketTier.values()) {
            for (RocketStructure.Piece piece : RocketStructure.of(tier).pieces()) {
                if (piece.block().get() != this) continue;
                BlockPos core = pos.subtract(piece.offset());
                if (level.getBlockState(core).getBlock() instanceof RocketBlock rocket
                        && rocket.tier() == tier && rocket.completed(server, core)) {
                    return;
                }
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The click goes to the first control block this piece can belong to, which marks what
        // is still missing.
        for (RocketTier tier : RocketTier.values()) {
            for (RocketStructure.Piece piece : RocketStructure.of(tier).pieces()) {
                if (piece.block().get() != this) continue;
                BlockPos core = pos.subtract(piece.offset());
                BlockState candidate = level.getBlockState(core);
                if (candidate.getBlock() instanceof RocketBlock rocket && rocket.tier() == tier) {
                    return rocket.use(candidate, level, core, player, InteractionHand.MAIN_HAND, hit);
                }
            }
        }
        // A piece standing alone does nothing.
        return InteractionResult.PASS;
    }
}
