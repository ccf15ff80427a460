// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, with its movement input.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /// The player this client controls moves on this client.
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }
}
