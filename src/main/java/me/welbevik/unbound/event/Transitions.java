package me.welbevik.unbound.event;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.event.Event;
import me.welbevik.unbound.api.worldevent.CustomEffect;
import me.welbevik.unbound.api.worldevent.Running;
import me.welbevik.unbound.api.worldevent.WorldEventEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Custom effects and their conditions: registration, ticking, and starting and ending them together with the
 * started and ended listeners.
 */
public final class Transitions {

    private static final Map<String, CustomEffect> CUSTOM = new ConcurrentHashMap<>();
    private static final Map<String, Condition> CONDITIONS = new ConcurrentHashMap<>();

    /**
     * Effect ids that have already ticked once; an effect's first tick is not held against the time budget.
     */
    private static final Set<String> WARM = ConcurrentHashMap.newKeySet();
    /**
     * Holds bare ids for slow-tick warnings and "id/phase" keys for failures, so each warning is
     * logged at most once per process.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Tick time in nanoseconds past which an effect that has already ticked is reported as slow.
     */
    private static final long SLOW = 2_000_000L;

    private Transitions() {
    }

    /**
     * Registers a custom effect under its id. Registering an id twice throws.
     */
    public static void custom(String id, CustomEffect effect) {
        // putIfAbsent keeps the first effect, and the check and insert happen as one step even
        // under concurrent registration.
        if (CUSTOM.putIfAbsent(id, effect) != null) throw new IllegalArgumentException("Custom effect " + id + " is already registered");
    }

    /**
     * Restricts when the effect with this id may run. An id with no condition is always allowed.
     */
    public static void condition(String id, Predicate<ServerLevel> condition) {
        // A later condition for the same id replaces the earlier one. The method reference adapts
        // the Predicate to Condition.
        CONDITIONS.put(id, condition::test);
    }

    /**
     * Whether the effect with this id may run in this level.
     */
    public static boolean allowed(ServerLevel level, String id) {
        // Skips the lookup entirely while no condition is registered.
        Condition condition = CONDITIONS.isEmpty() ? null : CONDITIONS.get(id);
        return condition == null || condition.test(level);
    }

    /**
     * Runs a custom effect's tick for the non-spectator players of the level. Returns {@code false} if the id is not
     * namespaced or no custom effect is registered under it.
     */
    public static boolean tick(ServerLevel level, String id, Events.Active stage, float strength) {
        // Ids without a namespace never reach the registry.
        if (id.indexOf(':') < 0) return false;
        CustomEffect effect = CUSTOM.get(id);
        if (effect == null) return false;
        List<ServerPlayer> players = level.players().stream().filter(player -> !player.isSpectator()).toList();
        // With no players the effect is not called. It is not timed and does not count as warmed
        // up.
        if (players.isEmpty()) return true;
        long start = System.nanoTime();
        try {
            effect.tick(level, running(level, stage, strength), players);
        } catch (RuntimeException throwable) {
            warn(id, "failed", throwable);
            // A throwing tick still reports the effect as handled and is not timed.
            return true;
        }
        long spent = System.nanoTime() - start;
        // add returns true only on the first tick, which exempts that tick from the budget. SLOW
        // is 2,000,000 ns; a later tick of 3,400,000 ns logs "3.4" once for that id.
        boolean warm = WARM.add(id);
        if (spent > SLOW && !warm && WARNED.add(id))
            ModCommon.LOGGER.warn("Custom effect {} took {} ms in one tick (budget: well under 1 ms; spread heavy work over ticks)",
                    id, String.format(Locale.ROOT, "%.1f", spent / 1e6));
        return true;
    }

