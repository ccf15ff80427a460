package me.welbevik.unbound.api.journal;

import java.util.Objects;
import java.util.function.Supplier;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideAddons;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/** Журнал Unbound: главы, узлы и ключи игроков. */
public final class Journal {
    public static final String ROOT = "journal";

    private Journal() {}

    // --- Разметка ---
    /** Своя глава аддона в дереве Журнала. */
    public static JournalChapter addChapter(AddonContext context, String id,
            Supplier<? extends ItemLike> icon) {
        Addons.open(context);
        Objects.requireNonNull(icon, "icon");
        context.id(id); // проверяет путь: недопустимый бросит исключение
        // The chapter takes the bare id and the namespace separately. The icon supplier is
        // wrapped, not called, so it may name an item registered later.
        return new JournalChapter(Guide.Chapter.addon(context.namespace(), id, () -> icon.get().asItem()));
    }

    /** Глава Журнала по имени. */
    public static JournalChapter chapter(String id) {
        return new JournalChapter(Guide.Chapter.valueOf(id));
    }

    /** Добавляет узел в дерево Журнала.
     *
     *  <p>Id превращается в {@code "namespace:путь"} пространства имён аддона; этот адрес
     *  и возвращается.</p> */
    public static String addNode(AddonContext context, String id, JournalNode node) {
        Addons.open(context);
        // Example: namespace "myaddon" and id "first_step" give "myaddon:first_step".
        String address = context.id(id).toString();
        // A node without a chapter passes null. Parents are passed as the caller wrote them,
        // without adding a namespace.
        GuideAddons.add(address, node.chapter == null ? null : node.chapter.chapter,
                node.parents, node.hidden, node.icon, node.goal.goal);
        return address;
    }

    // --- Ключи и узлы ---
    /** Есть ли у игрока ключ. */
    public static boolean has(ServerPlayer player, String key) {
        return ProgressManager.of(player).has(key);
    }

    /** Выдаёт игроку ключ. */
    public static boolean grant(ServerPlayer player, String key) {
        // A null key throws here before reaching ProgressManager.
        return ProgressManager.grant(player, Objects.requireNonNull(key, "key"));
    }

    /** Состояние узла для игрока или {@code null}, если такого узла в дереве нет. */
    public static @Nullable JournalState state(ServerPlayer player, String key) {
        GuideNode node = Guide.node(key);
        // null means the key names no node, not that the player lacks it.
        return node == null ? null : JournalState.of(node.state(ProgressManager.of(player)));
    }
}
