// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.AdvancementToast: one of the game's own toasts.
package net.minecraft.client.gui.components.toasts;

public class AdvancementToast implements Toast {
}
