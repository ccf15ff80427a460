// Stand-in for the host type net.minecraft.client.gui.screens.recipebook.RecipeBookComponent (skeleton; members come from the callers).
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent<T> {
}
