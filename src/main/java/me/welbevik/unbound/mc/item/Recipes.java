/*
 * Thin static wrappers over the server level's recipe manager, recipe ingredients, the built-in
 * item registry's tags and crafting remainders. The ingredient helpers come in two shapes:
 * ingredients keeps only filled ingredients, while cells keeps every grid position. Both keep the
 * order the recipe reports.
 */
package me.welbevik.unbound.mc.item;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Recipe manager, ingredient and item tag helpers. */
public final class Recipes {

    private Recipes() {}

    public static Optional<RecipeHolder<?>> byKey(ServerLevel level, ResourceKey<Recipe<?>> key) {
        // The lookup uses only the key's location, so the registry part of the key is ignored.
        return level.getRecipeManager().byKey(key.location());
    }

    public static Collection<RecipeHolder<?>> all(ServerLevel level) {
        return level.getRecipeManager().getRecipes();
    }

    /**
     * The manager is typed as Object, so callers must cast it to use it.
     */
    public static Object manager(ServerLevel level) {
        return level.getRecipeManager();
    }

    /** The non-empty ingredients, or null when the recipe is incomplete. */
    public static @Nullable List<Ingredient> ingredients(CraftingRecipe recipe) {
        // Null here marks an incomplete recipe apart from a complete one whose result list happens
        // to be empty.
        if (recipe.isIncomplete()) {
            return null;
        }

        final List<Ingredient> result = new ArrayList<>();
        for (final Ingredient ingredient : recipe.getIngredients()) {
            // Blank ingredients are skipped, so a shaped 3 by 3 recipe with 5 filled cells yields
            // 5 entries.
            if (!ingredient.isEmpty()) {
                result.add(ingredient);
            }
        }
        return result;
    }

    /** Every grid cell in order, with empty cells as {@code Optional.empty()}. */
    public static List<Optional<Ingredient>> cells(ShapedRecipe recipe) {
        final List<Optional<Ingredient>> result = new ArrayList<>();
        for (final Ingredient ingredient : recipe.getIngredients()) {
            // Positions are kept: a 2 by 2 shaped recipe with one blank cell gives four entries,
            // one of them empty.
            result.add(ingredient.isEmpty() ? Optional.empty() : Optional.of(ingredient));
        }
        return result;
    }

    public static <I extends RecipeInput> ItemStack assemble(Recipe<I> recipe, I input, Level level) {
        // The level's registry access is passed through; ModRecipe implementations ignore it.
        return recipe.assemble(input, level.registryAccess());
    }

    /** The distinct items an ingredient matches. */
    public static java.util.stream.Stream<Holder<Item>> items(Ingredient ingredient) {
        // Several matching stacks of the same item collapse into one holder.
        return java.util.Arrays.stream(ingredient.getItems()).map(ItemStack::getItemHolder).distinct();
    }

    public static Holder<Item> holder(ItemStack stack) {
        return stack.getItemHolder();
    }

    /** The item tags of a stack. */
    public static java.util.stream.Stream<net.minecraft.tags.TagKey<Item>> tags(ItemStack stack) {
        return stack.getTags();
    }

    public static java.util.stream.Stream<net.minecraft.core.HolderSet.Named<Item>> itemTags() {
        // The registry yields pairs of tag key and named set; only the set is kept.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getTags().map(Pair::getSecond);
    }

    public static Optional<net.minecraft.core.HolderSet.Named<Item>> itemTag(net.minecraft.tags.TagKey<Item> key) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(key);
    }

    /** What crafting leaves behind after {@code material}; empty when it is fully consumed. */
    public static ItemStack remainder(ItemStack material) {
        final Item remaining = material.getItem().getCraftingRemainingItem();
        // A null remainder means nothing is left, shown as the empty stack.
        return (remaining == null) ? ItemStack.EMPTY : new ItemStack(remaining);
    }

    public static void award(ServerPlayer player, List<ResourceKey<Recipe<?>>> keys) {
        // Keys are reduced to their locations before being awarded.
        player.awardRecipesByKey(keys.stream().map(ResourceKey::location).toList());
    }

    public static int cookTime(AbstractCookingRecipe recipe) {
        return recipe.getCookingTime();
    }
}
