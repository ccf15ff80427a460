// Stand-in for Fabric API's net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent: called when a client has received the synced recipes.
package net.fabricmc.fabric.api.client.recipe.v1.sync;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.recipe.v1.sync.SynchronizedRecipes;
import net.minecraft.client.Minecraft;

@FunctionalInterface
public interface ClientRecipeSynchronizedEvent {
    Event<ClientRecipeSynchronizedEvent> EVENT = EventFactory.createArrayBacked(ClientRecipeSynchronizedEvent.class, listeners -> (client, recipes) -> {
        for (ClientRecipeSynchronizedEvent listener : listeners) {
            listener.onRecipesSynchronized(client, recipes);
        }
    });

    void onRecipesSynchronized(Minecraft client, SynchronizedRecipes recipes);
}
