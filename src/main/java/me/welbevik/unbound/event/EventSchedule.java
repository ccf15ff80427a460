/*
 * Keeps, per level, the saved schedule of world events: when each one is next due in overworld
 * clock time, and which ones are running with start and end in game time. tick drives the
 * schedule. It reschedules events that were skipped by a large clock jump, drops entries whose
 * window has passed, and plans or starts events whose due time has arrived. Any change marks the
 * data dirty and publishes it to Events, to Transitions and to the players; otherwise the schedule
 * is only resent every SYNC ticks. force, mirror and stop edit the active list directly and
 * publish; due and describe only read the state.
 */
package me.welbevik.unbound.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.catalog.CometEvents;
import me.welbevik.unbound.event.catalog.SpaceEvents;
import me.welbevik.unbound.network.WorldEventsPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public final class EventSchedule extends SavedData {

    /**
     * start and end are level game-time ticks (getGameTime), whereas the due times in next are
     * overworld clock ticks.
     */
    private record Entry(String id, long start, long end) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                Codec.LONG.fieldOf("start").forGetter(Entry::start),
                Codec.LONG.fieldOf("end").forGetter(Entry::end)
        ).apply(instance, Entry::new));
    }

    /**
     * Only next and active are persisted. published and lastClock start fresh after loading, so
     * the first tick always publishes and skips the clock-jump check.
     */
    private static final Codec<EventSchedule> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("next").forGetter(schedule -> schedule.next),
            Entry.CODEC.listOf().fieldOf("active").forGetter(schedule -> schedule.active)
    ).apply(instance, EventSchedule::new));

    private static final SavedDataType<EventSchedule> TYPE = new SavedDataType<>(
            ModCommon.id("events"), EventSchedule::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * RETRY is a delay in clock ticks before a held-back event is tried again; SYNC is the resend
     * period in game ticks.
     */
    private static final int RETRY = 1_200;
    private static final int SYNC = 60;

    /**
     * Maps an event id to its next due time in overworld clock ticks; an id with no value gets
     * scheduled on the next tick.
     */
    private final Map<String, Long> next = new HashMap<>();
    private final List<Entry> active = new ArrayList<>();
    private boolean published;
    /**
     * Long.MIN_VALUE marks that no tick has run yet since construction or loading, so there is no
     * earlier clock to compare against.
     */
    private long lastClock = Long.MIN_VALUE;

    private EventSchedule() {}

    private EventSchedule(Map<String, Long> next, List<Entry> active) {
        this.next.putAll(next);
        this.active.addAll(active);
    }

    private static EventSchedule of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static void tick(ServerLevel level) {
        List<WorldEvent> all = Events.of(level.dimension());
        if (all.isEmpty()) return;
        EventSchedule schedule = of(level);
        long now = level.getGameTime();
        long clock = level.getOverworldClockTime();
        boolean dirty = !schedule.published;
        // When the clock jumps forward past a due time, the event gets a fresh due time counted
        // from the new clock rather than firing at once. Events that are already active are left
        // alone.
        if (schedule.lastClock != Long.MIN_VALUE && clock - schedule.lastClock > WorldEvent.DAY) {
            // The clock jumped by more than a day: missed events are rescheduled, not started.
            for (WorldEvent event : all) {
                Long due = schedule.next.get(event.id());
                if (due == null || due > clock || schedule.entry(event.id()) != null) continue;
                schedule.schedule(level, event, clock);
                dirty = true;
            }
        }
        schedule.lastClock = clock;

        for (WorldEvent event : all) {
            Entry entry = schedule.entry(event.id());
            if (entry != null) {
                // An entry is kept from one DAY before its start until its end. Outside that
                // window it is removed, whether its end has passed or its start lies far ahead.
                if (now < entry.end() && now >= entry.start() - WorldEvent.DAY) {
                    EventEffects.tick(level, new Events.Active(event, entry.start(), entry.end()), now);
                } else {
                    schedule.active.remove(entry);
                    dirty = true;
                    ModCommon.LOGGER.debug("The event {} is over in {}", event.id(), level.dimension().identifier());
                    // Survival only counts when the removal happens within 200 ticks after the
                    // end, so an entry dropped much later, or before it started, does not count.
                    if (now >= entry.end() && now < entry.end() + 200) ProgressManager.survived(level, event.id());
                }
                continue;
            }
            Long due = schedule.next.get(event.id());
            // Treats a due time as lost when it lies more than maxDays + 1 days of 24000 ticks
            // ahead, for example after the clock was set back. With maxDays 3, anything over 96000
            // ticks away is rescheduled.
            boolean lost = due != null && due - clock > (event.maxDays() + 1) * 24000L;
            if (due == null || lost) {
                schedule.schedule(level, event, clock);
                dirty = true;
                continue;
            }
            if (clock >= due) {
                // allMatch is true on an empty player list, so a level with no players counts as
                // unattended just like one with only spectators.
                if (level.players().stream().allMatch(Player::isSpectator)
                        && !CometEvents.UNATTENDED.contains(event.id())
                        && !SpaceEvents.UNATTENDED.contains(event.id())) {
                    // An anchored event skips to its next slot, while an unanchored one only moves
                    // RETRY ticks ahead without marking the data dirty.
                    if (event.anchor() >= 0) {
                        schedule.schedule(level, event, clock);
                        dirty = true;
                    } else {
                        schedule.next.put(event.id(), clock + RETRY);
                    }
                } else if (!Transitions.allowed(level, event.id())) {
                    // An addon's condition (WorldEventSpec.when) holds the event back; it is tried again later.
                    schedule.next.put(event.id(), clock + RETRY);
                } else if (event.anchor() < 0 && !schedule.active.isEmpty()) {
                    // Only unanchored events wait for other active events; anchored ones start
                    // even while others run.
                    schedule.next.put(event.id(), clock + 6000L); // postponed while another event runs
                    dirty = true;
                } else {
                    schedule.begin(level, event, now, clock);
                    dirty = true;
                }
            }
        }
        if (dirty) {
            schedule.setDirty();
            schedule.publish(level);
        } else if (now % SYNC == 0) {
            schedule.send(level); // periodic resync to the players
        }
    }

    /**
     * Linear scan that returns the first match; begin is only reached from tick when no entry
     * exists, and force and mirror remove any existing entry first, so ids stay unique.
     */
    private @Nullable Entry entry(String id) {
        for (Entry entry : active) if (entry.id().equals(id)) return entry;
        return null;
    }

    /**
     * Anchored example: with clock at 2.5 days, days = 1 and anchor a, floorDiv rounds down to 2
     * days, so due = 3 days + a. floorDiv also rounds negative clocks down. An unanchored event
     * adds a random offset below one day instead.
     */
    private void schedule(ServerLevel level, WorldEvent event, long clock) {
        long days = event.daysUntilNext(level.getRandom());
        long due;
        if (event.anchor() >= 0) {
            // Anchored events fall at a fixed time of day.
            due = Math.floorDiv(clock, WorldEvent.DAY) * WorldEvent.DAY + days * WorldEvent.DAY + event.anchor();
        } else due = clock + days * WorldEvent.DAY + level.getRandom().nextInt(WorldEvent.DAY);
        next.put(event.id(), due);
    }

    private void begin(ServerLevel level, WorldEvent event, long now, long clock) {
        // The entry's times are in game time, while the next due time is computed in clock time,
        // shifted by the duration.
        active.add(new Entry(event.id(), now, now + event.duration()));
        schedule(level, event, clock + event.duration()); // the next one counts from the end of this one
        ModCommon.LOGGER.debug("The event {} begins in {}", event.id(), level.dimension().identifier());
    }

    /**
     * Ids that Events.get does not know are left out. The previous active list is read before
     * Events.publish, so Transitions can compare the old list with the new one.
     */
    private void publish(ServerLevel level) {
        List<Events.Active> out = new ArrayList<>();
        for (Entry entry : active) {
            WorldEvent event = Events.get(entry.id());
            if (event != null) out.add(new Events.Active(event, entry.start(), entry.end()));
        }
        List<Events.Active> before = Events.active(level);
        Events.publish(level, out);
        Transitions.changed(level, before, out, false);
        published = true;
        send(level);
    }

    private void send(ServerLevel level) {
        // With no players nothing is built or sent.
        if (level.players().isEmpty()) return;
        List<WorldEventsPayload.Entry> out = new ArrayList<>();
        for (Entry entry : active) out.add(new WorldEventsPayload.Entry(entry.id(), entry.start(), entry.end()));
        WorldEventsPayload payload = new WorldEventsPayload(out);
        for (ServerPlayer player : level.players()) {
            Services.NETWORK.sendToPlayer(player, payload);
        }
    }

    /**
     * Restarts the event even if it is already running and reschedules its next occurrence.
     * Returns false for an unknown id or an event of another dimension.
     */
    public static boolean force(ServerLevel level, String eventId) {
        WorldEvent event = Events.get(eventId);
        if (event == null || !event.dimension().equals(level.dimension())) return false;
        EventSchedule schedule = of(level);
        Entry current = schedule.entry(eventId);
        if (current != null) schedule.active.remove(current);
        schedule.begin(level, event, level.getGameTime(), level.getOverworldClockTime());
        schedule.setDirty();
        schedule.publish(level);
        return true;
    }

    /**
     * Sets an entry with a given start without touching next. If the same start is already
     * recorded, it returns true without publishing.
     */
    public static boolean mirror(ServerLevel level, String eventId, long start) {
        WorldEvent event = Events.get(eventId);
        if (event == null || !event.dimension().equals(level.dimension())) return false;
        EventSchedule schedule = of(level);
        Entry current = schedule.entry(eventId);
        if (current != null) {
            if (current.start() == start) return true;
            schedule.active.remove(current);
        }
        schedule.active.add(new Entry(eventId, start, start + event.duration()));
        schedule.setDirty();
        schedule.publish(level);
        return true;
    }

    /**
     * Ends the event early but leaves its next due time as it was.
     */
    public static boolean stop(ServerLevel level, String eventId) {
        EventSchedule schedule = of(level);
        Entry current = schedule.entry(eventId);
        if (current == null) return false;
        schedule.active.remove(current);
        schedule.setDirty();
        schedule.publish(level);
        return true;
    }

    /** Overworld clock time of the next occurrence, or null while the event is active. */
    public static @Nullable Long due(ServerLevel level, String eventId) {
        EventSchedule schedule = of(level);
        return schedule.entry(eventId) != null ? null : schedule.next.get(eventId);
    }

    public static List<Component> describe(ServerLevel level) {
        EventSchedule schedule = of(level);
        long now = level.getGameTime();
        long clock = level.getOverworldClockTime();
        List<Component> out = new ArrayList<>();
        for (WorldEvent event : Events.of(level.dimension())) {
            MutableComponent name = Component.translatable("event.unbound." + event.id() + ".name")
                    .append(" (" + event.id() + ")");
            Entry entry = schedule.entry(event.id());
            String key = "commands.unbound.event.";
            if (entry != null) {
                // Remaining seconds are (end - now) / 20 at 20 game ticks per second. Days until
                // the next occurrence are (due - clock) / 24000 with one decimal, so 36000 ticks
                // gives "1.5"; an overdue event shows a negative value.
                out.add(Component.translatable(key + "active", name, (entry.end() - now) / 20));
            } else {
                Long due = schedule.next.get(event.id());
                if (due == null) out.add(Component.translatable(key + "unscheduled", name));
                else out.add(Component.translatable(key + "next", name,
                        String.format(Locale.ROOT, "%.1f", (due - clock) / 24000.0F)));
            }
        }
        return out;
    }

}
