// Stand-in for the host type net.minecraft.client.gui.components.toasts.AdvancementToast (skeleton; members come from the callers).
package net.minecraft.client.gui.components.toasts;

public class AdvancementToast {
}
