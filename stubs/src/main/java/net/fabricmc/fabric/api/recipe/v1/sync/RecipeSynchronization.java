// Stand-in for Fabric API's net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization: keeps the recipe serializers whose recipes are sent to clients.
package net.fabricmc.fabric.api.recipe.v1.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.crafting.RecipeSerializer;

public final class RecipeSynchronization {
    private static final List<RecipeSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static void synchronizeRecipeSerializer(RecipeSerializer<?> serializer) {
        SERIALIZERS.add(serializer);
    }

    public static List<RecipeSerializer<?>> synchronizedSerializers() {
        return Collections.unmodifiableList(SERIALIZERS);
    }
}
