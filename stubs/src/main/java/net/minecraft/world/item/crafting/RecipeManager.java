// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the recipes a server loads from its data packs, looked up by id and type.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /// Loads the data packs' recipes (data/<namespace>/recipe/<path>.json, the id <namespace>:<path>), each read by
    /// the codec of the serializer its "type" names; a file that does not read is reported and left out. Of the game's
    /// own types the stand-in has the shaped crafting recipe alone; recipes of its other types are not read.
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        recipes.clear();
        manager.listResources("recipe", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(path -> path.substring("recipe/".length(), path.length() - ".json".length()));
            try (Reader in = resource.openAsReader()) {
                JsonElement json = JsonParser.parseReader(in);
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(
                        Identifier.parse(json.getAsJsonObject().get("type").getAsString()));
                if (serializer == null) return;
                Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
                add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse recipe {} from {}", id, file, e);
            }
        });
    }

    public void add(RecipeHolder<?> recipe) {
        recipes.add(recipe);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return recipes.stream().filter(r -> r.id().equals(key)).findFirst();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, net.minecraft.world.level.Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }

    public static <I extends RecipeInput, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        return (input, level) -> level.recipeAccess().getRecipeFor(type, input, level);
    }

    @FunctionalInterface
    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, net.minecraft.server.level.ServerLevel level);
    }
}
