package me.welbevik.unbound.mc.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * GUI drawing calls whose form differs between host versions.
 */
public final class Gfx {
    private Gfx() {
    }

    /**
     * Starts a new layer, so whatever is drawn next sits on top of everything drawn so far.
     */
    public static void layer(GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
    }
}
