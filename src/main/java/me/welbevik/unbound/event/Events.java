/*
 * Keeps the catalogue of world events and, for each level, the moments currently running. all()
 * builds one immutable list on first use: the inline definitions in build(), then the catalog
 * classes, then any suppliers registered through add(). of() filters that list by dimension and
 * caches the result. add() drops both caches, so the next read rebuilds them with the new event
 * included. Separately, publish() stores a snapshot of running moments in a weak, synchronized
 * map, and active(), find(), isActive() and strength() read it, scoring each moment at the level's
 * current game time through Active.strength.
 */
package me.welbevik.unbound.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.ModInfo;
import me.welbevik.unbound.event.catalog.CeresEvents;
import me.welbevik.unbound.event.catalog.CometEvents;
import me.welbevik.unbound.event.catalog.DepthsEvents;
import me.welbevik.unbound.event.catalog.GasGiantsEvents;
import me.welbevik.unbound.event.catalog.IceMoonsEvents;
import me.welbevik.unbound.event.catalog.InnerPlanetsEvents;
import me.welbevik.unbound.event.catalog.IoTitanEvents;
import me.welbevik.unbound.event.catalog.OuterMoonsEvents;
import me.welbevik.unbound.event.catalog.RiftsEvents;
import me.welbevik.unbound.event.catalog.SpaceEvents;
import me.welbevik.unbound.event.catalog.VentsEvents;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The Unbound world events, and the moments currently active per level.
 */
public final class Events {
    /**
     * A running event between {@code start} and {@code end} game ticks.
     * {@link #strength} eases it in, holds it, and eases it out.
     */
    public record Active(Phenomenon event, long start, long end) {
        /** Where the moment stands from 0 to 1. */
        public float progress(long time) {
            // Elapsed fraction of the window. The divisor is at least 1, so a moment with end
            // equal to start cannot divide by zero. For example, with start 1000, end 3000 and
            // time 1500, the result is 500/2000 = 0.25; times before start clamp to 0 and times
            // after end clamp to 1.
            return Mth.clamp((float) (time - start) / Math.max(1, end - start), 0f, 1f);
        }

        /** 0 before and after, 1 at the height; smooth-stepped so it never pops. */
        public float strength(long time) {
            // The window is half-open: the tick equal to end already scores 0, and any time
            // outside the window returns before the shape is looked at.
            if (time < start || time >= end) return 0f;
            // t is the linear strength in [0,1] before easing. For PEAK, 1 - |2p - 1| rises to 1
            // at p = 0.5, and dividing by 0.8 holds full strength wherever that value reaches 0.8,
            // that is for p between 0.4 and 0.6. At p = 0.3 it gives 0.4 / 0.8 = 0.5.
            float t = switch (event.shape()) {
                case PLATEAU -> {
                    // The ramp is floored at 1 tick, so a ramp of 0 jumps straight to full
                    // strength instead of dividing by zero. With ramp 600 and a window from 0 to
                    // 9600, time 300 gives min(0.5, 15.5) = 0.5; from 600 to 9000 the value clamps
                    // to 1.
                    float windup = Math.max(1, event.ramp());
                    yield Mth.clamp(Math.min((time - start) / windup, (end - time) / windup), 0f, 1f);
                }
                // Rises to the peak around halfway through, then eases down.
                case PEAK -> Mth.clamp((1f - Math.abs(2f * progress(time) - 1f)) / 0.8f, 0f, 1f);
            };
            // 3t² - 2t³ keeps 0, 0.5 and 1 fixed but flattens both ends; t = 0.25 becomes 0.0625 ×
            // 2.5 = 0.15625.
            return t * t * (3f - 2f * t); // smoothstep
        }
    }

    /** The moments published for each level; weakly keyed so unloaded levels drop out. */
    private static final Map<Level, List<Active>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Cached unmodifiable list, null until the first all() call and again after each add(); it is
     * only read or written inside synchronized static methods.
     */
    private static @Nullable List<WorldEvent> all;

