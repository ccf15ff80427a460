package me.welbevik.unbound.space.anomaly;

import java.util.List;

import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Where the sky points for each anomaly a telescope can read, and the readings taken
 * through one. One direction engine for every case, so every caller points the same way
 * at the same tick.
 */
public final class SkySigns {
    private SkySigns() {
    }

    /** One in-game day in ticks. */
    private static final long DAY = 24000L;

    /** The ones the sky points at. */
    public static final List<Anomaly> SIGNED = List.of(
            Anomaly.WANDERER, Anomaly.VISITOR, Anomaly.DARK_CLOUD,
            Anomaly.WORMHOLE, Anomaly.MERGER, Anomaly.TABBY, Anomaly.BLIND_SPOT);

    /** Length of one flare slot in ticks; each slot has one flare somewhere inside it. */
    private static final long FLARE_SLOT = 2400L;

    /**
     * Half-width in ticks of the wanderer's brightness curve: 220 ticks from a flare, off is 1, so
     * strength is 1 / (1 + 1) = 0.5.
     */
    private static final double FLARE_WIDTH = 220.0;

    public static final float PEAK = 0.8F;


    /** The telescope tier needed to read it. */
    public static TelescopeTier tier(Anomaly anomaly) {
        if (anomaly == Anomaly.VISITOR || anomaly == Anomaly.BLIND_SPOT) {
            return TelescopeTier.REFLECTOR;
        }
        if (anomaly == Anomaly.WANDERER) {
            return TelescopeTier.ASTROGRAPH;
        }
        return TelescopeTier.GRAVISCOPE;
    }

    /** Observations of one pass before it counts as tracked. */
    public static int needed(Anomaly anomaly) {
        // Zero means the first reading that counts also tracks the pass, since got >= 0 always
        // holds.
        return anomaly == Anomaly.WANDERER ? 3 : (anomaly == Anomaly.VISITOR || anomaly == Anomaly.WORMHOLE) ? 2 : 0;
    }

    /** How long before a pass opens the sky starts to show it. */
    public static long lead(Anomaly anomaly) {
        // Ticks of warning before a pass starts: 72000 for the wanderer, 36000 for the visitor and
        // 24000 for the wormhole. A zero lead means no sign until the pass start itself.
        return anomaly == Anomaly.WANDERER ? 3000L * 24 : anomaly == Anomaly.VISITOR ? 3000L * 12 : anomaly == Anomaly.WORMHOLE ? 3000L * 8 : 0L;
    }


    /** What the sky shows for one anomaly: where it is, how wide, and how strong. */
    public record Sign(
            Anomaly anomaly,
            Passes.@Nullable Pass pass,
            Vector3f direction,
            float degrees,
            /** The sprite's own brightness: the wanderer follows how near a flare is. */
            float strength) {
    }

    /**
     * The sign at the present tick.
     */
    public static @Nullable Sign sign(Anomaly anomaly, Level level) {
        return sign(anomaly, level, 0L);
    }

    /** Where the sky points at the given offset from now, or null if nowhere. */
    public static @Nullable Vector3f signAt(Anomaly anomaly, Level level, long offset) {
        Sign sign = sign(anomaly, level, offset);
        return sign == null ? null : sign.direction();
    }

