package me.welbevik.unbound.mc.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;

/** Custom recipe that assembles without a registry lookup and fits any grid size. */
public interface ModRecipe<I extends RecipeInput> extends Recipe<I> {

    /**
     * Implementations build the result from the input alone, and the registry-aware overload
     * forwards here.
     */
    ItemStack assemble(I container);

    /** The group name that {@code getGroup} forwards to. */
    String group();

    @Override
    default ItemStack assemble(I input, HolderLookup.Provider registries) {
        return this.assemble(input);
    }

    @Override
    default boolean canCraftInDimensions(int width, int height) {
        // Any grid size is accepted, so size checks are left to the recipe's own matching.
        return true;
    }

    @Override
    default ItemStack getResultItem(HolderLookup.Provider registries) {
        // Always empty; the real result comes only from assemble.
        return ItemStack.EMPTY;
    }

    @Override
    default String getGroup() {
        return this.group();
    }

    PlacementInfo placementInfo();

    RecipeBookCategory recipeBookCategory();

    /** Wraps a map codec and a stream codec as a recipe serializer. */
    static <T extends Recipe<?>> RecipeSerializer<T> serializer(
            MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> stream) {
        // The returned serializer hands back the same two codec instances on every call.
        return new RecipeSerializer<>() {

            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
                return stream;
            }
        };
    }
}
