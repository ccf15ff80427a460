package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.machine.crushing.Crushing;
import me.welbevik.unbound.mc.env.Env;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Appends {@link Env#reloader()} to the server's reload listeners, so the environment
 * rules are reloaded together with the other server resources, and the crusher's rulebook after the recipes.
 */
@Mixin(value = ReloadableServerResources.class, priority = 100)
public abstract class EnvReloadMixin {

    @ModifyReturnValue(method = "listeners", at = @At("RETURN"))
    private List<PreparableReloadListener> unbound$environment(List<PreparableReloadListener> listeners) {
        // The list is copied first because the returned list may not accept add.
        List<PreparableReloadListener> own = new ArrayList<>(listeners);
        own.add(Env.reloader());
        // The server's own crusher and forge books, from the recipes it just loaded: the client's recipe sync fills
        // them only where a client runs.
        RecipeManager recipes = ((ReloadableServerResources) (Object) this).getRecipeManager();
        own.add((ResourceManagerReloadListener) resources -> Crushing.load(recipes.getRecipes(), "server"));
        // The result is unmodifiable, and List.copyOf throws if Env.reloader() returned null.
        return List.copyOf(own);
    }
}
