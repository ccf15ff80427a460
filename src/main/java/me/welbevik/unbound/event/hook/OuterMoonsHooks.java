package me.welbevik.unbound.event.hook;

import java.util.List;

import me.welbevik.unbound.event.hook.outer.OuterMoons;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The outer-moon events' entry points, delegating to {@link OuterMoons}.
 */
public final class OuterMoonsHooks {
    private OuterMoonsHooks() {
    }

    /**
     * Runs an outer moon's event. {@code true} when the event was handled there.
     */
    public static boolean run(ServerLevel level, String name, float fraction, List<ServerPlayer> nearby) {
        // Returns the outer moons' answer unchanged.
        return OuterMoons.run(level, name, fraction, nearby);
    }

    public static void tick(ServerLevel level) {
        // The per-tick hook calls OuterMoons.idle, not a tick method.
        OuterMoons.idle(level);
    }

    /** A forceable position for an outer-moon event, or {@code null}. */
    public static @Nullable Vec3 force(ServerLevel level, ServerPlayer player, String name) {
        return OuterMoons.force(level, player, name);
    }

    public static String describe(ServerLevel level, ServerPlayer player, String planet) {
        // Passes the planet name through to OuterMoons.describe.
        return OuterMoons.describe(level, player, planet);
    }
}
