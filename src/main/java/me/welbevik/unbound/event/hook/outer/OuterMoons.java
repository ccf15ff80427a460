package me.welbevik.unbound.event.hook.outer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dispatch for the {@code outer/} rig: routes site ids to their modules.
 */
public final class OuterMoons {
    /** Content ids under this prefix belong to the rig. */
    public static final String PREFIX = "outer/";

    private OuterMoons() {
    }

    /** Advance a live site. {@code false} means the id is unknown, not that the site finished. */
    public static boolean run(final ServerLevel level, final String id, final float climb, final List<ServerPlayer> players) {
        // Ids outside the prefix return false so the caller can offer them to other handlers.
        if (!id.startsWith(PREFIX)) {
            return false;
        }
        // The prefix is stripped before matching, so "outer/cold_trap" is matched as "cold_trap".
        switch (id.substring(PREFIX.length())) {
            case "glacier_overturn" -> GlacierOverturn.tick(level, climb, players);
            case "haze_layers" -> HazeLayers.tick(level, climb, players);
            case "cold_trap" -> ColdTrap.tick(level, climb, players);
            case "serenity_rift" -> SerenityRift.tick(level, climb, players);
            case "geyser_ring" -> GeyserRing.tick(level, climb, players);
            case "nitrogen_rink" -> NitrogenRink.tick(level, climb, players);
            case "verona_rockfall" -> VeronaRockfall.tick(level, climb, players);
            case "chevron_stitch" -> ChevronStitch.tick(level, climb, players);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Idle ambience for this dimension: runs the nitrogen rink's idle pass once every 40 ticks.
     */
    public static void idle(final ServerLevel level) {
        // This fires on ticks 7, 47, 87 and so on, once per 40-tick cycle.
        if (level.getGameTime() % 40L != 7L) {
            return;
        }
        NitrogenRink.idle(level);
    }

    /**
     * Test seam: forces the named site near the player and returns where it sits, or {@code null} for an unknown id or no place found.
     */
    public static @Nullable Vec3 force(final ServerLevel level, final ServerPlayer player, final String id) {
        // These ids take no prefix, unlike run. Two of them, cold_trap_feet and glacier_trough,
        // have no live-site case in run.
        return switch (id) {
            case "glacier_overturn" -> GlacierOverturn.force(level, player);
            // Haze layers are located rather than created, by finding the nearest existing hole.
            case "haze_layers" -> HazeLayers.nearestHole(level, player);
            case "cold_trap" -> ColdTrap.force(level, player, false);
            case "cold_trap_feet" -> ColdTrap.force(level, player, true);
            case "glacier_trough" -> GlacierOverturn.trough(level, player);
            case "serenity_rift" -> SerenityRift.force(level, player);
            case "geyser_ring" -> GeyserRing.force(level, player);
            case "nitrogen_rink" -> NitrogenRink.force(level, player);
            case "verona_rockfall" -> VeronaRockfall.force(level, player);
            case "chevron_stitch" -> ChevronStitch.force(level, player);
            default -> null;
        };
    }

    /**
     * Describes a site in text for testing. An unknown id yields a message rather than null.
     */
    public static String describe(final ServerLevel level, final ServerPlayer player, final String id) {
        return switch (id) {
            case "glacier_overturn" -> GlacierOverturn.describe(level, player);
            case "haze_layers" -> HazeLayers.describe(level, player);
            case "cold_trap" -> ColdTrap.describe(level, player);
            case "serenity_rift" -> SerenityRift.describe(level);
            case "geyser_ring" -> GeyserRing.describe(level, player);
            case "nitrogen_rink" -> NitrogenRink.describe(level, player);
            case "verona_rockfall" -> VeronaRockfall.describe(level);
            case "chevron_stitch" -> ChevronStitch.describe(level);
            default -> "unknown " + id;
        };
    }
}
