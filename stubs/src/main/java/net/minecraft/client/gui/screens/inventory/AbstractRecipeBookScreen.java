// Stand-in for the host type net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen (skeleton; members come from the callers).
package net.minecraft.client.gui.screens.inventory;

public class AbstractRecipeBookScreen<T> {
}
