/*
 * Registers the existing vanilla transmute serializer instance under crafting_transmute through
 * the given registrar.
 */
package me.welbevik.unbound.mc.item;

import me.welbevik.unbound.registry.Registrar;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.TransmuteRecipe;

/** Registers the transmute recipe serializer. */
public final class VersionRecipes {

    private VersionRecipes() {}

    public static void register(
            Registrar<RecipeSerializer<?>> ids) {
        ids.register("crafting_transmute", k -> TransmuteRecipe.SERIALIZER);
    }
}
