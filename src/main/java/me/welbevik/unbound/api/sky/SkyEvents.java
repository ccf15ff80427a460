/*
 * Two server-side sky events. One carries the player, the completed constellation's id and the
 * telescope used. The other carries the player, a discovered body's id and its BodyKind.
 */
package me.welbevik.unbound.api.sky;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * What the sky reports back, fired on the server.
 */
public final class SkyEvents {
    private SkyEvents() {
    }

    public static final Event<ConstellationCompleted> CONSTELLATION_COMPLETED = new Event<>();

    public static final Event<BodyDiscovered> BODY_DISCOVERED = new Event<>();

    @FunctionalInterface
    public interface ConstellationCompleted {
        void onCompleted(ServerPlayer player, Identifier constellation, Telescope at);
    }

    @FunctionalInterface
    public interface BodyDiscovered {
        void onDiscovered(ServerPlayer player, Identifier bodyId, BodyKind kind);
    }
}
