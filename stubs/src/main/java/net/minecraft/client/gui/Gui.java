// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the open screen, the HUD and the toasts.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private final ToastManager toastManager = new ToastManager();
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed) and opens the new one (added, then sized to the window, if there is one). */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            Window window = minecraft.getWindow();
            if (window != null) next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            else next.init(next.width, next.height);
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
