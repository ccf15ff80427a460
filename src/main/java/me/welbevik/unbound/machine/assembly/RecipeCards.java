package me.welbevik.unbound.machine.assembly;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.jspecify.annotations.Nullable;

/**
 * Reads crafting recipes as plain cells of ingredients, which is what a machine
 * holding nine items actually has to work with.
 */
public final class RecipeCards {
    /**
     * Recipes by result item, indexed once per recipe manager. A reload brings a
     * new manager, and the weak keys let the old index go.
     */
    private static final Map<RecipeManager, Map<Item, List<Plan>>> BY_RESULT =
            new WeakHashMap<>();

    /**
     * One crafting recipe, resolved to its grid.
     *
     * @param cells  one entry per grid slot, row by row. Empty cells are empty.
     * @param width  the grid's width.
     * @param height the grid's height.
     */
    public record Plan(RecipeHolder<CraftingRecipe> holder,
                       int width, int height,
                       List<Optional<Ingredient>> cells) {
        public CraftingRecipe recipe() {
            return this.holder.value();
        }

        /** The given stacks as a crafting input of this grid's size. */
        public CraftingInput input(final List<ItemStack> slots) {
            return CraftingInput.of(this.width, this.height, slots);
        }
    }

    private RecipeCards() {
    }

    /** Every recipe that would produce this item, in a stable order. */
    public static List<Plan> making(final ServerLevel level, final Item item) {
        // The first call for a recipe manager builds an index of every recipe. Later calls read
        // that index.
        return BY_RESULT.computeIfAbsent(level.recipeAccess(), manager -> index(level, manager))
                .getOrDefault(item, List.of());
    }

    private static Map<Item, List<Plan>> index(final ServerLevel level, final RecipeManager recipes) {
        final Map<Item, List<Plan>> map = new HashMap<>();
        for (final RecipeHolder<?> holder : recipes.getRecipes()) {
            final Plan plan = plan(holder);
            // Skips recipes plan() rejects and recipes whose sample result comes out empty.
            if (plan == null) continue;
            final ItemStack result = result(level, plan);
            if (result.isEmpty()) continue;
            map.computeIfAbsent(result.getItem(), i -> new ArrayList<>()).add(plan);
        }
        for (final List<Plan> plans : map.values()) {
            // Sorted by id string, so the order does not depend on the HashMap or the manager.
            plans.sort(Comparator.comparing(p -> p.holder().id().identifier().toString()));
        }
        return map;
    }

    /** Null for special recipes and anything that cannot be placed on a 3x3 grid. */
    public static @Nullable Plan plan(final RecipeHolder<?> holder) {
        if (!(holder.value() instanceof CraftingRecipe recipe) || recipe.isSpecial()
                || recipe.placementInfo().isImpossibleToPlace()) {
            return null;
        }
        if (recipe instanceof ShapedRecipe shaped) {
            // Shaped recipes keep their own size and cells, empty ones included.
            return new Plan(asCrafting(holder), shaped.getWidth(), shaped.getHeight(), shaped.getIngredients());
        }
        // Anything else is laid out row by row, at most three wide.
        final List<Ingredient> needed = recipe.placementInfo().ingredients();
        // More than nine ingredients cannot fit on the grid.
        if (needed.isEmpty() || needed.size() > 9) {
            return null;
        }
        final int width = Math.min(3, needed.size());
        // This is ceil(n / width). Five ingredients give 3 × 2 = 6 cells with the last one empty,
        // and two give 2 × 1.
        final int height = (needed.size() + width - 1) / width;
        final List<Optional<Ingredient>> cells = new ArrayList<>(width * height);
        for (int i = 0; i < width * height; i++) {
            cells.add(i < needed.size() ? Optional.of(needed.get(i)) : Optional.empty());
        }
        return new Plan(asCrafting(holder), width, height, cells);
    }

    @SuppressWarnings("unchecked")
    private static RecipeHolder<CraftingRecipe> asCrafting(final RecipeHolder<?> holder) {
        // This holds because plan() only gets here after its instanceof CraftingRecipe check.
        return (RecipeHolder<CraftingRecipe>) holder;
    }

    /** Looked up by the recipe name written on a card. */
    public static @Nullable Plan byName(final ServerLevel level, final String name) {
        final Identifier id = Identifier.tryParse(name);
        // A malformed name resolves to no plan.
        if (id == null) {
            return null;
        }
        final ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
        // An unknown key and a non-crafting recipe both come out null.
        return level.recipeAccess().byKey(key).map(RecipeCards::plan).orElse(null);
    }

    /**
     * What the recipe would hand out for a sample of each ingredient. Empty if
     * the samples do not match or the recipe fails to assemble.
     */
    public static ItemStack result(final ServerLevel level, final Plan plan) {
        try {
            final List<ItemStack> slots = new ArrayList<>(plan.cells().size());
            for (final Optional<Ingredient> cell : plan.cells()) {
                slots.add(cell.map(RecipeCards::sample).orElse(ItemStack.EMPTY));
            }
            final CraftingInput input = plan.input(slots);
            return plan.recipe().matches(input, level) ? plan.recipe().assemble(input) : ItemStack.EMPTY;
        } catch (final RuntimeException e) {
            // A badly written recipe shows nothing rather than breaking the caller.
            return ItemStack.EMPTY;
        }
    }

    /**
     * The concrete item for an ingredient: the first one it accepts, or empty.
     */
    public static ItemStack sample(final Ingredient ingredient) {
        // Count 1.
        return ingredient.items().findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Freezes what a recipe needs, for a card.
     *
     * @return {@code null} if there is no result or any ingredient has no concrete sample.
     */
    public static @Nullable RecipeCard card(final ServerLevel level, final Plan plan) {
        final ItemStack result = result(level, plan);
        if (result.isEmpty()) {
            return null;
        }
        // Samples of the same item are merged into one counted stack.
        final List<ItemStack> needs = new ArrayList<>();
        for (final Optional<Ingredient> cell : plan.cells()) {
            if (cell.isEmpty()) continue;
            final ItemStack need = sample(cell.get());
            if (need.isEmpty()) {
                return null;
            }
            boolean merged = false;
            // Eight cobblestone cells become a single stack of 8.
            for (final ItemStack counted : needs) {
                if (ItemStack.isSameItemSameComponents(counted, need)) {
                    counted.grow(1);
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                needs.add(need);
            }
        }
        // Written in the same form that byName() parses back.
        return new RecipeCard(plan.holder().id().identifier().toString(), result, List.copyOf(needs));
    }
}
