/*
 * Reports whether the client's debug overlay is currently visible, read from the running client
 * instance.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.client.Minecraft;

public final class HudState {
    private HudState() {
    }

    public static boolean debugShown() {
        return Minecraft.getInstance().debugEntries.isOverlayVisible();
    }
}
