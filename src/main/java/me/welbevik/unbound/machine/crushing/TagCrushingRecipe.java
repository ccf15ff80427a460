package me.welbevik.unbound.machine.crushing;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;

import org.jspecify.annotations.Nullable;

/**
 * Anything tagged {@code <namespace>:<from>/something} crushes into the tag of the same name under
 * {@code <to>}.
 *
 * <p>That is the whole rule. The mineral is the tag's suffix, untouched, so every mineral of every
 * mod crushes into {@code <to>/<suffix>} with no recipe written by anyone. An item that is tagged
 * but has nothing in {@code <to>} yet crushes to nothing.
 */
public record TagCrushingRecipe(Identifier from, Identifier to, int count, int time) implements CrusherRecipe {
    public static final MapCodec<TagCrushingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Identifier.CODEC.fieldOf("from").forGetter(TagCrushingRecipe::from),
                    Identifier.CODEC.fieldOf("to").forGetter(TagCrushingRecipe::to),
                    ExtraCodecs.intRange(1, 99)
                            .optionalFieldOf("count", 1)
                            .forGetter(TagCrushingRecipe::count),
                    ExtraCodecs.POSITIVE_INT
                            .optionalFieldOf("time", Crushing.TIME)
                            .forGetter(TagCrushingRecipe::time))
            .apply(instance, TagCrushingRecipe::new));
    /**
     * Over the network both ints are plain VarInts, and the JSON range checks don't apply there.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TagCrushingRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC,
                    TagCrushingRecipe::from,
                    Identifier.STREAM_CODEC,
                    TagCrushingRecipe::to,
                    ByteBufCodecs.VAR_INT,
                    TagCrushingRecipe::count,
                    ByteBufCodecs.VAR_INT,
                    TagCrushingRecipe::time,
                    TagCrushingRecipe::new);
    public static final RecipeSerializer<TagCrushingRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    @Override
    public ItemStack crush(ItemStack input) {
        if (input.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Source tags are tried in sorted order; the first one whose target tag has an entry
        // decides the product.
        for (TagKey<Item> tag : sources(input.typeHolder())) {
            Holder<Item> product = product(tag, input.typeHolder());
            if (product != null) {
                return new ItemStack(product, count);
            }
        }
        return ItemStack.EMPTY;
    }

    /** The source tags this item carries, in a stable order so the product is deterministic. */
    public List<TagKey<Item>> sources(Holder<Item> item) {
        return item.tags()
                .filter(this::isSource)
                .sorted(Comparator.comparing(tag -> tag.location().toString()))
                .toList();
    }

    public boolean isSource(TagKey<Item> tag) {
        Identifier location = tag.location();
        // The appended "/" makes from = c:ores match c:ores/iron but not c:ores_nether/iron or
        // c:ores itself.
        return location.getNamespace().equals(from.getNamespace()) && location.getPath().startsWith(from.getPath() + "/");
    }

    /**
     * The crushed item of {@code source} carries {@code to}'s tag of the same mineral: from the
     * input's own mod when it ships one, otherwise from minecraft, then unbound, then the tag's
     * first entry.
     */
    public @Nullable Holder<Item> product(TagKey<Item> source, Holder<Item> crystal) {
        // Example: with from c:ores, to c:dusts and source c:ores/iron, the mineral is "iron" and
        // the target is c:dusts/iron. The target namespace always comes from to.
        String mineral = source.location().getPath().substring(from.getPath().length() + 1);
        TagKey<Item> target = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(to.getNamespace(), to.getPath() + "/" + mineral));
        Optional<HolderSet.Named<Item>> found = BuiltInRegistries.ITEM.get(target);
        // A missing or empty target yields null, so crush moves on to the item's next source tag.
        if (found.isEmpty() || found.get().size() == 0) {
            return null;
        }
        String origin = namespace(crystal);
        Holder<Item> minecraft = null;
        Holder<Item> unbound = null;
        for (Holder<Item> item : found.get()) {
            String namespace = namespace(item);
            if (namespace.equals(origin)) {
                return item;
            }
            if (minecraft == null && namespace.equals("minecraft")) {
                minecraft = item;
            }
            if (unbound == null && namespace.equals("unbound")) {
                unbound = item;
            }
        }
        // Priority is the input's own namespace, then minecraft, then unbound, then the tag's
        // first entry.
        return minecraft != null ? minecraft : unbound != null ? unbound : found.get().get(0);
    }

    private static String namespace(Holder<Item> item) {
        return item.unwrapKey().map(key -> key.identifier().getNamespace()).orElse("");
    }

    public RecipeSerializer<TagCrushingRecipe> getSerializer() {
        return SERIALIZER;
    }
}
