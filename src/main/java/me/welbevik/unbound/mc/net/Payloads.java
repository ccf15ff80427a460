package me.welbevik.unbound.mc.net;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;

/**
 * Utilities for raw {@link CustomPacketPayload} packets.
 */
public final class Payloads {
    /**
     * Only static helpers live here, so the constructor is private to stop instances.
     */
    private Payloads() {
    }

    /**
     * Builds a custom payload packet to send to a client.
     *
     * @param level the level; not used when building the packet
     * @param payload the payload object to send
     * @return a packet to send to the client
     */
    public static Packet<? super ClientGamePacketListener> toClient(Level level, CustomPacketPayload payload) {
        // The level argument is never read; the packet carries the payload unchanged.
        return new ClientboundCustomPayloadPacket(payload);
    }
}
