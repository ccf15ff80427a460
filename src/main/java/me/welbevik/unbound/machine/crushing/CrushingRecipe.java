package me.welbevik.unbound.machine.crushing;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * An explicit crusher recipe: anything the ingredient accepts becomes the result. Tried before every
 * {@link TagCrushingRecipe}, so it can also name an exception to a rule.
 */
public record CrushingRecipe(Ingredient ingredient, ItemStackTemplate result, int time) implements CrusherRecipe {
    public static final MapCodec<CrushingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Ingredient.CODEC.fieldOf("ingredient").forGetter(CrushingRecipe::ingredient),
                    ItemStackTemplate.CODEC.fieldOf("result").forGetter(CrushingRecipe::result),
                    ExtraCodecs.POSITIVE_INT
                            .optionalFieldOf("time", Crushing.TIME)
                            .forGetter(CrushingRecipe::time))
            .apply(instance, CrushingRecipe::new));
    /**
     * Over the network the time is a plain VarInt, and the JSON range check doesn't apply there.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Ingredient.CONTENTS_STREAM_CODEC,
                    CrushingRecipe::ingredient,
                    ItemStackTemplate.STREAM_CODEC,
                    CrushingRecipe::result,
                    ByteBufCodecs.VAR_INT,
                    CrushingRecipe::time,
                    CrushingRecipe::new);
    public static final RecipeSerializer<CrushingRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    @Override
    public ItemStack crush(ItemStack input) {
        // The result is made fresh on every call, so a caller may change or keep it.
        return !input.isEmpty() && ingredient.test(input) ? result.create() : ItemStack.EMPTY;
    }

    public RecipeSerializer<CrushingRecipe> getSerializer() {
        return SERIALIZER;
    }
}
