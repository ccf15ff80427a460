// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the payload types the mods registered with their codecs, and each side's handlers, which the network hands what arrives.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jspecify.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_CLIENT = new LinkedHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> SERVER_HANDLERS = new LinkedHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> CLIENT_HANDLERS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, @Nullable IPayloadHandler<?> serverHandler) {
        if (serverHandler == null) {
            TO_CLIENT.put(type, codec);
        } else {
            TO_SERVER.put(type, codec);
            SERVER_HANDLERS.put(type, serverHandler);
        }
    }

    /// The client's handlers, as the client registered them (RegisterClientPayloadHandlersEvent).
    public static void registerClientHandlers(Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> handlers) {
        CLIENT_HANDLERS.putAll(handlers);
    }

    /// The codec registered for a payload type going to the server (toServer) or to the client; null when there is none.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> codec(CustomPacketPayload.Type<T> type, boolean toServer) {
        return (StreamCodec<? super RegistryFriendlyByteBuf, T>) (toServer ? TO_SERVER : TO_CLIENT).get(type);
    }

    // What the network does on arrival: the handler the receiving side registered for the payload's type gets it; false when there is none.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload, boolean toServer, IPayloadContext context) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) (toServer ? SERVER_HANDLERS : CLIENT_HANDLERS).get(payload.type());
        if (handler == null) {
            return false;
        }
        handler.handle(payload, context);
        return true;
    }
}
