package me.welbevik.unbound.fabric.platform;

import me.welbevik.unbound.platform.Network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Our channel over Fabric API's play networking; the payload types are registered in ModFabric. */
public final class FabricNetwork implements Network {
    @Override
    public void sendToPlayer(final ServerPlayer to, final CustomPacketPayload payload) {
        ServerPlayNetworking.send(to, payload);
    }

    @Override
    public void sendToServer(final CustomPacketPayload payload) {
        // Client-only class: it is first loaded here, and only the client sends to the server.
        ClientPlayNetworking.send(payload);
    }
}
