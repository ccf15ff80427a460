// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client end of the connection, handling packets from the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

public class ClientPacketListener {
    /** Spawns the packet's particles; particles are not shown by the stand-in. */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }
}
