// Stand-in for the host type net.minecraft.client.gui.components.toasts.TutorialToast (skeleton; members come from the callers).
package net.minecraft.client.gui.components.toasts;

public class TutorialToast {
}
