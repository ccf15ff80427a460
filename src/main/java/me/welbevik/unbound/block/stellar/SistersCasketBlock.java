/*
 * A cache block variant built with the "pleiades" name and a fixed colour. When a server player
 * uses it while it is still closed, it grants that player a progress key. It then hands the
 * interaction to the cache behaviour unchanged.
 */
package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.block.realm.CacheBlock;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class SistersCasketBlock extends CacheBlock {

    public static final String KEY = "interstellar/pleiades/casket";

    public SistersCasketBlock(BlockBehaviour.Properties props) {
        super("pleiades", 0x9CC4FF, props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // OPEN is read from the state passed in, so only a casket that was closed before this use
        // counts. The has check skips players who already hold the key.
        if (!state.getValue(OPEN) && player instanceof ServerPlayer sp
                && !ProgressManager.of(sp).has(KEY)) {
            ProgressManager.grant(sp, KEY);
        }
        // Always delegates, so opening and any loot behave as in the base cache.
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
