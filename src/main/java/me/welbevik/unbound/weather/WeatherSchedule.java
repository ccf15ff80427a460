/*
 * Keeps each level's saved state for the mod's own weather: a due game time per weather id, the
 * spells now running, and the ids stopped by hand. tick runs per level and does four things in
 * order: it retires finished entries and rolls their next date, drives effects for running ones,
 * and starts weathers that are due once the weather rule, a present player, the clock window,
 * transitions and solo conflicts allow. When anything changed, it publishes the running list to
 * Weathers and clients. The command methods edit the same three collections, then mark the data
 * dirty and publish at once.
 */
package me.welbevik.unbound.weather;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.EventEffects;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.Phenomenon;
import me.welbevik.unbound.event.Transitions;
import me.welbevik.unbound.network.WeatherPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public final class WeatherSchedule extends SavedData {
    /**
     * One running spell, with start and end in game ticks; a ramp of 0 means the weather's own
     * ramp applies.
     */
    private record Entry(String id, long start, long end, int ramp) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(it ->
                it.group(
                        Codec.STRING.fieldOf("id").forGetter(Entry::id),
                        Codec.LONG.fieldOf("start").forGetter(Entry::start),
                        Codec.LONG.fieldOf("end").forGetter(Entry::end),
                        Codec.INT.optionalFieldOf("ramp", 0).forGetter(Entry::ramp)
                ).apply(it, Entry::new)
        );

        Phenomenon as(Weather weather) {
            return weather.withRamp(ramp);
        }

        /**
         * Fade level is the smaller of ramp-in and ramp-out progress, clamped to [0, 1]. With ramp
         * 100, start 1000 and end 2000, now 1050 gives 0.5, 1500 gives 1, and 1950 gives 0.5.
         */
        float raw(Weather weather, long now) {
            // The floor of 1 keeps the division defined when both this ramp and the weather's ramp
            // are zero.
            int ramp = Math.max(1, this.ramp > 0 ? this.ramp : weather.ramp());
            float in = (float) (now - start) / ramp;
            return Mth.clamp(Math.min(in, (float) (end - now) / ramp), 0f, 1f);
        }
    }

    /**
     * held is a set, so it is saved as a list and loaded back into the set, where repeated ids
     * collapse to one.
     */
    private static final Codec<WeatherSchedule> CODEC = RecordCodecBuilder.create(it ->
            it.group(
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("next").forGetter(value -> value.next),
                    Entry.CODEC.listOf().fieldOf("active").forGetter(value -> value.active),
                    Codec.STRING.listOf().fieldOf("held").forGetter(value -> List.copyOf(value.held))
            ).apply(it, WeatherSchedule::new)
    );

    /**
     * The no-argument constructor supplies empty state for a level that has no saved weather yet.
     */
    private static final SavedDataType<WeatherSchedule> TYPE =
            new SavedDataType<>(ModCommon.id("weather"), WeatherSchedule::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Ramp, in ticks, used when weather is forced or faded by hand. */
    static final int QUICK = 100;
    /**
     * Delay, in ticks, before a blocked or too-short start is tried again (600 ticks is 30 seconds
     * at 20 ticks per second).
     */
    private static final int RETRY = 600;
    /** Ticks between resyncs to clients when nothing changed. */
    private static final int SYNC = 60;

    private final Map<String, Long> next = new HashMap<>();
    /**
     * tick and force only add an entry after finding none, or removing the old one, for the same
     * id.
     */
    private final List<Entry> active = new ArrayList<>();
    /** Weathers stopped by hand; they are not scheduled until released. */
    private final Set<String> held = new HashSet<>();
    /**
     * False after load, so the first tick publishes even when nothing changed and fills the
     * in-memory list in Weathers.
     */
    private boolean published;
    /**
     * Static, so the missing-id warning is logged once per process, not once per level.
     */
    private static boolean checked;

    private WeatherSchedule() {}

    private WeatherSchedule(Map<String, Long> next, List<Entry> active, List<String> held) {
        this.next.putAll(next);
        this.active.addAll(active);
        this.held.addAll(held);
    }

    static WeatherSchedule of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static void tick(ServerLevel level) {
        if (!checked) {
            checked = true;
            for (String id : EventEffects.missing())
                ModCommon.LOGGER.warn("Events and weather name something the game does not have: {}", id);
        }

        List<Weather> own = own(level);
        // A level with none of the mod's own weather also skips the gust and whirlwind ticks
        // below.
        if (own.isEmpty()) {
            return;
        }

        WeatherSchedule schedule = of(level);
        long now = level.getGameTime();
        long clock = level.getOverworldClockTime();
        boolean dirty = !schedule.published;

        // Iterates over a copy because entries are removed inside the loop.
        for (Entry entry : List.copyOf(schedule.active)) {
            Weather weather = Weathers.get(level.dimension(), entry.id());
            // Drop entries that are unknown, over, or set to start more than a day ahead.
            if (weather == null || now >= entry.end() || now < entry.start() - 24000L) {
                schedule.active.remove(entry);
                Long at = schedule.next.get(entry.id());
                // A due date that still lies ahead, such as one set by schedule during the spell,
                // is kept rather than rerolled.
                if (weather != null && (at == null || at <= now))
                    schedule.next.put(weather.id(), now + weather.gap(level.getRandom()));
                dirty = true;
                ModCommon.LOGGER.debug("The weather {} is over in {}", entry.id(), level.dimension().identifier());
                continue;
            }

            Events.Active act = new Events.Active(entry.as(weather), entry.start(), entry.end());
            EventEffects.tick(level, act, now);

            // Once a second, and only while the spell is fully ramped in, it counts as witnessed.
            if (now % 20 == 0 && entry.raw(weather, now) >= 1f) ProgressManager.witnessed(level, entry.id());
        }

        // Due dates are still kept up without players, but a spell only starts when a
        // non-spectator is present.
        boolean anyone = false;
        for (ServerPlayer player : level.players())
            if (!player.isSpectator()) {
                anyone = true;
                break;
            }
        boolean independent = advancing(level);

        for (Weather weather : own) {
            // Running or held weathers are not scheduled.
            if (schedule.entry(weather.id()) != null || schedule.held.contains(weather.id())) continue;

            Long at = schedule.next.get(weather.id());
            if (at == null || at - now > 2L * weather.maxGap()) {
                // A missing date, or one more than two full cycles away, is rolled anew.
                schedule.next.put(weather.id(), now + weather.minGap() / 4 + level.getRandom().nextInt(Math.max(1, weather.maxGap())));
                dirty = true;
                continue;
            }

            if (now < at) continue;

            // With the weather rule off, the due date is pushed back instead.
            if (!independent) {
                // A quarter gap keeps it being checked again while the rule stays off.
                schedule.next.put(weather.id(), now + weather.gap(level.getRandom()) / 4);
                dirty = true;
                continue;
            }

            // With nobody present, a due weather stays due unchanged and starts once a player
            // arrives.
            if (!anyone) continue;

            // Outside its clock window, blocked by transitions, or clashing with another running
            // solo weather: retry in 600 ticks.
            if (!weather.allowed(clock) || !Transitions.allowed(level, weather.id())
                    || (weather.solo() && schedule.busy(level, weather))) {
                schedule.next.put(weather.id(), now + RETRY);
                dirty = true;
                continue;
            }

            // Capped by what remains of the window, so the spell ends inside it.
            long length = Math.min(weather.length(level.getRandom()), weather.windowLeft(clock));
            // too short to ramp in and out: try again later
            if (length < 2L * weather.ramp()) {
                schedule.next.put(weather.id(), now + RETRY);
            } else {
                schedule.begin(level, weather, now, length);
            }
            dirty = true;
        }

        // Without changes, clients are still resent the full list every 60 ticks, so those who
        // just joined catch up.
        if (dirty) {
            schedule.setDirty();
            schedule.publish(level);
        } else if (now % SYNC == 0) {
            schedule.send(level);
        }

        Gusts.tick(level);
        Whirlwinds.tick(level);
    }

    /** Whether the weather game rule lets the sky advance. */
    static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }

    /**
     * Only non-vanilla weathers, worked out once per dimension and cached in OWN.
     */
    private static List<Weather> own(ServerLevel level) {
        return OWN.computeIfAbsent(level.dimension(), it -> {
            List<Weather> list = new ArrayList<>();
            for (Weather weather : Weathers.of(it))
                if (!weather.vanilla()) list.add(weather);
            return List.copyOf(list);
        });
    }

    private static final Map<ResourceKey<Level>, List<Weather>> OWN =
            new ConcurrentHashMap<>();

    private @Nullable Entry entry(String id) {
        for (Entry entry : active) if (entry.id().equals(id)) return entry;
        return null;
    }

    /**
     * Reports whether another running weather is solo; the caller's own weather is excluded by
     * identity.
     */
    private boolean busy(ServerLevel level, Weather except) {
        for (Entry entry : active) {
            Weather other = Weathers.get(level.dimension(), entry.id());
            if (other != null && other != except && other.solo()) return true;
        }
        return false;
    }

    private void begin(ServerLevel level, Weather weather, long now, long length) {
        // Ramp 0 here, so raw and clients use the weather's own ramp.
        active.add(new Entry(weather.id(), now, now + length, 0));
        ModCommon.LOGGER.debug("The weather {} begins in {} for {} s", weather.id(), level.dimension().identifier(), length / 20);
    }

    /**
     * Unknown ids are skipped. Transitions is given the lists from before and after the swap, then
     * clients are sent the raw entries.
     */
    private void publish(ServerLevel level) {
        List<Events.Active> list = new ArrayList<>();
        for (Entry entry : active) {
            Weather weather = Weathers.get(level.dimension(), entry.id());
            if (weather != null) list.add(new Events.Active(entry.as(weather), entry.start(), entry.end()));
        }
        List<Events.Active> before = Weathers.active(level);
        Weathers.publish(level, list);
        Transitions.changed(level, before, list, true);
        published = true;
        send(level);
    }

    private void send(ServerLevel level) {
        if (level.players().isEmpty()) return;
        List<WeatherPayload.Entry> entries = new ArrayList<>();
        // The entry's own ramp is sent, including 0, so clients can work out the same fade.
        for (Entry entry : active) entries.add(new WeatherPayload.Entry(entry.id(), entry.start(), entry.end(), entry.ramp()));
        WeatherPayload payload = new WeatherPayload(entries);
        for (ServerPlayer player : level.players()) Services.NETWORK.sendToPlayer(player, payload);
    }

    /** Start a weather here. {@code 0} takes the weather's own rolled length. */
    static int force(ServerLevel level, Weather weather, int ticks) {
        WeatherSchedule schedule = of(level);
        Entry old = schedule.entry(weather.id());
        long now = level.getGameTime();
        if (old != null) schedule.active.remove(old);

        // At least 200 ticks, which leaves room to ramp in and out over QUICK each.
        int length = Math.max(ticks > 0 ? ticks : weather.length(level.getRandom()), QUICK * 2);
        // Starting earlier lets a running spell keep its current level: an old raw of 0.4 gives
        // from = now - 40, so the new entry starts at 0.4 instead of 0. Without an old entry, from
        // is now.
        long from = now - Math.round((old == null ? 0f : old.raw(weather, now)) * QUICK);
        schedule.active.add(new Entry(weather.id(), from, now + length, QUICK));

        schedule.setDirty();
        schedule.publish(level);
        ModCommon.LOGGER.debug("The weather {} is forced in {} for {} s", weather.id(), level.dimension().identifier(), length / 20);
        return length;
    }

    /** Start a weather by name. {@code false} when there is not one. */
    public static boolean begin(ServerLevel level, String id, int ticks) {
        // Searches all weathers of the dimension, vanilla ones included, and uses the first with
        // this id.
        for (Weather weather : Weathers.of(level.dimension())) {
            if (weather.id().equals(id)) {
                force(level, weather, ticks);
                return true;
            }
        }

        return false;
    }

    /** Set when the next spell of it is due, and release it if held. */
    static void schedule(ServerLevel level, Weather weather, int after) {
        WeatherSchedule schedule = of(level);
        // Released, so tick starts it when the date comes; if it is running, tick leaves it until
        // its entry ends.
        schedule.held.remove(weather.id());
        schedule.next.put(weather.id(), level.getGameTime() + after);
        schedule.setDirty();
        schedule.publish(level);
    }

    /** Wind it down now. It stays held until it is scheduled or released again. */
    static void stop(ServerLevel level, Weather weather) {
        WeatherSchedule schedule = of(level);
        schedule.held.add(weather.id());
        schedule.fade(level, weather);
        schedule.setDirty();
        schedule.publish(level);
    }

    /** Wind a weather down by name. {@code false} when there is not one. */
    public static boolean stop(ServerLevel level, String id) {
        for (Weather weather : Weathers.of(level.dimension())) {
            if (weather.id().equals(id)) {
                stop(level, weather);
                return true;
            }
        }

        return false;
    }

    /** Fade out and hold every weather of this level. */
    static void clear(ServerLevel level) {
        WeatherSchedule schedule = of(level);
        for (Weather weather : own(level)) {
            schedule.held.add(weather.id());
            schedule.fade(level, weather);
        }
        schedule.setDirty();
        schedule.publish(level);
    }

    /** Release every held weather and give each a new due date. */
    static void auto(ServerLevel level) {
        WeatherSchedule schedule = of(level);
        long now = level.getGameTime();
        for (String id : schedule.held) {
            Weather weather = Weathers.get(level.dimension(), id);
            // Half a gap ahead; held ids with no matching weather are dropped without a date.
            if (weather != null) schedule.next.put(id, now + weather.gap(level.getRandom()) / 2);
        }
        schedule.held.clear();
        schedule.setDirty();
        schedule.publish(level);
    }

    /**
     * Replaces the entry with one that ramps down over QUICK from its current level. With raw 0.6,
     * to = now + 60 and the new entry reads 0.6 now and 0 at to. When raw is 0, to equals now and
     * the entry is just removed.
     */
    private void fade(ServerLevel level, Weather weather) {
        Entry old = entry(weather.id());
        if (old == null) return;
        long now = level.getGameTime();
        float raw = old.raw(weather, now);
        long from = now - Math.round(raw * QUICK);
        long to = now + Math.round(raw * QUICK);
        active.remove(old);
        if (to > now)
            active.add(new Entry(old.id(), Math.min(old.start(), from), to, QUICK));
    }

    /** A weather's state in this level, for reporting. */
    record State(Weather weather, boolean running, long left, long due, boolean held) {}

    /**
     * left is the ticks until the spell ends, or 0 when it is not running; due is -1 when there is
     * no date, otherwise the ticks until it, floored at 0.
     */
    static List<State> describe(ServerLevel level) {
        WeatherSchedule schedule = of(level);
        long now = level.getGameTime();

        List<State> result = new ArrayList<>();

        for (Weather weather : own(level)) {
            Entry entry = schedule.entry(weather.id());
            Long at = schedule.next.get(weather.id());
            result.add(new State(
                    weather,
                    entry != null,
                    entry == null ? 0 : entry.end() - now,
                    at == null ? -1 : Math.max(0, at - now),
                    schedule.held.contains(weather.id())
            ));
        }

        return result;
    }
}
