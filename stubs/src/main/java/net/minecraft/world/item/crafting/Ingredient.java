// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: the items that may fill one recipe slot.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Reads only a list of item ids; Minecraft's codec also takes a single id or a tag and refuses
     * an empty list.
     */
    public static final Codec<Ingredient> CODEC = Codec.STRING.listOf().xmap(
            ids -> new Ingredient(ids.stream().map(Ingredient::item).toList()),
            ingredient -> ingredient.items.stream().map(Ingredient::id).toList());
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                buf.writeVarInt(ingredient.items.size());
                ingredient.items.forEach(item -> buf.writeUtf(id(item)));
            },
            buf -> {
                int n = buf.readVarInt();
                List<Item> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    items.add(item(buf.readUtf()));
                }
                return new Ingredient(items);
            });

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList());
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // An unknown id becomes air here, where Minecraft's codec fails to decode it and an
        // ingredient may not hold air.
        return item != null ? item : Items.AIR;
    }

    private static String id(Item item) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(item));
    }

    public Stream<Holder<Item>> items() {
        return items.stream().map(BuiltInRegistries.ITEM::wrapAsHolder);
    }

    @Override
    public boolean test(ItemStack stack) {
        return items.contains(stack.getItem());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && other.items.equals(items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }
}
