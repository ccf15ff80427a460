/*
 * Routes rift event names to their handlers. force takes bare names and returns a position for
 * that event near the player, with waggle_dance and hoard sharing one handler that differs by a
 * flag, and the _here names passing 0.0 as the third argument. run takes names prefixed with
 * rifts/ and hands the matching event its fraction and nearby players.
 */
package me.welbevik.unbound.event.hook;

import java.util.List;

import me.welbevik.unbound.event.hook.rifts.BallLightning;
import me.welbevik.unbound.event.hook.rifts.CombFlight;
import me.welbevik.unbound.event.hook.rifts.CrystalBloom;
import me.welbevik.unbound.event.hook.rifts.DragonExhale;
import me.welbevik.unbound.event.hook.rifts.Gaze;
import me.welbevik.unbound.event.hook.rifts.Resonance;
import me.welbevik.unbound.event.hook.rifts.RiftWeathers;
import me.welbevik.unbound.event.hook.rifts.Saccade;
import me.welbevik.unbound.event.hook.rifts.WaggleDance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The rift events' entry points, behind the override dispatch.
 */
public final class RiftsHooks {
    private RiftsHooks() {
    }

    /**
     * The rift events' side of forcing an event: a position for the named event, or
     * {@code null} for every other event.
     */
    public static @Nullable Vec3 force(ServerLevel level, ServerPlayer player, String name) {
        // Any name not listed yields null, including saccade and the rift weathers, which have run
        // entries but no force entry.
        return switch (name) {
            case "resonance" -> Resonance.force(level, player);
            case "crystal_bloom" -> CrystalBloom.force(level, player);
            case "comb_flight" -> CombFlight.force(level, player);
            case "waggle_dance" -> WaggleDance.force(level, player, false);
            case "hoard" -> WaggleDance.force(level, player, true);
            case "dragon_exhale" -> DragonExhale.force(level, player, 4.0);
            case "dragon_exhale_here" -> DragonExhale.force(level, player, 0.0);
            case "ball_lightning" -> BallLightning.force(level, player);
            case "gaze" -> Gaze.force(level, player, 9.0);
            case "gaze_here" -> Gaze.force(level, player, 0.0);
            default -> null;
        };
    }

    /**
     * Runs one rift event. {@code true} when {@code name} belongs to the rifts,
     * {@code false} otherwise.
     */
    public static boolean run(ServerLevel level, String name, float fraction, List<ServerPlayer> nearby) {
        // The names here carry the rifts/ prefix, unlike force's, so a bare name falls to the
        // default and reports false.
        switch (name) {
            case "rifts/resonance" -> Resonance.tick(level, fraction, nearby);
            case "rifts/crystal_bloom" -> CrystalBloom.tick(level, fraction, nearby);
            case "rifts/comb_flight" -> CombFlight.tick(level, fraction, nearby);
            case "rifts/waggle_dance" -> WaggleDance.tick(level, fraction, nearby);
            case "rifts/dragon_exhale" -> DragonExhale.tick(level, fraction, nearby);
            case "rifts/ball_lightning" -> BallLightning.tick(level, fraction, nearby);
            case "rifts/gaze" -> Gaze.tick(level, fraction, nearby);
            case "rifts/saccade" -> Saccade.tick(level, fraction, nearby);
            case "rifts/chorus_pollen" -> RiftWeathers.pollen(level, fraction, nearby);
            case "rifts/warm_draft" -> RiftWeathers.growth(level, fraction, nearby);
            case "rifts/thermal_lift" -> RiftWeathers.lift(level, fraction, nearby);
            case "rifts/phosphenes" -> RiftWeathers.phosphenes(level, fraction, nearby);
            case "rifts/cataract" -> RiftWeathers.cataract(level, fraction, nearby);
            default -> {
                return false;
            }
        }
        // Reached only after one of the listed handlers has run.
        return true;
    }
}
