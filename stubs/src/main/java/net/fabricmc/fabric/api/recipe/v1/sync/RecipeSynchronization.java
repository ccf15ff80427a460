// Stand-in for the host type net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization (skeleton; members come from the callers).
package net.fabricmc.fabric.api.recipe.v1.sync;

public class RecipeSynchronization {
}
