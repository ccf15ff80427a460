// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket: a game state change for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type NO_RESPAWN_BLOCK_AVAILABLE = new Type(0);

    public record Type(int id) {
    }
}