    /**
     * Tabby and blind spot run on their own clocks, so they are handled before Passes.time is
     * read. Every branch for an anomaly with a pass kind returns, so the dark cloud and merger
     * branches are reached only when anomaly.pass() is null.
     */
    private static @Nullable Sign sign(Anomaly anomaly, Level level, long offset) {
        if (anomaly == Anomaly.TABBY) {
            return TabbyDips.sign(level);
        }

        if (anomaly == Anomaly.BLIND_SPOT) {
            // The current spot on the whole sky, placed from its index.
            BlindSpots.Spot spot = BlindSpots.current(BlindSpots.Realm.SOLAR, BlindSpots.time(level) + offset);
            if (spot == null) {
                return null;
            }
            // Placed from a hash of the index, so the same index always gives the same spot.
            long k = spot.index();
            return new Sign(anomaly, null,
                    SkyFrame.direction((float) (PlanetNine.hash(k, 371) * 360.0), (float) (30 + PlanetNine.hash(k, 372) * 36)),
                    5.0F, 1.0F);
        }

        long time = Passes.time(level) + offset;
        Passes.Kind kind = anomaly.pass();
        if (kind != null) {
            Passes.Pass pass = Passes.next(kind, time);
            // Before the lead window opens, the sky shows nothing.
            if (time < pass.start() - lead(anomaly)) {
                return null;
            }
            if (anomaly == Anomaly.WANDERER) {
                // Strength follows how near a flare is.
                long slot = Math.floorDiv(time, FLARE_SLOT);
                // The flare sits 700 ticks into its slot plus a hashed share of 1000; with a hash
                // of 0.5 it lands at 1200 of the slot's 2400.
                double flare = slot * FLARE_SLOT + 700.0 + PlanetNine.hash(slot, 321) * 1000.0;
                double off = (time - flare) / FLARE_WIDTH;
                // The curve is 1.0 at the flare and 0.2 at 440 ticks away (off 2), and never drops
                // below 0.14, so the wanderer stays faintly visible between flares.
                float strength = (float) Math.max(0.14, 1.0 / (1.0 + off * off));
                return new Sign(anomaly, pass,
                        SkyFrame.direction((float) (pass.roll(331) * 360.0), (float) (30 + pass.roll(332) * 38)),
                        0.5F, strength);
            }
            if (anomaly == Anomaly.VISITOR) {
                // It crosses the sky as the pass goes on, from its lead to its end.
                double frac = (double) (time - (pass.start() - lead(anomaly))) / (pass.end() - pass.start() + lead(anomaly));
                Vector3f apex = SkyFrame.direction((float) (pass.roll(341) * 360.0), (float) (14 + pass.roll(342) * 22));
                // Horizontal and at right angles to apex: its dot product with apex is zero.
                Vector3f side = new Vector3f(apex.z(), 0.0F, -apex.x()).normalize();
                Vector3f up = new Vector3f(apex).cross(side).normalize();
                // Flipped so the arc runs over the sky rather than under it.
                if (up.y() < 0.0F) {
                    up.negate();
                }
                // theta runs from 0.06π to 0.94π, so the path stops short of the horizontal side
                // direction at both ends and crosses highest at π/2.
                double theta = Math.PI * (0.06 + 0.88 * frac);
                Vector3f dir = new Vector3f(side).mul((float) Math.cos(theta)).add(new Vector3f(up).mul((float) Math.sin(theta))).normalize();
                return new Sign(anomaly, pass, dir, 0.4F, 1.0F);
            }
            return new Sign(anomaly, pass,
                    SkyFrame.direction((float) (pass.roll(351) * 360.0), (float) (32 + pass.roll(352) * 36)),
                    2.2F, pass.active(time) ? 1.0F : 0.5F);
        }

        if (anomaly == Anomaly.DARK_CLOUD) {
            // It drifts slowly over the day.
            double t = (time / (double) DAY) * Math.PI * 2.0;
            return new Sign(anomaly, null,
                    SkyFrame.direction((float) (118 + 2.0 * Math.sin(t)), (float) (56 + 1.5 * Math.cos(t * 0.7))),
                    5.0F, 1.0F);
        }

        if (anomaly == Anomaly.MERGER) {
            Long start = Merger.start(level);
            if (start == null) {
                return null;
            }
            Vec3 src = Merger.source(start);
            // Always up the sky, so it is there to be seen in whatever hemisphere you are
            // in: a signal pointed at the horizon is one you are looking past.
            Vector3f up = new Vector3f((float) src.x, (float) Math.abs(src.y) * 0.6F + 0.55F, (float) src.z).normalize();

            double age = level.getGameTime() - start;
            // Measured on the level's game time; the sign is gone 60 ticks after the merge.
            if (age > Merger.merge() + 60) {
                return null;
            }
            // At the crest the sign is at full strength.
            return new Sign(anomaly, null, up, 3.0F, Merger.onCrest(age) ? 1.0F : 0.4F);
        }

        return null;
    }

