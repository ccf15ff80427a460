package me.welbevik.unbound.space.station.own;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import me.welbevik.unbound.registry.ModRecipes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * One zero-g forging recipe: one to {@link #MAX_INGREDIENTS 4} inputs (an {@link Ingredient}, so tags and exact items both work),
 * each with a count; an item result; a forging time; optional colors and a viewer key.
 */
public record ForgeRecipe(List<Input> ingredients, ItemStackTemplate result, int time, List<String> colors, String key) implements Recipe<SingleRecipeInput> {

	/** The default forging time, in ticks. */
	public static final int TIME = 240;

	/**
	 * How many of an input with {@code quantity} are needed at the given {@code reduction}: rounded up, never below one.
	 */
	public static int need(final int quantity, final float reduction) {
		// The small subtraction keeps float error from rounding up. Quantity 4 at reduction 0.25
		// gives 4 × 0.75 = 3.0, less 0.0001, ceil 3 rather than 4. Quantity 3 at 0.5 gives 1.5,
		// which rounds up to 2. A reduction of 1 gives 0, raised to 1.
		return Math.max(1, (int) Math.ceil(quantity * (1f - reduction) - 0.0001f));
	}

	public static final int MAX_INGREDIENTS = 4;

	/** One ingredient slot: what may go in, how many. */
	public record Input(Ingredient ingredient, int count) {

		/**
		 * A missing count means 1. Zero or a negative count fails to decode.
		 */
		public static final Codec<Input> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Ingredient.CODEC.fieldOf("ingredient").forGetter(Input::ingredient),
				ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(Input::count)
		).apply(instance, Input::new));

		public static final StreamCodec<RegistryFriendlyByteBuf, Input> STREAM_CODEC = StreamCodec.composite(
				Ingredient.CONTENTS_STREAM_CODEC, Input::ingredient,
				ByteBufCodecs.VAR_INT, Input::count,
				Input::new
		);

	}

	/**
	 * Data files must give one to four inputs. Time defaults to 240 ticks and must be positive.
	 * Colors default to empty and key to "", and an empty key adds no viewer note.
	 */
	public static final MapCodec<ForgeRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Input.CODEC.listOf(1, MAX_INGREDIENTS).fieldOf("ingredients").forGetter(ForgeRecipe::ingredients),
			ItemStackTemplate.CODEC.fieldOf("result").forGetter(ForgeRecipe::result),
			ExtraCodecs.POSITIVE_INT.optionalFieldOf("time", TIME).forGetter(ForgeRecipe::time),
			Codec.STRING.listOf().optionalFieldOf("colors", List.of()).forGetter(ForgeRecipe::colors),
			Codec.STRING.optionalFieldOf("key", "").forGetter(ForgeRecipe::key)
	).apply(instance, ForgeRecipe::new));

	/**
	 * Over the network the lists are capped at 4 inputs and 8 colors. Here count and time are
	 * plain varints with no positivity check.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRecipe> STREAM_CODEC = StreamCodec.composite(
			Input.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_INGREDIENTS)), ForgeRecipe::ingredients,
			ItemStackTemplate.STREAM_CODEC, ForgeRecipe::result,
			ByteBufCodecs.VAR_INT, ForgeRecipe::time,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), ForgeRecipe::colors,
			ByteBufCodecs.STRING_UTF8, ForgeRecipe::key,
			ForgeRecipe::new
	);

	public static final RecipeSerializer<ForgeRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	/**
	 * The recipe's output stack.
	 */
	public ItemStack output() {
		// Builds a new stack on each call, so callers may change it freely.
		return this.result.create();
	}

	@Override
	public boolean matches(final SingleRecipeInput input, final Level level) {
		return false; // driven by the forge itself, not the vanilla recipe-matching loop
	}

	@Override
	public ItemStack assemble(final SingleRecipeInput input) {
		return this.output();
	}

	/**
	 * Special, so the recipe book does not unlock or list it on its own.
	 */
	public boolean isSpecial() {
		return true;
	}

	public boolean showNotification() {
		return false;
	}

	public String group() {
		return "";
	}

	public RecipeSerializer<ForgeRecipe> getSerializer() {
		return SERIALIZER;
	}

	public RecipeType<ForgeRecipe> getType() {
		return ModRecipes.FORGING.get();
	}

	/**
	 * The recipe book cannot place this recipe into a grid.
	 */
	public PlacementInfo placementInfo() {
		return PlacementInfo.NOT_PLACEABLE;
	}

	public RecipeBookCategory recipeBookCategory() {
		return RecipeBookCategories.CRAFTING_MISC;
	}

}
