// Stand-in for Minecraft's debug overlay settings (net.minecraft.client.gui.components.debug): whether the debug overlay shows.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntryList {
    private boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
