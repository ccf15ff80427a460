// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a crafting recipe with a fixed pattern.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /// The data form: the pattern's rows of one-character symbols (a space for an empty cell), each symbol's
    /// ingredient in the key, and the result.
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(recipe -> recipe.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(recipe -> recipe.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(recipe -> recipe.result)
    ).apply(i, ShapedRecipe::new));
    private final Map<String, Ingredient> key;
    private final List<String> pattern;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStackTemplate result;

    public ShapedRecipe(Map<String, Ingredient> key, List<String> pattern, ItemStackTemplate result) {
        this.key = Map.copyOf(key);
        this.pattern = List.copyOf(pattern);
        // Rows are not checked for equal length or trimmed of blank edges here, as Minecraft's
        // pattern parsing does.
        this.width = pattern.getFirst().length();
        this.height = pattern.size();
        this.ingredients = pattern.stream().flatMap(row -> row.chars()
                .mapToObj(symbol -> Optional.ofNullable(key.get(String.valueOf((char) symbol))))).toList();
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) {
            return false;
        }
        // Only the pattern as written is tried; Minecraft also accepts its left-right mirror.
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack stack = input.getItem(i);
            Optional<Ingredient> want = ingredients.get(i);
            if (want.isPresent() ? !want.get().test(stack) : !stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }
}
