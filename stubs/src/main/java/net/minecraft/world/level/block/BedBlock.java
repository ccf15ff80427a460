// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: the vanilla bed, used to sleep and set the spawn (one block, no foot part).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends AbstractBedBlock {
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** On the server the bed's rule decides: a bed that may not be used blows up, else the player tries to sleep in it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS_SERVER;
        BedRule rule = getBedRule(level, pos);
        if (rule.destroyOnUse()) {
            level.removeBlock(pos, false);
            level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5.0F, Level.ExplosionInteraction.BLOCK);
            return InteractionResult.SUCCESS_SERVER;
        }
        ServerPlayer sleeper = (ServerPlayer) player;
        sleeper.startSleepInBed(this, state, rule, pos).ifLeft(problem -> {
            if (problem.message() != null) sleeper.sendOverlayMessage(problem.message());
        });
        return InteractionResult.SUCCESS_SERVER;
    }
}
