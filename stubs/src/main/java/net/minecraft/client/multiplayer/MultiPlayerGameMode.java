// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's game mode, passing player actions to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private boolean survival = true;
    private final List<int[]> buttonClicks = new ArrayList<>();

    /** Whether the local player can take damage: true in survival and adventure. */
    public boolean canHurtPlayer() {
        return survival;
    }

    /** Tells the server a menu button was pressed; the stand-in has no server connection and keeps {containerId, buttonId}. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    public List<int[]> buttonClicks() {
        return Collections.unmodifiableList(buttonClicks);
    }

    /** Tells the server about a click on a menu slot; the stand-in has no server connection. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
    }
}
