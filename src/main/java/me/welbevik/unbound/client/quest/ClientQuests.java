/*
 * Holds the client's copy of server-sent quest state: per-entity quest marks from one payload, and
 * the quest log, tracked quest and repeat days from another. Setting marks stamps each entity
 * whose mark changed, which the painter reads through sinceChange, and records the level the marks
 * arrived in. mark() returns NONE once the client level differs, so stale marks vanish on a level
 * change without an explicit clear. tick() drains the quests key into opening the log screen.
 */
package me.welbevik.unbound.client.quest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.DialogScreen;
import me.welbevik.unbound.client.gui.QuestLogScreen;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestMarksPayload;
import me.welbevik.unbound.network.QuestTrackPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public final class ClientQuests {
    /**
     * Replaced wholesale by an immutable copy on each marks payload rather than edited in place.
     */
    private static Map<Integer, QuestMark> marks = Map.of();

    /**
     * Entity id to the client time in milliseconds its mark last changed.
     */
    private static final Map<Integer, Long> changed = new HashMap<>();

    /**
     * Weak so the cached level is not kept alive; compared by identity against the current level.
     */
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);

    private static List<QuestLogPayload.Entry> log = List.of();
    private static String tracked = "";

    private static long day;
    private static Map<String, Long> again = Map.of();

    private ClientQuests() {
    }

    public static void set(QuestMarksPayload payload) {
        var minecraft = Minecraft.getInstance();
        var next = new HashMap<Integer, QuestMark>();
        var now = Util.getMillis();
        // If the level differs from the last payload's, every entity counts as changed and all
        // marks pop again.
        var same = minecraft.level != null && ClientQuests.level.get() == minecraft.level;

        for (var entry : payload.marks()) {
            var mark = QuestMark.of(entry.mark());
            next.put(entry.entity(), mark);

            if (!same || marks.get(entry.entity()) != mark) changed.put(entry.entity(), now);
        }

        // Drops timestamps for entities absent from this payload, so the map cannot outgrow the
        // mark set.
        changed.keySet().retainAll(next.keySet());
        marks = Map.copyOf(next);

        level = new WeakReference<>(minecraft.level);
    }

    public static void set(QuestLogPayload payload) {
        ClientQuests.log = List.copyOf(payload.entries());
        tracked = payload.tracked();
        day = payload.day();

        var map = new HashMap<String, Long>();
        for (var entry : payload.again()) map.put(entry.quest(), entry.day());
        again = Map.copyOf(map);
    }

    public static QuestLogPayload.@Nullable Entry tracked() {
        return tracked.isEmpty() ? null : entry(tracked);
    }

    public static boolean tracks(String id) {
        return !id.isEmpty() && id.equals(tracked);
    }

    public static void track(String id) {
        // Set locally before the server replies, so tracks() reflects the choice at once; the next
        // log payload overwrites it.
        tracked = id;
        Services.NETWORK.sendToServer(new QuestTrackPayload(id));
    }

    public static long againIn(String id) {
        var day = again.get(id);
        // Floored at 0; e.g. stored day 12 with current day 10 gives 2, and unknown ids give 0.
        return day == null ? 0 : Math.max(0, day - ClientQuests.day);
    }

    public static QuestMark mark(int entity) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || level.get() != minecraft.level) return QuestMark.NONE;

        // Hides the mark over the entity speaking in an open dialog.
        if (minecraft.gui.screen() instanceof DialogScreen dialog
            && dialog.speaker() != null && dialog.speaker().getId() == entity
        ) return QuestMark.NONE;

        return marks.getOrDefault(entity, QuestMark.NONE);
    }

    public static long sinceChange(int entity) {
        var since = changed.get(entity);
        // MAX_VALUE for entities with no recorded change, so pop() treats them as long settled.
        return since == null ? Long.MAX_VALUE : Util.getMillis() - since;
    }

    public static void tick() {
        var minecraft = Minecraft.getInstance();
        while (ModKeys.QUESTS.consumeClick()) {
            // Uses continue rather than break, so every queued click is consumed even when the
            // screen cannot open.
            if (minecraft.gui.screen() != null || minecraft.player == null || Observation.active()) continue;
            minecraft.gui.setScreen(new QuestLogScreen());
        }
    }

    public static List<QuestLogPayload.Entry> log() {
        return log;
    }

    public static QuestLogPayload.@Nullable Entry entry(String id) {
        for (var entry : log) {
            if (entry.quest().equals(id)) return entry;
        }
        return null;
    }
}