    /**
     * Starts the custom effects of {@code stage}, then notifies the started listeners.
     */
    public static void began(ServerLevel level, Events.Active stage, boolean weather) {
        Event event = weather ? WorldEventEvents.WEATHER_STARTED : WorldEventEvents.EVENT_STARTED;
        // With no custom effects and no listeners there is nothing to start or notify.
        if (CUSTOM.isEmpty() && event.isEmpty()) return;
        // Strength is taken at the current game time.
        Running running = running(level, stage, stage.strength(level.getGameTime()));
        for (WorldEvent.Effect effect : stage.event().effects()) {
            CustomEffect custom = custom(effect);
            if (custom == null) continue;
            try {
                custom.start(level, running);
            } catch (RuntimeException throwable) {
                // custom() returns non-null only for a Hook, so this cast holds.
                warn(((WorldEvent.Hook) effect).name(), "failed to start", throwable);
            }
        }
        // Listeners run after every effect has started. A listener's exception is not caught and
        // stops the remaining listeners.
        for (WorldEventEvents.Listener listener : (List<WorldEventEvents.Listener>) event.listeners()) listener.on(level, running);
    }

    /**
     * Ends the custom effects of {@code stage}, then notifies the ended listeners.
     */
    public static void ended(ServerLevel level, Events.Active stage, boolean weather) {
        Event event = weather ? WorldEventEvents.WEATHER_ENDED : WorldEventEvents.EVENT_ENDED;
        if (CUSTOM.isEmpty() && event.isEmpty()) return;
        // Ending always reports strength 0.
        Running running = running(level, stage, 0f);
        for (WorldEvent.Effect effect : stage.event().effects()) {
            CustomEffect custom = custom(effect);
            if (custom == null) continue;
            try {
                custom.end(level, running);
            } catch (RuntimeException throwable) {
                warn(((WorldEvent.Hook) effect).name(), "failed to end", throwable);
            }
        }
        // Listeners run after every effect has ended, and their exceptions are not caught.
        for (WorldEventEvents.Listener listener : (List<WorldEventEvents.Listener>) event.listeners()) listener.on(level, running);
    }

    /**
     * Called where a schedule publishes its running list: what is gone from {@code before} has
     * ended and what is new in {@code after} has begun, matched by id. A restart or a fade keeps
     * its id and tells nothing; after a load the running list is new, so what runs begins again.
     */
    public static void changed(ServerLevel level, List<Events.Active> before, List<Events.Active> after,
                               boolean weather) {
        for (Events.Active stage : before) if (!has(after, stage)) ended(level, stage, weather);
        for (Events.Active stage : after) if (!has(before, stage)) began(level, stage, weather);
    }

    private static boolean has(List<Events.Active> list, Events.Active stage) {
        for (Events.Active other : list) if (other.event().id().equals(stage.event().id())) return true;
        return false;
    }

    /**
     * The registered custom effect behind a {@link WorldEvent.Hook} with a namespaced name, if any.
     */
    private static @Nullable CustomEffect custom(WorldEvent.Effect effect) {
        // Anything other than a Hook, and any name without ':', yields null.
        return effect instanceof WorldEvent.Hook hook ? hook.name().indexOf(':') >= 0 ? CUSTOM.get(hook.name()) : null : null;
    }

    public static Running running(Level level, Events.Active stage, float strength) {
        // Anything that is not a WorldEvent is reported as weather.
        Running.Kind kind = stage.event() instanceof WorldEvent ? Running.Kind.EVENT : Running.Kind.WEATHER;
        return new Running(Events.identifier(stage.event().id()), kind, level.dimension(), stage.start(), stage.end(), strength);
    }

    /**
     * Once per effect and phase. An effect that throws on every tick is one line rather than a day of them.
     */
    private static void warn(String id, String phase, RuntimeException throwable) {
        // The phase is part of the key, so a start failure and an end failure of one effect each
        // log once.
        if (WARNED.add(id + "/" + phase)) ModCommon.LOGGER.error("Custom effect {} {}", id, phase, throwable);
    }

    @FunctionalInterface
    private interface Condition {
        boolean test(ServerLevel level);
    }
}
