// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration: keeps the recipes and item info pages a plugin adds.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class IRecipeRegistration {
    public record ItemInfo(ItemStack stack, List<Component> lines) {
    }

    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final List<ItemInfo> itemInfo = new ArrayList<>();

    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipeList) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(recipeList);
    }

    /**
     * The lines are only kept here; JEI turns them into an information page for the stack.
     */
    public void addItemStackInfo(ItemStack stack, Component... descriptionComponents) {
        itemInfo.add(new ItemInfo(stack, List.of(descriptionComponents)));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(IRecipeType<T> recipeType) {
        return (List<T>) recipes.getOrDefault(recipeType, List.of());
    }

    public List<ItemInfo> getItemStackInfo() {
        return itemInfo;
    }
}
