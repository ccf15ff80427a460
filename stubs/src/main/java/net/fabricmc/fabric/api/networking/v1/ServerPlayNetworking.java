// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: keeps the server's payload receivers by type and hands them delivered payloads.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    private static final List<Sent> SENT = new ArrayList<>();

    // A receiver needs its type registered first; false when the type already has one.
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for the server");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> receivers() {
        return Collections.unmodifiableMap(RECEIVERS);
    }

    // What the network would do on arrival: the receiver for the payload's type gets it; false when there is none.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    // There is no network: a sent payload is only recorded.
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Sent(player, payload));
    }

    public static List<Sent> sent() {
        return Collections.unmodifiableList(SENT);
    }

    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
