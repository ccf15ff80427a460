// Stand-in for REI's me.shedaniel.rei.api.client.registry.screen.OverlayRendererProvider: told when REI's overlay starts and stops drawing through it.
package me.shedaniel.rei.api.client.registry.screen;

import me.shedaniel.rei.api.client.gui.compat.GuiGraphics;

public interface OverlayRendererProvider {
    interface Sink {
        void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);

        void lateRender(GuiGraphics graphics, int mouseX, int mouseY, float delta);
    }

    default void onApplied(Sink sink) {
    }

    default void onRemoved() {
    }
}
