/*
 * Declares the mod's recipe types and serializers, plus the shelves a recipe viewer reads to list
 * crushing, black hole and zero-g forging entries. Types and serializers go through two registrars
 * declared first, because static initializers run in source order and a register call above them
 * would meet a null registrar. Each shelf pairs an id with suppliers for its station stacks and
 * its entries, so viewer data is built only when requested.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.machine.crushing.CrusherRecipe;
import me.welbevik.unbound.machine.crushing.CrushingRecipe;
import me.welbevik.unbound.machine.crushing.TagCrushingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public final class ModRecipes {

    private ModRecipes() {
    }

    public static final Registrar<RecipeType<?>> TYPES = new Registrar<>(Registries.RECIPE_TYPE);
    public static final Registrar<RecipeSerializer<?>> SERIALIZERS = new Registrar<>(Registries.RECIPE_SERIALIZER);

    public static final Supplier<RecipeType<CrusherRecipe>> CRUSHING =
            TYPES.register("crushing", id -> new RecipeType<>() {
                @Override
                public String toString() {
                    return id.identifier().toString();
                }
            });

    public static final Supplier<RecipeSerializer<CrushingRecipe>> CRUSHING_SERIALIZER =
            SERIALIZERS.register("crushing", id -> CrushingRecipe.SERIALIZER);

    public static final Supplier<RecipeSerializer<TagCrushingRecipe>> CRUSHING_BY_TAG_SERIALIZER =
            SERIALIZERS.register("crushing_by_tag", id -> TagCrushingRecipe.SERIALIZER);

    public static final Supplier<RecipeType<me.welbevik.unbound.space.station.own.ForgeRecipe>> FORGING =
            TYPES.register("zero_g_forging", id -> new RecipeType<>() {
                @Override
                public String toString() {
                    return id.identifier().toString();
                }
            });

    public static final Supplier<RecipeSerializer<me.welbevik.unbound.space.station.own.ForgeRecipe>> FORGING_SERIALIZER =
            SERIALIZERS.register("zero_g_forging", id -> me.welbevik.unbound.space.station.own.ForgeRecipe.SERIALIZER);

    /** What reads one of our recipe types out onto a screen. */
    public record Shelf(String id,
                        java.util.function.Supplier<java.util.List<net.minecraft.world.item.ItemStack>> stations,
                        java.util.function.Supplier<java.util.List<me.welbevik.unbound.compat.viewer.Entry>> entries) {

        /**
         * Derives the station list from the machine kind through Viewers.marks, recomputed each
         * time the stations supplier is called.
         */
        public static Shelf of(String id, me.welbevik.unbound.machine.Kind kind,
                               java.util.function.Supplier<java.util.List<me.welbevik.unbound.compat.viewer.Entry>> entries) {
            return new Shelf(id, () -> me.welbevik.unbound.compat.viewer.Viewers.marks(kind), entries);
        }
    }

    /**
     * The crushing entries are rebuilt from Crushing.shown() on every supplier call. Each shown
     * recipe becomes an entry carrying its inputs, output, time and a formatted time line. The
     * other two shelves hand both lists to their own classes.
     */
    public static final java.util.List<Shelf> SHELVES = java.util.List.of(
            Shelf.of("crushing", me.welbevik.unbound.machine.Kind.CRUSHER,
                    () -> me.welbevik.unbound.machine.crushing.Crushing.shown().stream()
                            .map(shot -> me.welbevik.unbound.compat.viewer.Entry.of()
                                    .input(shot.inputs(), null).output(shot.output()).time(shot.time())
                                    .line(me.welbevik.unbound.compat.viewer.Viewers.time(shot.time())).build())
                            .toList()),
            new Shelf("black_hole", me.welbevik.unbound.space.anomaly.HoleFeed::stations,
                    me.welbevik.unbound.space.anomaly.HoleFeed::entries),
            new Shelf("zero_g_forging", me.welbevik.unbound.space.station.own.ForgeShelf::stations,
                    me.welbevik.unbound.space.station.own.ForgeShelf::entries));

    /**
     * Reads the three serializer suppliers at call time, so it belongs after registration, and
     * returns them in an unmodifiable list; the recipe types themselves are not included.
     */
    public static java.util.List<net.minecraft.world.item.crafting.RecipeSerializer<?>> synchronizedSerializers() {
        return java.util.List.of(CRUSHING_SERIALIZER.get(), CRUSHING_BY_TAG_SERIALIZER.get(),
                FORGING_SERIALIZER.get());
    }
}
