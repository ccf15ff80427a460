// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: the data-pack resources the server (re)loads and the listeners that read them.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.crafting.RecipeManager;

public class ReloadableServerResources {
    private final RecipeManager recipes;

    public ReloadableServerResources(RecipeManager recipes) {
        this.recipes = recipes;
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    /** The host's own listeners (of the stand-in's, the recipes); mods append theirs. */
    public List<PreparableReloadListener> listeners() {
        return List.of(recipes);
    }
}
