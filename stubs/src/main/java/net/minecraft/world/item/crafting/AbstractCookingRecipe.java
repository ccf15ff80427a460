// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe: a furnace-like recipe with a cooking time.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStackTemplate result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient input, ItemStackTemplate result, float experience, int cookingTime) {
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public int cookingTime() {
        return cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.create();
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(java.util.List.of(input));
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Every cooking recipe here lands in the furnace misc tab; in Minecraft the tab follows
        // the recipe's cooking book category.
        return RecipeBookCategories.FURNACE_MISC;
    }
}
