package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipBeam;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side play in the Dark Cloud: lump hits on the hull, the clean
 * pass to the core, beamed grains and the cache.
 */
public final class DarkCloudWork {
    private DarkCloudWork() {
    }

    public static final double CACHE_REACH = 90;
    public static final int CACHE_HOLD = 40;

    /** Grains taken from each lump and when; an emptied lump refills
     *  REFILL ticks after its last bite. */
    private static final int BITE = 30, STOCK = 3; // 1.5 s of beam per grain
    private static final long REFILL = 12000;
    private static final int[] TAKEN = new int[DarkCloud.LUMPS];
    private static final long[] TAKEN_AT = new long[DarkCloud.LUMPS];

    /** Every tick near the cloud: notice and visit, lump hits, the clean
     *  pass, the beamed grains. */
    static void tick(ServerLevel level, ShipEntity ship, ServerPlayer pilot,
                     Anomalies.Pass pass, long now) {
        // This is the ship's mid-height point; the cloud checks in this file and the checks in
        // GammaBurst use the same point.
        Vec3 c = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // Beyond 1380 blocks from the center (480 + 900), nothing here runs.
        if (!DarkCloud.inside(c, 900)) {
            pass.cloudIn = false;
            return;
        }
        boolean inside = DarkCloud.inside(c, 0);

        // Once a second, passengers near the cloud notice it; inside, they visit it.
        if ((now + pilot.getId()) % 20 == 0)
            for (var p : ship.getPassengers())
                if (p instanceof ServerPlayer up) {
                    Anomalies.notice(up, Anomaly.DARK_CLOUD);
                    if (inside) Anomalies.visit(up, Anomaly.DARK_CLOUD);
                }
        if (!inside) {
            pass.cloudIn = false;
            return;
        }

        // entering the cloud starts a clean pass
        if (!pass.cloudIn) {
            pass.cloudIn = true;
            pass.cloudClean = true;
        }

        // Touching a lump damages the hull, at most once a second
        int lump = DarkCloud.hit(c, 2.5);
        // The 20-tick cooldown is shared across all lumps. Any hit also ends the clean pass.
        if (lump >= 0 && now - pass.cloudHitAt >= 20) {
            pass.cloudHitAt = now;
            pass.cloudClean = false;
            // Delta movement is per tick, so multiplying by 20 gives blocks per second.
            double v = ship.getDeltaMovement().length() * 20;
            // The damage fraction is 0.03 + 0.0012 per block/s, capped at 0.14. At 50 blocks/s it
            // is 9% of the full hull. The cap is reached at about 92 blocks/s.
            float dmg = (float) (ship.form().hull() * Math.min(0.14, 0.03 + v * 0.0012));
            ship.setHull(ship.hull() - dmg);
            var center = DarkCloud.lump(lump).center();
            Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.CLOUD_HIT,
                    Anomaly.DARK_CLOUD.id(), c.x, c.y, c.z,
                    (float) center.x, (float) center.y, (float) center.z, lump,
                    ItemStack.EMPTY), 256);
        }

        // Reaching the core without touching a lump
        if (pass.cloudClean && c.distanceToSqr(DarkCloud.CENTER) < 62 * 62) {
            // Cleared so that only one reward is paid per entry. A new clean pass needs leaving
            // and re-entering the cloud.
            pass.cloudClean = false;
            for (var p : ship.getPassengers())
                if (p instanceof ServerPlayer up) {
                    Anomalies.record(up, Anomaly.DARK_CLOUD, 3);
                    if (Anomalies.deed(up, Anomaly.DARK_CLOUD, "blind")) {
                        Anomalies.give(up, ModItems.STARDUST.get(), 6);
                        Anomalies.send(up, AnomalyCuePayload.of(AnomalyCuePayload.Kind.CLOUD_BLIND,
                                Anomaly.DARK_CLOUD.id(), c.x, c.y, c.z, 6));
                    }
                }
        }

        beam(level, ship, pilot, pass, now);
    }

    /** Beamed grains: holding the beam on one lump for BITE ticks mines
     *  a grain, STOCK grains to a lump. */
    private static void beam(ServerLevel level, ShipEntity ship, ServerPlayer pilot,
                             Anomalies.Pass pass, long now) {
        if (!ship.kit().beaming()) {
            pass.cloudBite = 0;
            return;
        }
        double[] d = new double[1];
        var o = ShipBeam.origin(ship, 1);
        var v = pilot.getViewVector(1);
        int lump = DarkCloud.trace(o, v, ship.form().extras().beamRange(), d);
        // Aiming at a new lump only records it, and progress starts over. Looking away or at
        // another lump resets the bite.
        if (lump < 0 || lump != pass.cloudLump) {
            pass.cloudLump = lump;
            pass.cloudBite = 0;
            return;
        }
        // An emptied lump refills after REFILL ticks; until then the pilot
        // gets a single empty cue per beam.
        if (TAKEN[lump] >= STOCK && now - TAKEN_AT[lump] >= REFILL) TAKEN[lump] = 0;
        if (TAKEN[lump] >= STOCK) {
            // The counter keeps climbing while the beam is held on an empty lump, so only the
            // first tick sends the cue. The counter resets when the beam stops or the target
            // changes.
            if (pass.cloudBite++ == 0) {
                Vec3 hp = o.add(v.scale(d[0]));
                Anomalies.send(pilot, new AnomalyCuePayload(AnomalyCuePayload.Kind.CLOUD_GRAIN,
                        Anomaly.DARK_CLOUD.id(), hp.x, hp.y, hp.z, 0, 0, 0, -1, ItemStack.EMPTY));
            }
            return;
        }
        // 30 consecutive ticks make one grain. Heavy lumps yield 2 grains per bite.
        if (++pass.cloudBite < BITE) return;
        pass.cloudBite = 0;
        TAKEN[lump]++;
        TAKEN_AT[lump] = now;
        Anomalies.give(pilot, ModAnomalies.DARK_GRAINS.get(), DarkCloud.lump(lump).heavy() ? 2 : 1);
        Anomalies.record(pilot, Anomaly.DARK_CLOUD, 2);
        if (Anomalies.deed(pilot, Anomaly.DARK_CLOUD, "grains"))
            Anomalies.give(pilot, ModItems.STARDUST.get(), 4);
        Vec3 hp = o.add(v.scale(d[0]));
        // The cue carries how many grains the lump has left.
        Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.CLOUD_GRAIN,
                Anomaly.DARK_CLOUD.id(), hp.x, hp.y, hp.z, 0, 0, 0, STOCK - TAKEN[lump],
                ItemStack.EMPTY), 256);
    }

    /** The cache: looking at the cloud center from within 100 blocks
     *  pays out once. */
    static void cache(ServerLevel level, ShipEntity ship, ServerPlayer pilot) {
        Vec3 eye = pilot.getEyePosition();
        Vec3 to = DarkCloud.CENTER.subtract(eye);
        double d = to.length();
        // The d < 1 check keeps the division by d below away from a near-zero length.
        if (d > 100 || d < 1) return;
        // Requires aiming within 9° of the center, which means a dot product of at least cos 9° ≈
        // 0.988.
        if (to.scale(1 / d).dot(pilot.getViewVector(1)) < Math.cos(Math.toRadians(9))) return;
        if (!Anomalies.deed(pilot, Anomaly.DARK_CLOUD, "cache")) return; // already claimed
        Anomalies.give(pilot, ModAnomalies.DARK_GRAINS.get(), 8);
        Anomalies.give(pilot, ModItems.STARDUST.get(), 8);
        Anomalies.give(pilot, ModItems.ALIEN_DUST.get(), 2);
        Anomalies.cue(level, AnomalyCuePayload.of(AnomalyCuePayload.Kind.CLOUD_CACHE,
                Anomaly.DARK_CLOUD.id(), DarkCloud.CENTER.x, DarkCloud.CENTER.y, DarkCloud.CENTER.z, 1), 256);
    }
}
