/*
 * Registers a scan handler for the interstellar dimension and, on each scan, finds the place
 * holding the scan center, walks that place's star field bodies, keeps those inside the scan
 * radius and passes one mark per body to the consumer. Finding the Lost Sister also writes
 * per-player progress.
 */
package me.welbevik.unbound.space.stellar;

import java.util.function.Consumer;

import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Scan marks for the star field bodies of the place a scan is made in: the Lost Sister, proplyds, cocoons,
 * orphan bodies and large ice rocks. Finding the Lost Sister also grants its record.
 */
public final class StarScan {
    private static final String KEY = "space.unbound.stellar.mark.";

    private StarScan() {
    }

    static void bootstrap() {
        ScanSources.register(StarPlaces.INTERSTELLAR, StarScan::scan);
    }

    private static void scan(ServerLevel level, ServerPlayer player, Vec3 center, double radius, Consumer<ScanMark> out) {
        // Null outside every place: a center at x = 1 400 000 rounds to index 1 but lies 400 000
        // blocks from 1 000 000, beyond the 250 000 limit, so nothing is marked.
        StarPlace place = StarPlaces.at(level, center);
        if (place == null) {
            return; // outside any place
        }
        for (StarField.Body body : StarField.of(place).bodies()) {
            double distance = Math.sqrt((body.x - center.x) * (body.x - center.x)
                    + (body.y - center.y) * (body.y - center.y)
                    + (body.z - center.z) * (body.z - center.z));
            if (distance > radius) {
                continue;
            }
            switch (body.kind) {
                case SISTER -> {
                    // The mark sits half a block above the casket height, not at the body's y.
                    out.accept(new ScanMark(ScanMark.Kind.CACHE, body.x, body.casketY() + 0.5, body.z, KEY + "lost_sister", KEY + "lost_sister.detail", (float) body.size));
                    // The record key is per place, so each place's sister is granted once; later
                    // scans still mark it but send no message.
                    if (!ProgressManager.of(player).has(place.visited() + "/sister")) {
                        ProgressManager.grant(player, place.visited() + "/sister");
                        player.sendSystemMessage(StarDrive.message("sister_found"));
                    }
                }
                case PROPLYD -> out.accept(new ScanMark(ScanMark.Kind.ORE, body.x, body.y, body.z, KEY + "proplyd", KEY + "proplyd.detail", (float) body.size));
                case COCOON -> out.accept(new ScanMark(ScanMark.Kind.OTHER, body.x, body.y, body.z, KEY + "cocoon", KEY + "cocoon.detail", (float) body.size));
                case ORB -> out.accept(new ScanMark(ScanMark.Kind.OTHER, body.x, body.y, body.z, KEY + "orphan", KEY + "orphan.detail", (float) body.size));
                case ROCK -> {
                    // Rocks smaller than 20 get no mark.
                    if (body.size >= 20.0) {
                        out.accept(new ScanMark(ScanMark.Kind.ORE, body.x, body.y, body.z, KEY + "ice", KEY + "ice.detail", (float) body.size));
                    }
                }
                default -> {
                }
            }
        }
    }

}
