// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.TutorialToast: one of the game's own toasts.
package net.minecraft.client.gui.components.toasts;

public class TutorialToast implements Toast {
}
