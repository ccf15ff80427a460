/*
 * Callback for an addon's own effect: tick gets the level, the running event and the players it
 * should act on, while start and end have empty defaults, so only tick must be written.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface CustomEffect {
	void tick(ServerLevel level, Running running, List<ServerPlayer> audience);

	default void start(ServerLevel level, Running running) {
	}

	default void end(ServerLevel level, Running running) {
	}
}
