// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; sending does nothing.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.player = player;
    }

    /**
     * Sending does nothing in this stub, where Minecraft's sends the packet to the client.
     */
    public void send(Packet<?> packet) {
    }

    public int latency() {
        return 0;
    }

    public boolean hasClientLoaded() {
        return true;
    }

    public void resetPosition() {
    }
}
