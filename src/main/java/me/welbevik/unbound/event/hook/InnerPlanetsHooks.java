package me.welbevik.unbound.event.hook;

import java.util.List;

import me.welbevik.unbound.event.hook.inner.InnerPlanets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The inner-planet events' entry points, delegating to {@link InnerPlanets}.
 */
public final class InnerPlanetsHooks {
    private InnerPlanetsHooks() {
    }

    /**
     * Runs an inner planet's event. {@code true} when the event was handled there.
     */
    public static boolean run(ServerLevel level, String name, float fraction, List<ServerPlayer> nearby) {
        // Returns the inner planets' answer unchanged.
        return InnerPlanets.run(level, name, fraction, nearby);
    }

    public static void tick(ServerLevel level) {
        // Called every tick, with no event name.
        InnerPlanets.tick(level);
    }

}
