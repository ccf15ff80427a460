// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's game mode, passing player actions to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private boolean survival = true;

    /** Whether the local player can take damage: true in survival and adventure. */
    public boolean canHurtPlayer() {
        return survival;
    }

    public void setSurvival(boolean survival) {
        this.survival = survival;
    }

    /** Tells the server a menu button was pressed; the stand-in has no server connection. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    /** Tells the server about a click on a menu slot; the stand-in has no server connection. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
    }
}
