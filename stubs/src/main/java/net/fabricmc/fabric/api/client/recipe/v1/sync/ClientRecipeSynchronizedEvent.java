// Stand-in for the host type net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.recipe.v1.sync;

public class ClientRecipeSynchronizedEvent {
}
