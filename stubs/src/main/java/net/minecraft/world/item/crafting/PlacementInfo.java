// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo: how a recipe's ingredients lie on a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

    private final List<Ingredient> ingredients;
    private final boolean impossibleToPlace;

    private PlacementInfo(List<Ingredient> ingredients, boolean impossibleToPlace) {
        this.ingredients = ingredients;
        this.impossibleToPlace = impossibleToPlace;
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients), ingredients.isEmpty());
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public boolean isImpossibleToPlace() {
        return impossibleToPlace;
    }
}
