// Stand-in for REI's me.shedaniel.rei.api.client.gui.compat.GuiGraphics: REI's wrapper around the game's graphics.
package me.shedaniel.rei.api.client.gui.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GuiGraphics {
    private final GuiGraphicsExtractor graphics;

    private GuiGraphics(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public static GuiGraphics of(GuiGraphicsExtractor graphics) {
        return new GuiGraphics(graphics);
    }
}
