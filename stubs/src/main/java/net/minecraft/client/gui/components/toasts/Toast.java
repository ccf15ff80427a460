// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: a notice that slides in at the top right.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