    /** Events added by addons, by id, built with the mod's own the next time all() builds. */
    private static final Map<String, Supplier<WorldEvent>> ADDED = new LinkedHashMap<>();

    private Events() {}

    /**
     * Adds an event built later by {@code event}. Throws for an id added before; the mod's own ids
     * carry no namespace, so an addon's namespaced id never meets them.
     */
    public static synchronized void add(String id, Supplier<WorldEvent> event) {
        // Only ids registered through add() are checked here; the built-in list is not compared.
        if (ADDED.containsKey(id)) throw new IllegalArgumentException("World event " + id + " is already registered");
        ADDED.put(id, event);
        // Lists built before this no longer hold every event, so they are built again on next use.
        all = null;
        // The per-dimension lists are filtered from the cached list, so they are dropped with it
        // and recomputed by of() on next use.
        BY_DIMENSION.clear();
    }

    /** The id an event is kept under: the path in the mod's namespace, the whole id in any other. */
    public static String id(Identifier id) {
        // An identifier in the mod's namespace with path solar_eclipse is kept as "solar_eclipse";
        // one in another namespace keeps its full "namespace:path" form.
        return id.getNamespace().equals(ModInfo.MOD_ID) ? id.getPath() : id.toString();
    }

    /** The full identifier of a kept id, the reverse of {@link #id(Identifier)}. */
    public static Identifier identifier(String id) {
        // A colon decides the form: a string with one is parsed as a full identifier, and a bare
        // string gets the mod's namespace, undoing id().
        return id.contains(":") ? Identifier.parse(id) : ModCommon.id(id);
    }

    /** Every world event, built lazily. */
    public static synchronized List<WorldEvent> all() {
        // Holding the class lock means two callers cannot build at once and add() cannot clear the
        // cache midway. Each addon supplier is called once per build, so after an add() every
        // supplier runs again.
        if (all == null) all = List.copyOf(build());
        return all;
    }

    /** Looks up an event by id. */
    public static @Nullable WorldEvent get(String id) {
        // Linear scan in catalogue order; if two events share an id the earlier one wins, and an
        // unknown id gives null.
        for (var event : all()) if (event.id().equals(id)) return event;
        return null;
    }

    /** The events of a dimension, cached per dimension. */
    public static List<WorldEvent> of(ResourceKey<Level> key) {
        // The mapping function calls all(), which takes the class lock. A dimension with no events
        // caches an empty list, and matches keep their catalogue order.
        return BY_DIMENSION.computeIfAbsent(key, dimension -> {
            var matches = new ArrayList<WorldEvent>();
            for (var event : all()) if (event.dimension().equals(dimension)) matches.add(event);
            // Copied so callers cannot change the cached list.
            return List.copyOf(matches);
        });
    }

    /**
     * Keyed by dimension key; filled lazily by of() and emptied by add().
     */
    private static final Map<ResourceKey<Level>, List<WorldEvent>> BY_DIMENSION = new ConcurrentHashMap<>();

    /** The moments active right now in one level. */
    public static List<Active> active(Level level) {
        // A level that has never published, or whose entry was dropped, reads as an empty list
        // rather than null.
        return ACTIVE.getOrDefault(level, List.of());
    }

    /** Publish the moments active in a level. */
    public static void publish(Level level, List<Active> actives) {
        // The stored list is an unmodifiable copy, so later changes to the caller's list do not
        // reach readers. Each call replaces the whole previous entry for the level, and
        // List.copyOf throws on null elements.
        ACTIVE.put(level, List.copyOf(actives));
    }

    /** The live moment for an event id, if it is running now. */
    public static @Nullable Active find(Level level, String id) {
        // Matches by id only. A moment whose window has already passed is still returned if it is
        // in the published list; strength() then gives it 0.
        for (var moment : active(level)) if (moment.event().id().equals(id)) return moment;
        return null;
    }

    /** Is this moment currently showing at any strength. */
    public static boolean isActive(Level level, String id) {
        var moment = find(level, id);
        // True only inside the moment's window and past its first tick of easing. For a PLATEAU
        // moment, the tick equal to start scores 0, so it reads as inactive there.
        return moment != null && moment.strength(level.getGameTime()) > 0f;
    }

