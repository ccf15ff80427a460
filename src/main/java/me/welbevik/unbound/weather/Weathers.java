package me.welbevik.unbound.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The one place anything looks to know what is going on in the sky.
 *
 * <p>Registered weather is fixed per dimension. What is happening right now is kept
 * per level and replaced whenever the schedule publishes it.
 */
public final class Weathers {
    /**
     * Weak keys let an unloaded level drop its entry. The wrapper is needed because WeakHashMap is
     * not synchronized on its own.
     */
    private static final Map<Level, List<Events.Active>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    private static @Nullable List<Weather> all;

    /** Weather added by addons, built after the catalog's the next time all() builds. */
    private static final List<Supplier<Weather>> ADDED = new ArrayList<>();

    private Weathers() {}

    /**
     * Adds a weather built later by {@code weather}. One id may be added once per dimension, as
     * the catalog's own weather is.
     */
    public static synchronized void add(Supplier<Weather> weather) {
        ADDED.add(weather);
        // Lists built before this no longer hold every weather, so they are built again on next use.
        all = null;
        BY_DIMENSION.clear();
    }

    /** All weather that exists. The catalog is read once. */
    public static synchronized List<Weather> all() {
        // Built on the first call and kept as an unmodifiable copy. The synchronized method guards
        // it.
        if (all == null) {
            List<Weather> built = new ArrayList<>(WeatherCatalog.build());
            for (Supplier<Weather> weather : ADDED) built.add(weather.get());
            all = List.copyOf(built);
        }
        return all;
    }

    /** The weather that can occur in one dimension, own and vanilla together. */
    public static List<Weather> of(ResourceKey<Level> dimension) {
        // Cached per dimension, which holds because all() never changes once built.
        return BY_DIMENSION.computeIfAbsent(dimension, it -> {
            List<Weather> list = new ArrayList<>();
            for (Weather weather : all()) if (weather.dimension().equals(it)) list.add(weather);
            return List.copyOf(list);
        });
    }

    private static final Map<ResourceKey<Level>, List<Weather>> BY_DIMENSION =
            new ConcurrentHashMap<>();

    /**
     * The same id may exist in several dimensions, so the dimension must match too. Null when
     * nothing matches.
     */
    public static @Nullable Weather get(ResourceKey<Level> dimension, String id) {
        for (Weather weather : all())
            if (weather.id().equals(id) && weather.dimension().equals(dimension)) return weather;
        return null;
    }

    public static List<Events.Active> active(Level level) {
        // An empty list for a level that has never been published.
        return ACTIVE.getOrDefault(level, List.of());
    }

    public static void publish(Level level, List<Events.Active> active) {
        ACTIVE.put(level, List.copyOf(active));
    }

    public static Events.@Nullable Active find(Level level, String id) {
        // Searches published weather only, not events.
        for (Events.Active it : active(level)) if (it.event().id().equals(id)) return it;
        return null;
    }

    /** How strongly the named weather acts here right now. */
    public static float strength(Level level, String id) {
        Events.Active active = find(level, id);
        return active == null ? 0f : active.strength(level.getGameTime());
    }

    /**
     * The effects of the given kind from active weather and events, each with its
     * current strength. Entries at zero strength are left out.
     */
    public static <T extends WorldEvent.Effect> List<Acting<T>> acting(Level level, Class<T> effect) {
        List<Events.Active> weather = active(level);
        List<Events.Active> events = Events.active(level);
        if (weather.isEmpty() && events.isEmpty()) return List.of();

        // Published lists are unmodifiable, so a new list is made before events are added to it.
        List<Events.Active> all = events.isEmpty() ? weather : new ArrayList<>(weather);
        if (!events.isEmpty()) all.addAll(events);
        long now = level.getGameTime();
        List<Acting<T>> result = new ArrayList<>(2);

        for (Events.Active event : all) {
            float strength = event.strength(now);
            // Spells at zero strength, such as outside their ramps, contribute nothing.
            if (strength <= 0f) continue;

            for (WorldEvent.Effect it : event.event().effects())
                if (effect.isInstance(it)) result.add(new Acting<>(effect.cast(it), strength, event));
        }

        return result;
    }

    /** An effect that is running, and how much of it. */
    public record Acting<T extends WorldEvent.Effect>(T effect, float strength, Events.Active active) {}
}
