package me.welbevik.unbound.machine.assembly;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * What an assembler's card says: the recipe by name, its result, and the
 * ingredients it needs as counted sample stacks.
 *
 * <p>Equality is the recipe and result alone.
 */
public record RecipeCard(String recipe, ItemStack result, List<ItemStack> needs) {
    /**
     * Stored as the recipe id string, the result stack and the counted needs.
     */
    public static final Codec<RecipeCard> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("recipe").forGetter(RecipeCard::recipe),
            ItemStack.CODEC.fieldOf("result").forGetter(RecipeCard::result),
            ItemStack.CODEC.listOf().fieldOf("needs").forGetter(RecipeCard::needs)
    ).apply(instance, RecipeCard::new));

    /**
     * Reuses CODEC for network sync.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeCard> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    @Override
    public boolean equals(final Object other) {
        // needs is ignored. ItemStack.matches compares item, count and components.
        return other instanceof RecipeCard card
                && card.recipe.equals(this.recipe)
                && ItemStack.matches(card.result, this.result);
    }

    @Override
    public int hashCode() {
        // Hashes the recipe alone, which stays consistent with equals because equal cards share
        // the recipe.
        return this.recipe.hashCode();
    }
}
