package me.welbevik.unbound.space.station.own;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The station's lift pad. Standing still on it rides the beam down to the station's emitter
 * (see {@link OwnLift#stand}); the way up starts on the emitter's heart.
 */
public class StationLiftBlock extends Block {

    public StationLiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // stepOn comes every tick an entity stands here, which is the beat the hold counts on.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            OwnLift.stand(player, pos, false);
        }
        super.stepOn(level, pos, state, entity);
    }
}
