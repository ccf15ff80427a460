package me.welbevik.unbound.block.small;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A cushioning block: landings on it deal no fall damage, and a fall of 100+ blocks onto it earns feat/verona_leap. */
public class DriftBlock extends Block {
    /**
     * Progress key, used both to check for the leap and to grant it.
     */
    public static final String LEAP = "feat/verona_leap";
    /** Fall distance that earns the leap. */
    private static final double HIGH = 100;

    public DriftBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Plays a sound on falls over 6 blocks; a fall of at least {@link #HIGH} notifies the player and grants the leap. */
    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // Not calling super.fallOn is what cancels fall damage, because the base method applies
        // it. The sound threshold is separate from HIGH, and a fall of exactly 6 is silent.
        if (fallDistance > 6) level.playSound(null, pos, ModSounds.of("act.moon.drift"), SoundSource.BLOCKS, 1f, 0.6f);
        // The ServerPlayer check also limits the notice and the grant to the server.
        if (fallDistance >= HIGH && entity instanceof ServerPlayer player) {
            Notice.send(player, Notice.Kind.HINT, Component.translatable("message.unbound.verona.landed", Math.round(fallDistance)));
            // Every high landing shows the notice, with the distance rounded (123.6 shows 124).
            // The leap is granted only once.
            if (!ProgressManager.of(player).has(LEAP)) ProgressManager.grant(player, LEAP);
        }
    }
}
