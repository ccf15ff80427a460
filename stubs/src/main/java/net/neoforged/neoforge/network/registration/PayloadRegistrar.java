// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: keeps a mod's payload types and codecs for one protocol version, and hands them and the server handlers to the network.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    /**
     * Here the version is only kept and returned; NeoForge sends it to the other side to check
     * that both match.
     */
    private final String version;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toClient = new LinkedHashMap<>();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toServer = new LinkedHashMap<>();

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        claim(type);
        toClient.put(type, codec);
        NetworkRegistry.register(type, codec, null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        claim(type);
        toServer.put(type, codec);
        NetworkRegistry.register(type, codec, handler);
        return this;
    }

    private void claim(CustomPacketPayload.Type<?> type) {
        if (toClient.containsKey(type) || toServer.containsKey(type)) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    public Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toClient() {
        return Collections.unmodifiableMap(toClient);
    }

    public Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> toServer() {
        return Collections.unmodifiableMap(toServer);
    }
}
