/*
 * A mutable builder for a journal node: each setter stores one field and returns the same instance
 * for chaining. Journal.addNode reads the package-visible fields directly. Defaults are no
 * chapter, no parents, no icon, a granted goal and not hidden.
 */
package me.welbevik.unbound.api.journal;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * Описание узла Журнала для {@link Journal#addNode}.
 */
public final class JournalNode {
    @Nullable JournalChapter chapter;
    List<String> parents = List.of();
    @Nullable Supplier<? extends Item> icon;
    JournalGoal goal = JournalGoal.granted();
    boolean hidden;

    private JournalNode() {}

    public static JournalNode create() { return new JournalNode(); }

    /** Глава, в которой стоит узел. */
    public JournalNode chapter(JournalChapter chapter) {
        this.chapter = Objects.requireNonNull(chapter, "chapter");
        return this;
    }

    /** Узлы-родители этого узла. */
    public JournalNode parents(String... parents) {
        // Replaces rather than appends, so a second call overwrites the earlier parents, and
        // List.of rejects null entries.
        this.parents = List.of(parents);
        return this;
    }

    /** Значок узла. */
    public JournalNode icon(Supplier<? extends ItemLike> icon) {
        Objects.requireNonNull(icon, "icon");
        // Wrapping the supplier means the item is resolved each time the icon is read, not when
        // the node is built.
        this.icon = () -> icon.get().asItem();
        return this;
    }

    /** Значок узла по id предмета. */
    public JournalNode icon(Identifier item) {
        Objects.requireNonNull(item, "item");
        // The registry lookup happens only when the icon is read, not at this call.
        this.icon = () -> BuiltInRegistries.ITEM.getValue(item);
        return this;
    }

    public JournalNode goal(JournalGoal goal) {
        this.goal = Objects.requireNonNull(goal, "goal");
        return this;
    }

    public JournalNode hidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}