    /** Tells the player how long until the next reading of this one counts. */
    private static void again(ServerPlayer player, Anomaly anomaly, long delay) {
        Vec3 p = player.position();
        Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.OBSERVED,
                anomaly.id(), p.x, p.y, p.z, delay, 0.0F, 0.0F, -1.0F, ItemStack.EMPTY));
    }

    /**
     * The trailing slash keeps pass 1's prefix from matching pass 10's keys. The epoch index is
     * appended after it.
     */
    private static String observed(Anomaly anomaly, Passes.Pass pass) {
        return anomaly.key() + "/obs/" + pass.index() + "/";
    }

    /** How many separate readings a pass has. */
    public static int observations(Progress progress, Anomaly anomaly, Passes.Pass pass) {
        // Walks every stored key, so the cost grows with the player's whole progress.
        String prefix = observed(anomaly, pass);
        int n = 0;
        for (String key : progress.all()) {
            if (key.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Whether the compass points at this one now. */
    public static boolean marked(Progress progress, Anomaly anomaly, Level level) {
        if (anomaly == Anomaly.BLIND_SPOT) {
            return BlindSpots.tracked(progress, level);
        }
        Passes.Kind kind = anomaly.pass();
        // An anomaly without passes is always marked.
        if (kind == null) {
            return true;
        }
        Passes.Pass pass = Passes.current(kind, Passes.time(level));
        return pass != null && SkySigns.placed(anomaly) && tracked(progress, anomaly, pass);
    }

    /** The first sight of one during a pass. */
    static void found(ServerPlayer player, Anomaly anomaly, Passes.Pass pass) {
        Anomalies.notice(player, anomaly);
        // Stardust only when tracking this pass is also the first time the anomaly is tracked.
        if (ProgressManager.grant(player, anomaly.trackedKey() + "/" + pass.index())
                && ProgressManager.grant(player, anomaly.trackedKey())) {
            Anomalies.give(player, ModItems.STARDUST.get(), 4);
        }
    }

    public static boolean placed(Anomaly anomaly) {
        return true;
    }

    public static boolean tracked(Progress progress, Anomaly anomaly, Passes.Pass pass) {
        return progress.has(anomaly.trackedKey() + "/" + pass.index());
    }

    /**
     * A reading taken through the player's telescope.
     *
     * <p>At most one reading per epoch counts; the epoch length depends on the anomaly.
     */
    public static void observe(ServerPlayer player, Anomaly anomaly) {
        ObservingSession session = ProgressManager.session(player);
        // Only star-sky tiers that reach the anomaly's tier, and only anomalies in SIGNED, go any
        // further.
        if (session == null
                || session.tier().sky() != TelescopeTier.Sky.STARS
                || !session.tier().reaches(tier(anomaly)) || !SkySigns.SIGNED.contains(anomaly)) {
            return;
        }
        if (anomaly == Anomaly.TABBY) {
            TabbyDips.observe(player);
            return;
        }
        ServerLevel level = player.level();

        // Read at the present tick; the same sign decides whether the anomaly is up, the
        // wanderer's strength and the pass.
        Sign readable = SkySigns.sign(anomaly, level);
        if (readable == null) {
            return;   // not up: looking won't make it so
        }

        if (anomaly == Anomaly.BLIND_SPOT) {
            if (BlindSpots.observe(player, BlindSpots.Realm.SOLAR)) {
                Vec3 q = player.position();
                Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.OBSERVED,
                        anomaly.id(), q.x, q.y, q.z, 1.0F, 1.0F, 0.0F, 1.0F, ItemStack.EMPTY));
            }
            return;
        }

        long time = Passes.time(level);

        if (anomaly == Anomaly.MERGER) {
            // There is nothing here to deduplicate: the readings are a clock building
            // to the signal, so the second is never the first again.
            MergerWork.chirp(player);
            return;
        }

        // Strength reaches 0.55 only within about 199 ticks of a flare (off at most 0.904).
        if (anomaly == Anomaly.WANDERER && readable.strength() < 0.55F) {
            return;   // close enough to see is not close enough to read
        }

        Anomalies.notice(player, anomaly);
        Vec3 pos = player.position();

        Passes.Pass pass = readable.pass();
        if (pass == null) {
            // One-of-one rides the visit discovery rather than double-awarding.
            if (!Anomalies.record(player, anomaly, 1)) {
                Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.OBSERVED,
                        anomaly.id(), pos.x, pos.y, pos.z, 0.0F, 0.0F, 0.0F, -2.0F, ItemStack.EMPTY));
            }
            return;
        }

        // Fixed epoch lengths, so they follow from the game time alone.
        long epoch = anomaly == Anomaly.WANDERER ? DAY : anomaly == Anomaly.VISITOR ? 60L * 20 : 30L * 20;
        // Once a pass is tracked, further readings give nothing.
        if (SkySigns.tracked(ProgressManager.of(player), anomaly, pass)) {
            return;   // done
        }
        // The key carries the epoch index, so a second reading in the same epoch is refused. At
        // time 25000 with a 24000 epoch, the index is 1 and the wait is 23000.
        if (!ProgressManager.grant(player, SkySigns.observed(anomaly, pass) + (Math.floorDiv(time, epoch)))) {
            again(player, anomaly, epoch - Math.floorMod(time, epoch));
            return;
        }
        Anomalies.give(player, ModItems.STARDUST.get(), 1);

        // Read the recurrence off the clock rather than off the sighting.
        if (anomaly == Anomaly.WANDERER || !SkySigns.placed(anomaly)) {
            // The recorded value is 10 plus the epoch index modulo 1000, so it lies from 10 to
            // 1009.
            Anomalies.record(player, anomaly, 10 + (int) Math.floorMod(Math.floorDiv(time, epoch), 1000L));
        }

        int got = observations(ProgressManager.of(player), anomaly, pass);
        int need = SkySigns.needed(anomaly);
        boolean fix = got >= need && ProgressManager.grant(player, anomaly.trackedKey() + "/" + pass.index());
        if (fix && ProgressManager.grant(player, anomaly.trackedKey())) {
            Anomalies.give(player, ModItems.STARDUST.get(), 4);
        }
        Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.OBSERVED,
                anomaly.id(), pos.x, pos.y, pos.z, need, fix ? 1.0F : 0.0F, 0.0F, Math.min(got, need), ItemStack.EMPTY));
    }
}
