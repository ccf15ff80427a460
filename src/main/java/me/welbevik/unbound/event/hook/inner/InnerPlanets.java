package me.welbevik.unbound.event.hook.inner;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ten hooks that read this planet's sky and land. Two are handled by
 * {@link PlanetWeather}: {@code earthshine} and {@code thermal_crackle}.
 */
public final class InnerPlanets {

    /** How many recent occurrence spots are remembered. */
    private static final int RECENT = 6;

    private InnerPlanets() {
    }

    /** Runs one of the ten hooks; false when the hook is not one of these. */
    public static boolean run(final ServerLevel level,
                              final String hook,
                              final float intensity,
                              final List<ServerPlayer> players) {
        // Returns true for the ten hook ids listed below, even when that hook is not active in the
        // level.
        switch (hook) {
            case "moonquake" -> Moonquake.tick(level, intensity, players);
            case "crater_lights" -> CraterLights.tick(level, intensity, players);
            case HollowGrowth.ID -> HollowGrowth.tick(level, intensity, players);
            case "magnetic_tornado" -> MagneticTornado.tick(level, intensity, players);
            case "volcanic_eruption" -> VolcanicEruption.tick(level, intensity, players);
            case "metal_snow" -> MetalSnow.tick(level, intensity, players);
            case "spring_geysers" -> SpringGeysers.tick(level, intensity, players);
            case "solar_storm" -> SolarStorm.tick(level, intensity, players);
            case "earthshine" -> PlanetWeather.earthshine(level, intensity, players);
            case "thermal_crackle" -> PlanetWeather.crackle(level, intensity, players);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Idle ticks for metal snow and spring geysers. */
    public static void tick(final ServerLevel level) {
        MetalSnow.idle(level);
        SpringGeysers.idle(level);
    }

    /** Hook spots including recently-quiet ones; empty when unknown. */
    public static List<Vec3> spots(final ServerLevel level, final String hook) {
        return spots(level, hook, true);
    }

    /** Only the spots active right now. */
    public static List<Vec3> active(final ServerLevel level, final String hook) {
        return spots(level, hook, false);
    }

    private static List<Vec3> spots(final ServerLevel level,
                                    final String hook,
                                    final boolean includeRecent) {
        // Each hook also answers to a short alias. Metal snow, solar storm, earthshine, thermal
        // crackle and unknown names have no spots and get an empty list.
        return switch (hook) {
            case "moonquake", "fissure" ->
                    Moonquake.spots(level, includeRecent);
            case "crater_lights", "light" ->
                    CraterLights.spots(level, includeRecent);
            case "hollow_growth", "hollow" ->
                    HollowGrowth.spots(level, includeRecent);
            case "magnetic_tornado", "tornado" ->
                    MagneticTornado.spots(level, includeRecent);
            case "volcanic_eruption", "bomb" ->
                    VolcanicEruption.spots(level, includeRecent);
            case "spring_geysers", "geyser" ->
                    SpringGeysers.spots(level, includeRecent);
            // This default list is immutable, while the hooks return lists that can be changed.
            // Callers must not rely on changing the result.
            default -> List.of();
        };
    }

    /** The origin near a spot, for hooks with one; null otherwise. */
    public static @Nullable Vec3 origin(final ServerLevel level, final String hook, final Vec3 near) {
        return switch (hook) {
            // Only volcanic eruptions have an origin. Every other hook gets null.
            case "volcanic_eruption", "bomb" -> VolcanicEruption.origin(level, near);
            default -> null;
        };
    }

    /** Solar dose carried by the player. */
    public static float dose(final ServerLevel level, final UUID player) {
        return SolarStorm.dose(level, player);
    }

    /**
     * Newest first. Once the list holds more than six spots, the oldest are dropped.
     */
    static void remember(final List<Vec3> recent, final Vec3 at) {
        recent.addFirst(at);
        while (recent.size() > RECENT) {
            recent.removeLast();
        }
    }
}
