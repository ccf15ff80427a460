package me.welbevik.unbound.machine.crushing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.station.own.Forging;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * The crusher's rulebook, gathered once per reload.
 *
 * <p>An operation needs two answers: does this item crush, and into what? The automation asks both
 * for every stack it looks at, so nothing here uses raw recipes at that rate. Explicit
 * {@link CrushingRecipe}s are compiled once into a first-match list and each answer is memoized per
 * item.
 *
 * @see CrusherRecipe
 */
public final class Crushing {
    /** Default ticks of one crushing operation. */
    public static final int TIME = 160;

    /** One operation's answer: the crushed stack and how long it takes. */
    public record Match(ItemStack result, int time) {
    }

    /** One recipe-book entry: what goes in and what comes out. */
    public record Shown(List<ItemStack> inputs, ItemStack output, int time) {
    }

    /** Everything the rules need, swapped in as one object by {@link #load}. */
    private record Book(
            List<CrushingRecipe> exact, List<TagCrushingRecipe> rules, Map<Item, Optional<Match>> found) {
    }

    /** Swapped wholesale at reload; readers hold a fresh reference for the length of one answer. */
    private static volatile Book book = new Book(List.of(), List.of(), new ConcurrentHashMap<>());

    private Crushing() {
    }

    /** Compile the crusher recipes out of a complete recipe set. */
    public static void load(Collection<RecipeHolder<?>> recipes, String source) {
        List<RecipeHolder<?>> ordered = new ArrayList<>(recipes);
        // Sorting by id makes the first-match order the same on every reload, whatever order the
        // collection arrives in. Which explicit recipe or rule wins an item depends on this order.
        ordered.sort(Comparator.comparing(holder -> holder.id().identifier().toString()));
        List<CrushingRecipe> exact = new ArrayList<>();
        List<TagCrushingRecipe> rules = new ArrayList<>();
        for (RecipeHolder<?> holder : ordered) {
            switch (holder.value()) {
                case CrushingRecipe recipe -> exact.add(recipe);
                case TagCrushingRecipe recipe -> rules.add(recipe);
                default -> {
                }
            }
        }
        // Each book gets a fresh empty memo, so answers cached against the previous recipe set
        // never outlive a reload.
        book = new Book(List.copyOf(exact), List.copyOf(rules), new ConcurrentHashMap<>());
        Forging.load(recipes, source);
        ModCommon.LOGGER.debug(
                "Crusher recipes ({}): {} exact, {} by tag", source, exact.size(), rules.size());
    }

    /** The crusher's answer for a stack, or null when nothing crushes. The result is a fresh copy. */
    public static @Nullable Match find(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // The volatile field is read once, so a reload partway through can't pair the old lists
        // with the new memo.
        Book book = Crushing.book;
        // The memo is keyed by item alone and searches a one-count copy, so stack size and
        // components never affect the cached answer. A miss is cached as an empty Optional, so an
        // item that doesn't crush is not searched again. The copy on the way out keeps callers
        // from mutating the cached stack.
        return book.found()
                .computeIfAbsent(stack.getItem(), item -> Optional.ofNullable(search(book, stack.copyWithCount(1))))
                .map(match -> new Match(match.result().copy(), match.time()))
                .orElse(null);
    }

    /** Whether a stack crushes at all — the automation's quick question. */
    public static boolean accepts(ItemStack stack) {
        return find(stack) != null;
    }

    /** The rules themselves: explicit recipes first, so one of them can veto a rule. */
    private static @Nullable Match search(Book book, ItemStack stack) {
        // Explicit recipes are tried before any rule, which lets one of them veto a rule for its
        // item.
        for (CrushingRecipe recipe : book.exact()) {
            ItemStack crushed = recipe.crush(stack);
            if (!crushed.isEmpty()) {
                return new Match(crushed, recipe.time());
            }
        }
        for (TagCrushingRecipe recipe : book.rules()) {
            ItemStack crushed = recipe.crush(stack);
            if (!crushed.isEmpty()) {
                return new Match(crushed, recipe.time());
            }
        }
        return null;
    }

    /**
     * Every crusher operation worth reading in the recipe book.
     *
     * <p>The explicit recipes as written, then one entry per crushable item expanded from the rules
     * against the item registry. Tags that crush to nothing have nothing to show and don't appear.
     * Each expansion runs the real rule, so the book cannot promise an operation the crusher itself
     * gives up on.
     */
    public static List<Shown> shown() {
        Book book = Crushing.book;
        List<Shown> shown = new ArrayList<>();
        for (CrushingRecipe recipe : book.exact()) {
            List<ItemStack> inputs = recipe.ingredient().items().map(ItemStack::new).toList();
            ItemStack output = recipe.result().create();
            // An explicit recipe with no listable inputs or an empty result has nothing to show
            // and is skipped.
            if (!inputs.isEmpty() && !output.isEmpty()) {
                shown.add(new Shown(inputs, output, recipe.time()));
            }
        }
        // Keyed by item so each item gets one entry, in the order it was first reached.
        Map<Holder<Item>, Shown> expanded = new LinkedHashMap<>();
        for (TagCrushingRecipe rule : book.rules()) {
            BuiltInRegistries.ITEM
                    .getTags()
                    .filter(tag -> rule.isSource(tag.key()))
                    .sorted(Comparator.comparing(tag -> tag.key().location().toString()))
                    .forEach(tag -> addRule(book, rule, tag, expanded));
        }
        shown.addAll(expanded.values());
        return shown;
    }

    /** Several rules can reach one item — the first in id order ends up on its entry, once. */
    private static void addRule(
            Book book, TagCrushingRecipe rule, HolderSet.Named<Item> tag, Map<Holder<Item>, Shown> expanded) {
        for (Holder<Item> holder : tag) {
            ItemStack stack = new ItemStack(holder);
            // An item is skipped if it is already expanded or an explicit recipe claims it, the
            // same precedence that search applies.
            if (expanded.containsKey(holder)
                    || book.exact().stream().anyMatch(recipe -> !recipe.crush(stack).isEmpty())) {
                continue;
            }
            // The real crush looks at every source tag the item carries, not only this tag, so the
            // entry matches what the crusher does.
            ItemStack result = rule.crush(stack);
            if (!result.isEmpty()) {
                expanded.put(holder, new Shown(List.of(stack), result, rule.time()));
            }
        }
    }
}
