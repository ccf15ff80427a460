package me.welbevik.unbound.natives.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

import org.jspecify.annotations.Nullable;

/**
 * A player's quest state: quests under way, cooldowns, handed-out keys, bought goods, the tracked
 * quest and whether the hint was given. {@link #CODEC} is its persisted form.
 */
public final class QuestLog {

    /** A quest a player has taken but not finished, with who gave it and how far each goal is. */
    public record Active(String quest, long taken, int giverName, String giverJob, Optional<UUID> giver,
            List<Integer> state, Optional<GlobalPos> where) {

        /**
         * Only quest and taken are required. The rest default to -1, "", an empty state and no
         * giver or place.
         */
        static final Codec<Active> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Codec.STRING.fieldOf("quest").forGetter(Active::quest),
                        Codec.LONG.fieldOf("taken").forGetter(Active::taken),
                        Codec.INT.optionalFieldOf("giver_name", -1).forGetter(Active::giverName),
                        Codec.STRING.optionalFieldOf("giver_job", "").forGetter(Active::giverJob),
                        UUIDUtil.CODEC.optionalFieldOf("giver").forGetter(Active::giver),
                        Codec.INT.listOf().optionalFieldOf("state", List.of()).forGetter(Active::state),
                        GlobalPos.CODEC.optionalFieldOf("where").forGetter(Active::where))
                .apply(i, Active::new));

        /** How far along the {@code index}-th goal of the quest is. */
        public int state(int index) {
            // Goals beyond the stored list count as 0, so state may be shorter than the quest's
            // goals.
            return index < state.size() ? state.get(index) : 0;
        }

        /**
         * Pads with zeros up to index: state [2] with index 2 and value 5 becomes [2, 0, 5]. This
         * record stays unchanged.
         */
        Active withState(int index, int value) {
            List<Integer> updated = new ArrayList<>(state);
            while (updated.size() <= index)
                updated.add(0);
            updated.set(index, value);
            return new Active(quest, taken, giverName, giverJob, giver, List.copyOf(updated), where);
        }
    }

    /** The persisted form of this log. */
    public static final Codec<QuestLog> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    Active.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(q -> List.copyOf(q.active.values())),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("cooldown", Map.of()).forGetter(q -> q.cooldown),
                    Codec.STRING.listOf().optionalFieldOf("handed", List.of()).forGetter(q -> List.copyOf(q.handed)),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("goods", Map.of()).forGetter(q -> q.goods),
                    Codec.STRING.optionalFieldOf("tracked", "").forGetter(q -> q.tracked),
                    Codec.BOOL.optionalFieldOf("hinted", false).forGetter(q -> q.hinted))
            .apply(i, QuestLog::new));

    /** Under way, in the order they were taken. */
    private final Map<String, Active> active = new LinkedHashMap<>();
    /** Quest → its cooldown value. */
    private final Set<String> handed = new HashSet<>();
    private final Map<String, Long> cooldown = new HashMap<>();
    /** Goods key → {@code day * 1000 + bought}. */
    private final Map<String, Long> goods = new HashMap<>();
    /** The tracked quest - one of the active ones, or "". */
    private String tracked = "";
    /** Has the hint been handed out yet? */
    private boolean hinted;

    /** The marks last sent; null forces a resend. */
    @Nullable Map<Integer, Integer> sentMarks;
    /** The log last sent; null forces a resend. */
    @Nullable Object sentLog;
    /** The level last sent. */
    @Nullable Object sentLevel;
    /** Set when the log has changed and should be sent soon. */
    boolean urgent = true;

    /**
     * Starts empty; urgent starts true, so the first send always happens.
     */
    public QuestLog() {
    }

    /**
     * Rebuilds a log from CODEC's fields. For duplicate quests in the list the last entry wins,
     * and a tracked quest that is not active is dropped.
     */
    private QuestLog(List<Active> active, Map<String, Long> cooldown, List<String> handed,
            Map<String, Long> goods, String tracked, boolean hinted) {
        for (Active quest : active)
            this.active.put(quest.quest(), quest);
        this.cooldown.putAll(cooldown);
        this.handed.addAll(handed);
        this.goods.putAll(goods);
        this.tracked = this.active.containsKey(tracked) ? tracked : "";
        this.hinted = hinted;
    }

    public Collection<Active> active() {
        return active.values();
    }

    public @Nullable Active active(String quest) {
        return active.get(quest);
    }

    public boolean taken(String quest) {
        return active.containsKey(quest);
    }

    /**
     * Replaces an entry for the same quest but keeps its place in the taken order.
     */
    void put(Active quest) {
        active.put(quest.quest(), quest);
        urgent = true;
    }

    /**
     * Returns the removed entry, or null if the quest was not active. urgent is set either way.
     */
    @Nullable Active remove(String quest) {
        urgent = true;
        if (tracked.equals(quest))
            tracked = ""; // a removed quest can no longer be tracked
        return active.remove(quest);
    }

    /** The tracked quest - "" if there is none. */
    public String tracked() {
        return tracked;
    }

    /** Tracks {@code quest}, or stops tracking with "". Only active quests can be tracked. */
    public boolean track(String quest) {
        // track("") always succeeds and clears tracking. An inactive quest is refused and nothing
        // changes.
        if (!quest.isEmpty() && !active.containsKey(quest))
            return false;
        // Only an actual change marks the log urgent.
        if (!quest.equals(tracked)) {
            tracked = quest;
            urgent = true;
        }
        return true;
    }

    /** Has the hint already been handed out to this player? */
    public boolean hinted() {
        return hinted;
    }

    /** Remembers that the hint went out. */
    void hint() {
        // Leaves urgent as it is.
        hinted = true;
    }

    /** The cooldown of {@code quest} - 0 if there is none. */
    public long cooldown(String quest) {
        return cooldown.getOrDefault(quest, 0L);
    }

    /** Every cooldown. Read-only. */
    public Map<String, Long> cooldowns() {
        return Collections.unmodifiableMap(cooldown);
    }

    /**
     * Leaves urgent as it is, unlike allowAgain.
     */
    void setCooldown(String quest, long until) {
        cooldown.put(quest, until);
    }

    /** Clears the quest's cooldown. */
    public void allowAgain(String quest) {
        cooldown.remove(quest);
        urgent = true;
    }

    boolean handed(String greeting) {
        return handed.contains(greeting);
    }

    void hand(String greeting) {
        handed.add(greeting);
    }

    /** How many of {@code good} the player has bought on {@code day}; 0 if the last purchase was on another day. */
    public int bought(String good, long day) {
        // Day and count share one long: day 12 with 3 bought is 12003. Counts must stay below
        // 1000, or they run into the day part.
        long mark = goods.getOrDefault(good, 0L);
        // A mark from another day reads as 0, so counts start over each day without the map being
        // cleared.
        return mark / 1000L == day ? (int) (mark % 1000L) : 0;
    }

    /** Counts one more purchase of {@code good} on {@code day}. */
    void buy(String good, long day) {
        // e.g. 12003 becomes 12004 on day 12, and the first purchase on day 13 writes 13001.
        goods.put(good, day * 1000L + bought(good, day) + 1);
    }

    /** Forgets everything. */
    public void clear() {
        active.clear();
        cooldown.clear();
        handed.clear();
        goods.clear();
        tracked = "";
        hinted = false;
        urgent = true;
    }

    /** Marks the log as changed. */
    public void touch() {
        urgent = true;
    }

    /** Forces the next send to start afresh. */
    public void resend() {
        sentMarks = null;
        sentLog = null;
        urgent = true;
    }

    /** A copy of the persisted state. */
    public QuestLog copy() {
        // Active records are shared with the copy; the constructor copies the maps and the set.
        // The sent fields are not carried over, and the copy starts urgent.
        return new QuestLog(List.copyOf(active.values()), cooldown, List.copyOf(handed), goods, tracked, hinted);
    }
}
