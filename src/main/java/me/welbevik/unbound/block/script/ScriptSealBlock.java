/*
 * A sealed block with a lit flag that starts false. Using it with an empty hand only sends the
 * player a denial notice. A block tick on it does nothing until the state is lit. Once lit, the
 * tick passes the position to Scribe.crumble. Whatever lights the seal must set LIT before its
 * tick runs.
 */
package me.welbevik.unbound.block.script;

import me.welbevik.unbound.block.dungeon.SealedBlock;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.script.Scribe;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The seal of a script room. Using it only tells the player it is sealed; once lit, its scheduled tick crumbles it.
 */
public final class ScriptSealBlock extends SealedBlock {
    /**
     * This is the shared vanilla lit property, so the state's key is lit, as on vanilla blocks.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ScriptSealBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The seal starts unlit, so a tick that arrives before it is lit is ignored.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The notice is sent only on the server. Both sides still return SUCCESS, so the use is
        // consumed and the hand swings.
        if (!level.isClientSide()) Notice.send(player, Notice.Kind.DENY, Component.translatable("message.unbound.script.seal"));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // An unlit seal ignores the tick, and the tick is not rescheduled here.
        if (state.getValue(LIT)) Scribe.crumble(level, pos);
    }
}
