/*
 * Four event hubs that fire a Listener with the level and the Running snapshot when a scheduled
 * world event or weather starts or ends. Callers register on the hub they need.
 */
package me.welbevik.unbound.api.worldevent;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.server.level.ServerLevel;

public final class WorldEventEvents {
	public static final Event<Listener> EVENT_STARTED = new Event<>();
	public static final Event<Listener> EVENT_ENDED = new Event<>();

	public static final Event<Listener> WEATHER_STARTED = new Event<>();
	public static final Event<Listener> WEATHER_ENDED = new Event<>();

	private WorldEventEvents() {
	}

	@FunctionalInterface
	public interface Listener {
		void on(ServerLevel level, Running running);
	}
}
