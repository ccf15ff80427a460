// Stand-in for Architectury's dev.architectury.event.events.client.ClientGuiEvent: the screen events the mod listens to.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ClientGuiEvent {
    @FunctionalInterface
    public interface ScreenRenderPost {
        void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
    }

    public static final Event<ScreenRenderPost> RENDER_POST = new Event<>();
}
