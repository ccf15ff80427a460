// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes: the vanilla recipe types the mod adds stations to.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class RecipeTypes {
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            IRecipeType.create(Identifier.withDefaultNamespace("crafting"), (Class) RecipeHolder.class);
    public static final IRecipeType<RecipeHolder<SmeltingRecipe>> SMELTING =
            IRecipeType.create(Identifier.withDefaultNamespace("smelting"), (Class) RecipeHolder.class);
    public static final IRecipeType<ItemStack> SMELTING_FUEL =
            IRecipeType.create(Identifier.withDefaultNamespace("fuel"), ItemStack.class);
}
