/*
 * Implements the mod's Network channel by handing each payload straight to NeoForge's
 * PacketDistributor: one call sends from the server to a single player, the other sends from the
 * client to the server.
 */
package me.welbevik.unbound.neoforge.platform;

import me.welbevik.unbound.platform.Network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

// Our channel over NeoForge's PacketDistributor.
// The payload types are registered in ModNeoForge.payloads.
public final class NeoForgeNetwork implements Network {

    @Override
    public void sendToPlayer(final ServerPlayer to, final CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(to, payload);
    }

    @Override
    public void sendToServer(final CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
