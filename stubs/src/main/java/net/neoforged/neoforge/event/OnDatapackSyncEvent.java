// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: keeps the recipe types listeners ask to send to clients.
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    public void sendRecipes(Collection<? extends RecipeType<?>> types) {
        recipeTypes.addAll(types);
    }

    public Set<RecipeType<?>> getRecipeTypes() {
        return Collections.unmodifiableSet(recipeTypes);
    }
}
