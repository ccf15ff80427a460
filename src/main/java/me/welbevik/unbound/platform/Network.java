package me.welbevik.unbound.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Our channel, provided by the platform's backend. */
public interface Network {
    /**
     * Sends without asking canSend; sendIfAccepted checks first.
     */
    void sendToPlayer(ServerPlayer to, CustomPacketPayload payload);

    /** Whether this client can receive payloads of {@code type}. The default accepts all. */
    default boolean canSend(ServerPlayer to, CustomPacketPayload.Type<?> type) {
        return true;
    }

    /** Send only to clients that are connected and can receive it. */
    default void sendIfAccepted(ServerPlayer to, CustomPacketPayload payload) {
        // A player whose connection is null is skipped. A false canSend also drops the payload
        // without notice.
        if (to.connection != null && canSend(to, payload.type()))
            sendToPlayer(to, payload);
    }

    void sendToServer(CustomPacketPayload payload);
}
