/*
 * Supplies the scan marks for places on the Underweave road. bootstrap hands scan to ScanSources
 * for that road, and scan finds the far place that holds the scan origin and branches on which
 * place it is. At the Sargasso it always marks the settlement, grants a one-time progress key with
 * a notice, message and sounds when the scan is made nearby, and marks large skein-bearing tangles
 * within reach. The Sheer, Sampler and First Thread have their own scanners. In the Scarfield it
 * marks every scar in reach, reading the per-scar darn key that WeaveWork grants.
 */
package me.welbevik.unbound.space.far.weave;

import java.util.function.Consumer;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Scan marks for the places of the Underweave. */
public final class WeaveScan {

    /** Progress key granted the first time a scan is made near the Sargasso settlement. */
    public static final String SPAWN = "underweave/sargasso/spawn";

    /**
     * Prefix for translation keys: each mark appends its own suffix for the title and that suffix
     * plus ".detail" for the detail text, and the per-place scanners get the same prefix.
     */
    private static final String KEY = "space.unbound.far.weave.mark.";

    private WeaveScan() {
    }

    /** Registers the scan source for the Underweave road. */
    static void bootstrap() {
        ScanSources.register(WeaveRoad.UNDERWEAVE, WeaveScan::scan);
    }

    /**
     * Each mark is passed to out rather than returned; reach is the radius, in blocks, for the
     * marks that are filtered by distance.
     */
    private static void scan(ServerLevel level, ServerPlayer player, Vec3 origin, double reach, Consumer<ScanMark> out) {
        FarPlace place = FarPlaces.at(level, origin);
        // A scan from outside every far place yields no marks at all.
        if (place == null) return;
        WeaveField field = WeaveField.of(place);
        Vec3 center = place.center();
        if (place == WeavePlaces.SARGASSO) {
            // Horizontal distance only, so height is ignored; an origin 100 east and 200 north of
            // the centre gives about 223.6, which is under 240.
            double atSettlement = Math.hypot(origin.x - center.x, origin.z - center.z);
            // The settlement mark is sent whatever the distance, even beyond reach, with a fixed
            // size of 70.
            out.accept(new ScanMark(ScanMark.Kind.ORE, center.x, center.y, center.z,
                    KEY + "spawn", KEY + "spawn.detail", 70f));
            // The has check makes the grant, notice and sounds happen once per player; the sounds
            // play at the scan origin with no excluded player, so everyone nearby hears them.
            if (atSettlement < 240 && !ProgressManager.of(player).has(SPAWN)) {
                ProgressManager.grant(player, SPAWN);
                Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("spawn"));
                player.sendSystemMessage(WeaveHazards.text("spawn_codex"));
                level.playSound(null, origin.x, origin.y, origin.z, ModSounds.of("act.weave.scan"), SoundSource.PLAYERS, 2.0f, 0.6f);
                level.playSound(null, origin.x, origin.y, origin.z, ModSounds.layer(SoundEvents.CONDUIT_ACTIVATE), SoundSource.PLAYERS, 1.2f, 0.8f);
            }
            // large skein-bearing tangles within reach
            for (WeaveField.Body body : field.bodies()) {
                // Only skein-bearing tangles with radius at least 9 pass, so a tangle of radius
                // 8.5 is skipped; the negated comparison also skips a NaN radius.
                if (!(body instanceof WeaveField.Tangle t) || !t.skeins || !(t.radius >= 9)) continue;
                double dx = t.x - origin.x, dy = t.y - origin.y, dz = t.z - origin.z;
                // Squared 3D distances are compared, which avoids a square root; a tangle exactly
                // at reach is excluded.
                if (dx * dx + dy * dy + dz * dz < reach * reach) {
                    out.accept(new ScanMark(ScanMark.Kind.ORE, t.x, t.y, t.z,
                            KEY + "tangle", KEY + "tangle.detail", (float) t.radius));
                }
            }
        } else if (place == WeavePlaces.SHEER) {
            Sheer.scan(level, player, origin, reach, out, place, KEY);
        } else if (place == WeavePlaces.SAMPLER) {
            Sampler.scan(player, origin, reach, out, place, KEY);
        } else if (place == WeavePlaces.FIRST_THREAD) {
            FirstThread.scan(origin, reach, out, place, KEY);
        } else if (place == WeavePlaces.SCARFIELD) {
            // each scar is marked at its fistula point
            for (WeaveField.Scar scar : field.scars()) {
                Vec3 mouth = scar.fistulaPoint();
                // Scars are filtered by the distance from their fistula point, not from the scar's
                // whole length.
                if (!(mouth.distanceToSqr(origin) < reach * reach)) continue;
                // A weak scar whose per-scar darn key the player holds counts as mended and shows
                // the plain scar mark.
                boolean mended = scar.weak && ProgressManager.of(player).has(WeaveWork.darned(scar.index));
                String key = scar.weak && !mended ? "scar_weak" : "scar";
                // The mark size is the scar's diameter.
                out.accept(new ScanMark(ScanMark.Kind.OTHER, mouth.x, mouth.y, mouth.z,
                        KEY + key, KEY + key + ".detail", (float) scar.radius * 2));
            }
        }
    }
}
