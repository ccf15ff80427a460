/*
 * Holds one mutable entry list per creative tab, filled through the package-private add methods
 * from registry classes' static initializers and read back by items() and stacks(). Both readers
 * use a stable sort by section, so entries within one section keep the order they were added,
 * which follows class initialization order. Icons and items stay suppliers until they are read, so
 * nothing is resolved while the tabs are being filled.
 */
package me.welbevik.unbound.registry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * The creative tabs. Each keeps its entries and lists them ordered by section.
 */
public enum ModTab {

    FLIGHT("flight", () -> ModBlocks.rocket(RocketTier.LUNAR).get()),
    BASE("base", () -> ModBlocks.CHARGING_STATION.get()),
    PARTS("parts", () -> ModItems.COPPER_GEAR.get()),
    WORLDS("worlds", () -> ModBlocks.MOONSTONE.get()),
    DECOR("decor", ModDecor::icon),
    GEAR("gear", ModGear::icon);

    private final String id;
    private final Supplier<? extends ItemLike> icon;
    private record Entry(int section, Supplier<? extends Item> item,
                         @Nullable Function<Item, List<ItemStack>> stacks) {}
    private final List<Entry> entries = new ArrayList<>();

    ModTab(String id, Supplier<? extends ItemLike> icon) {
        this.id = id;
        this.icon = icon;
    }

    public String id() { return id; }
    /** The {@code itemGroup.unbound.<id>} translation key of the tab's title. */
    public String title() { return "itemGroup.unbound." + id; }
    public ItemLike icon() { return icon.get(); }
    public List<Supplier<? extends Item>> items() {
        List<Supplier<? extends Item>> out = new ArrayList<>();
        // Example: entries added as (2, A), (0, B), (0, C) come back as B, C, A.
        entries.stream().sorted(Comparator.comparingInt(Entry::section))
                .forEach(e -> out.add(e.item()));
        return out;
    }
    /** The stacks this tab shows: the plain entry unless its item brought a maker of its own. */
    public List<ItemStack> stacks() {
        List<ItemStack> out = new ArrayList<>();
        // Resolves every supplier here, so this must run after registration. A maker that returns
        // an empty list hides its item, and one that returns several stacks lists them all in that
        // place.
        entries.stream().sorted(Comparator.comparingInt(Entry::section)).forEach(e -> {
            Item item = e.item().get();
            out.addAll(e.stacks() == null
                    ? List.<ItemStack>of(new ItemStack(item))
                    : e.stacks().apply(item));
        });
        return out;
    }

    void add(int section, Supplier<? extends Item> item) {
        entries.add(new Entry(section, item, null));
    }
    void add(int section, Supplier<? extends Item> item,
             Function<Item, List<ItemStack>> stacks) {
        entries.add(new Entry(section, item, stacks));
    }
}
