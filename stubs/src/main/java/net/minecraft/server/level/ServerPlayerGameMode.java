// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a server player's game mode handling.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }
}
