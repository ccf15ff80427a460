// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RecipesReceivedEvent: posted when a client has received the synced recipes, keyed by recipe id.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.Event;

public class RecipesReceivedEvent extends Event {
    private final Map<Identifier, RecipeHolder<?>> recipes;

    public RecipesReceivedEvent(Map<Identifier, RecipeHolder<?>> recipes) {
        this.recipes = Collections.unmodifiableMap(new LinkedHashMap<>(recipes));
    }

    public Map<Identifier, RecipeHolder<?>> getRecipeMap() {
        return recipes;
    }
}
