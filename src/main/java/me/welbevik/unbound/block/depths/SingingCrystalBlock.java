/*
 * A translucent block that passes two server-side player events to GeodeSong: a strike goes to
 * strike with the position and player, and a break goes to broke with the heart flag added. On the
 * client, or for players that aren't server players, neither event is passed on.
 */
package me.welbevik.unbound.block.depths;

import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.space.depths.GeodeSong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A crystal that reacts to being struck and broken by a player; both events are
 * handed to {@link GeodeSong}.
 */
public class SingingCrystalBlock extends TranslucentBlock {

    /** Passed to GeodeSong when broken, marking the heart crystal. */
    private final boolean heart;

    /**
     * A crystal made through this constructor is never the heart.
     */
    public SingingCrystalBlock(BlockBehaviour.Properties properties) {
        this(properties, false);
    }

    public SingingCrystalBlock(BlockBehaviour.Properties properties, boolean heart) {
        super(properties);
        this.heart = heart;
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Runs when a player hits the block, without needing to break it.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) GeodeSong.strike(server, pos, sp);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // GeodeSong is told before the parent break handling runs, and the parent's returned state
        // is passed back unchanged.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) GeodeSong.broke(server, pos, sp, heart);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
