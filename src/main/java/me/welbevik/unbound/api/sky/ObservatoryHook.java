/*
 * Callback an addon supplies for an observatory use, given the player, server level and block
 * position, returning a boolean.
 */
package me.welbevik.unbound.api.sky;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * An observatory behavior an addon adds.
 */
@FunctionalInterface
public interface ObservatoryHook {
    boolean use(ServerPlayer player, ServerLevel level, BlockPos pos);
}
