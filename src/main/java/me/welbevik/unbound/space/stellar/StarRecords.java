package me.welbevik.unbound.space.stellar;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;

import org.jspecify.annotations.Nullable;

/**
 * Sight records of star places, learnt by photographing a place's sight through a star-tier telescope.
 */
public final class StarRecords {
    private StarRecords() {
    }

    public static boolean known(ServerPlayer player, StarPlace place) {
        return ProgressManager.of(player).has(place.record());
    }

    /** Whether a place's sight can be recorded on a plate; the Crab cannot. */
    public static boolean photo(StarPlace place) {
        // Compared by identity with the constant.
        return place != StarPlaces.CRAB;
    }

    /** The sky body a place's sight names, if any. */
    public static @Nullable SkyBody body(StarPlace place) {
        for (SkyBody b : SkyMap.BODIES) {
            if (b.id().equals(place.sight())) {
                return b;
            }
        }
        return null;
    }

    /**
     * The telescope tier a place's record needs: the body's own tier, a cluster sight's own tier, otherwise
     * ASTROGRAPH.
     */
    public static TelescopeTier scope(StarPlace place) {
        // A sky body's tier takes precedence over any sight of the same id.
        SkyBody body = body(place);
        if (body != null) {
            return body.tier();
        }
        for (SkySight s : SkyMap.SIGHTS) {
            if (s.id().equals(place.sight())) {
                // Only cluster sights keep their own tier. Every other sight kind needs
                // ASTROGRAPH.
                return s.kind() == SkySight.Kind.CLUSTER ? s.tier() : TelescopeTier.ASTROGRAPH;
            }
        }
        return TelescopeTier.ASTROGRAPH;
    }

    /** Grant a place's sight record; true when newly learnt. */
    public static boolean learn(ServerPlayer player, StarPlace place) {
        // No message or sound is sent when the record was already known or the grant fails.
        if (known(player, place) || !ProgressManager.grant(player, place.record())) {
            return false;
        }
        player.sendSystemMessage(StarDrive.message("record", place.name(), StarPlaces.years(place.lightYears())));
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.stellar.record"), SoundSource.PLAYERS, 1f, 0.7f);
        return true;
    }

    /**
     * Records the place a sight names when the player's star-tier observing session looks at it. A sight
     * with a sky body needs that body observed first, the scope must reach the place's tier, and one imaging
     * plate is used up unless the player has infinite materials.
     */
    public static void observe(ServerPlayer player, String sightId) {
        StarPlace place = StarPlaces.bySight(sightId);
        ObservingSession session = ProgressManager.session(player);
        if (place == null || session == null) {
            return;
        }
        // Every refusal comes before the plate check, so no plate is taken for a sight that cannot
        // be recorded.
        if (session.tier().sky() != TelescopeTier.Sky.STARS || known(player, place) || !photo(place)) {
            return;
        }
        // A body's own observation comes first
        SkyBody bodyDef = body(place);
        // The sight stays unrecordable until the body's own progress entry exists.
        if (bodyDef != null && !ProgressManager.of(player).has(bodyDef.progressId())) {
            return;
        }
        TelescopeTier required = scope(place);
        if (!session.tier().reaches(required)) {
            Notice.send(player, Notice.Kind.DENY, StarDrive.message("record_scope", place.name()));
            return;
        }
        if (!player.hasInfiniteMaterials()) {
            // A count-only pass (max 0, simulate) first confirms that a plate exists. The second
            // call then removes exactly one.
            if (ContainerHelper.clearOrCountMatchingItems(player.getInventory(), s -> s.is(ModItems.IMAGING_PLATE.get()), 0, true) < 1) {
                Notice.send(player, Notice.Kind.DENY, StarDrive.message("record_plate", place.name()));
                return;
            }
            ContainerHelper.clearOrCountMatchingItems(player.getInventory(), s -> s.is(ModItems.IMAGING_PLATE.get()), 1, false);
        }
        learn(player, place);
    }

}
