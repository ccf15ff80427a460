package me.welbevik.unbound.block.wanderer;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.anomaly.WandererWork;
import me.welbevik.unbound.space.small.Wanderer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A wanderer's cache: right-clicking it on the server hands the opening over to
 * {@link WandererWork}.
 */
public class OrphanCacheBlock extends Block {

    public OrphanCacheBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Both sides report SUCCESS, but only the server, where the player is a ServerPlayer,
        // opens the cache.
        if (player instanceof ServerPlayer server) WandererWork.openCache(server, pos);
        return InteractionResult.SUCCESS;
    }

    /**
     * The lines a probe shows for the cache: whether the cache of this region was
     * already given, and how many of the five orphan records the client's progress
     * holds. Read-only; it changes nothing.
     */
    public static List<Component> probe(BlockPos pos) {
        Progress progress = ModCommon.client().progress();
        // Before the client has any progress, the probe shows no lines at all.
        if (progress == null) return List.of();
        int records = 0;
        // Record ids run from 1 to 5 and must match the 5 passed as the total below.
        for (int i = 1; i <= 5; i++) {
            if (progress.has("orphans/record/" + i)) records++;
        }
        String prefix = "message.unbound.wanderer.probe.";
        // The key depends only on the region of the x coordinate, so every cache in one region
        // shares the same "given" state.
        boolean got = progress.has(WandererWork.cacheKey(Wanderer.region(pos.getX())));
        return List.of(
                Component.translatable(prefix
                        + (got ? "given" : "waits"))
                        .withStyle(got ? ChatFormatting.GRAY
                                : ChatFormatting.AQUA),
                Component.translatable(prefix + "records",
                        records, 5)
                        .withStyle(ChatFormatting.GRAY));
    }
}
