// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: keeps the crafting stations added per recipe type.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.item.ItemStack;

public class IRecipeCatalystRegistration {
    /**
     * Only stored here; JEI lists these stations beside the category.
     */
    private final Map<IRecipeType<?>, List<ItemStack>> stations = new LinkedHashMap<>();

    public void addCraftingStation(IRecipeType<?> recipeType, ItemStack... catalysts) {
        stations.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(List.of(catalysts));
    }
}