    /** How strong a moment is right now, zero when asleep. */
    public static float strength(Level level, String id) {
        var moment = find(level, id);
        // Same scoring as isActive, but it returns the eased value itself; an id that is not
        // published gives 0.
        return moment == null ? 0f : moment.strength(level.getGameTime());
    }

    /**
     * Order here is the catalogue order: the inline events, then the catalog classes, then addon
     * events. get() and of() both follow this order.
     */
    private static List<WorldEvent> build() {
        var events = new ArrayList<WorldEvent>();
        // At the standard 20 ticks per second, 1200 ticks make one minute.
        final int minute = 1200; // ticks

        // A PEAK event, so its ramp of 0 is never read by Active.strength. It rolls every 6 to 10
        // days, is anchored at tick 5000 and lasts 2000 ticks.
        events.add(new WorldEvent(
                "solar_eclipse", Level.OVERWORLD, WorldEvent.Shape.PEAK,
                6, 10, 5_000, 2_000, 0, List.of(
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                        WorldEvent.Scale.Op.MULTIPLY, 0.08f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                        WorldEvent.Scale.Op.MULTIPLY, 0.2f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x182030),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x202838),
                new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS,
                        WorldEvent.Scale.Op.MAXIMUM, 0.9f),
                new WorldEvent.Flag(EnvironmentAttributes.MONSTERS_BURN, false)))); // monsters don't burn

        events.add(new WorldEvent(
                "lunar_eclipse", Level.OVERWORLD, WorldEvent.Shape.PEAK,
                7, 12, 17_000, 2_400, 0, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xFF7050),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x80303A),
                new WorldEvent.Swarm("minecraft:zombie", 2, 300, false, 10),
                new WorldEvent.Swarm("minecraft:skeleton", 1, 400, false, 6))));

        // Inserting at index 2 while the list holds exactly two events has the same effect as
        // appending. If an earlier add were removed, this index would throw.
        events.add(2, new WorldEvent(
                "planet_parade", Level.OVERWORLD, WorldEvent.Shape.PLATEAU,
                10, 16, 23_000, 3 * WorldEvent.DAY, 2 * minute, List.of()));

        // Anchor -1 marks it as unanchored. It lasts 4 × 24000 = 96000 ticks with a 200-tick ramp.
        events.add(3, new WorldEvent(
                "supernova", Level.OVERWORLD, WorldEvent.Shape.PLATEAU,
                12, 20, -1, 4 * WorldEvent.DAY, 200, List.of(
                new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS,
                        WorldEvent.Scale.Op.MAXIMUM, 0.35f))));

        // The world() helper supplies the plateau shape, no anchor and a 600-tick ramp; only the
        // id, dimension name, day range, duration and effects differ from event to event.
        events.add(world("meteor_shower", "moon", 3, 6, 5 * minute, List.of(
                new WorldEvent.Hook("meteor_shower", 20),
                new WorldEvent.SkyShow("star_fall", 0xFFFFFF),
                new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS, WorldEvent.Scale.Op.MAXIMUM, 1.0f))));

        // Heat uses explicit bounds of -1 and 1, so an input of 0.8 at full strength gives 1.25,
        // which is clamped to 1.
        events.add(world("solar_flare", "mercury", 3, 7, 6 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.45f, -1.0f, 1.0f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x2A1608, true),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x6A4424, true),
                new WorldEvent.Swarm("cinder_walker", 2, 600, false, 8),
                new WorldEvent.Drift("flare_mote", 5.0f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Haze(0.35f))));

        events.add(world("acid_storm", "venus", 3, 7, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 24.0f),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.45f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC8C040),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xB0A830),
                new WorldEvent.Swarm("acid_toad", 2, 500, false, 8),
                new WorldEvent.Drift("acid_rain", 9.0f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Ambience(ModSounds.of("weather.rain"), 0.4f, 0.6f, 25))));

        // FOG_END_DISTANCE appears twice in this list, once scaled by 0.30 and once capped at 40
        // by MINIMUM.
        events.add(world("great_dust_storm", "mars", 3, 7, 10 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.DUST_STORM.get(), WorldEvent.Scale.Op.MAXIMUM, 1.0f),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.30f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC07040),
                new WorldEvent.Swarm("dust_devil", 2, 400, true, 8),
                new WorldEvent.Wind(0.032f, WorldEvent.Wind.Course.WANDERING, 0f, false),
                new WorldEvent.Ambience(ModSounds.of("weather.sand"), 0.6f, 0.6f, 35),
                // MINIMUM only ever pulls the fog distances in, never back out.
                new WorldEvent.Scale(EnvironmentAttributes.FOG_START_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 0.0f),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 40.0f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE,
                        WorldEvent.Scale.Op.MINIMUM, 44.0f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xB07448),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.45f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL, WorldEvent.Scale.Op.MULTIPLY, 0.55f),
                new WorldEvent.Drift("whirl_puff", 1.6f, WorldEvent.Drift.Motion.WIND))));

        // Each Swarm passes entity, count, interval in ticks, the airborne flag and cap, in that
        // order.
        events.add(world("storm_front", "jupiter", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 70.0f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x707890),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x808898),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.7f),
                new WorldEvent.Swarm("storm_ray", 2, 600, true, 6),
                new WorldEvent.Swarm("vortex_nautilus", 1, 900, true, 3),
                new WorldEvent.Drift("storm_scud", 4.0f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Drift("storm_spark", 3.0f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Wind(0.026f, WorldEvent.Wind.Course.WANDERING, 0f, false),
                new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.5f, 0.7f, 30),
                new WorldEvent.Flash(16.0f, 0xC4DAFF))));

        events.add(world("ring_rain", "saturn", 3, 6, 8 * minute, List.of(
                new WorldEvent.Fall("stardust", 500, 1),
                new WorldEvent.Swarm("ring_shark", 1, 800, true, 3))));

        // The Fall effect drops one vanilla diamond every 240 ticks.
        events.add(world("diamond_hail", "uranus", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.DIAMOND_RAIN.get(), WorldEvent.Scale.Op.MAXIMUM, 1.0f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.8f),
                new WorldEvent.Fall("minecraft:diamond", 240, 1),
                new WorldEvent.Swarm("cryo_wisp", 2, 600, true, 6),
                new WorldEvent.Drift("diamond_fall", 16.0f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Drift("diamond_dust", 4.0f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.45f, 1.3f, 20),
                new WorldEvent.Flash(6.0f, 0xB4F0FF))));

        events.add(world("dark_spot", "neptune", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 40.0f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x303858),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x283050),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.6f),
                new WorldEvent.Swarm("gale_eel", 2, 600, true, 6),
                new WorldEvent.Swarm("dark_spot_maw", 1, 1000, true, 2),
                new WorldEvent.Flash(8.0f))));

        events.add(world("vein_surge", "facet", 3, 6, 6 * minute, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xC0FFE0),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD0FFF0),
                new WorldEvent.Swarm("prism_moth", 3, 400, true, 10),
                new WorldEvent.Drift("vein_mote", 6.0f, WorldEvent.Drift.Motion.FLOAT))));

        events.add(world("shulker_swarm", "hive", 3, 7, 6 * minute, List.of(
                new WorldEvent.Swarm("minecraft:shulker", 2, 600, false, 6),
                new WorldEvent.Swarm("comb_drone", 2, 500, true, 8),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD0A0E0))));

        events.add(world("lightning_season", "breath", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 120.0f),
                new WorldEvent.Hook("fulgurite", 120),
                new WorldEvent.Swarm("fulgurite_crawler", 2, 600, false, 6),
                new WorldEvent.Drift("storm_spark", 5.0f, WorldEvent.Drift.Motion.FLOAT))));

        // Declared inline for its 200-tick ramp. The world() helper's 600-tick ramp over a
        // 900-tick window would peak at min(450/600, 450/600) = 0.75 and never reach full
        // strength.
        events.add(new WorldEvent(
                "blink", dimension("eye"), WorldEvent.Shape.PLATEAU,
                2, 5, -1, 45 * 20, 200, List.of(
                // The light nearly dies and the sky and fog go black.
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                        WorldEvent.Scale.Op.MULTIPLY, 0.02f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                        WorldEvent.Scale.Op.MULTIPLY, 0.1f),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x000000),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x000000),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                        WorldEvent.Scale.Op.MULTIPLY, 0.4f),
                new WorldEvent.Swarm("gaze_watcher", 2, 200, true, 4))));

        // The Hook here reuses the event's own id as its name and runs every 5 ticks.
        events.add(world("gold_tide", "forge", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.3f, -1.0f, 1.0f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xFFD080),
                new WorldEvent.Swarm("gold_skimmer", 3, 400, false, 10),
                new WorldEvent.Drift("gold_splash", 5.0f, WorldEvent.Drift.Motion.SPARK),
                new WorldEvent.Hook("gold_tide", 5))));

        // A negative ADD lowers heat: an input of -0.8 at full strength gives -1.15, which is
        // clamped to -1.
        events.add(world("soul_wind", "ash", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.35f, -1.0f, 1.0f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x7080FF),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xA0B0FF),
                new WorldEvent.Swarm("ash_wraith", 2, 600, true, 6),
                new WorldEvent.Wind(0.012f, WorldEvent.Wind.Course.WANDERING, 0f, false),
                new WorldEvent.Drift("soul_wisp", 3.0f, WorldEvent.Drift.Motion.WIND))));

        events.add(world("spore_bloom", "mycelium", 3, 6, 8 * minute, List.of(
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.4f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC060E0),
                new WorldEvent.Swarm("spore_puff", 3, 400, true, 10),
                new WorldEvent.Drift("spore", 5.0f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Drift("spore_cloud", 1.2f, WorldEvent.Drift.Motion.GROUND))));

        events.add(world("weeping", "lament", 3, 6, 8 * minute, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x8A9AD0),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.6f),
                new WorldEvent.Fall("sorrow_quartz", 400, 1),
                new WorldEvent.Swarm("tear_drinker", 3, 500, true, 8),
                new WorldEvent.Drift("great_tear", 9.0f, WorldEvent.Drift.Motion.FALL))));

        // The remaining events live in their own catalog files.
        events.addAll(GasGiantsEvents.all());
        // Each catalog's events are appended in its own order; an id repeated across catalogs is
        // resolved by get() to the first one.
        events.addAll(InnerPlanetsEvents.all());
        events.addAll(RiftsEvents.all());
        events.addAll(VentsEvents.all());
        events.addAll(IoTitanEvents.all());
        events.addAll(IceMoonsEvents.all());
        events.addAll(OuterMoonsEvents.all());
        events.addAll(SpaceEvents.all());
        events.addAll(CometEvents.all());
        events.addAll(DepthsEvents.all());
        events.addAll(CeresEvents.all());
        // Addons' events come last, in the order they were added.
        for (var event : ADDED.values()) events.add(event.get());

        // Returned mutable; all() makes the unmodifiable copy.
        return events;
    }

    /** The common shape: an unanchored plateau with a 600-tick ramp; the rare ones are declared inline. */
    private static WorldEvent world(String id, String dimension, int minDays, int maxDays, int duration, List<WorldEvent.Effect> effects) {
        // With a duration of 5 × 1200 = 6000 ticks, the 600-tick ramp gives full strength from
        // tick 600 to tick 5400 of the window.
        return new WorldEvent(id, dimension(dimension), WorldEvent.Shape.PLATEAU,
                minDays, maxDays, -1, duration, 600, effects);
    }

    private static ResourceKey<Level> dimension(String id) {
        // Dimension keys take the mod's namespace, so "moon" names the moon dimension in that
        // namespace.
        return ResourceKey.create(Registries.DIMENSION, ModCommon.id(id));
    }

}
