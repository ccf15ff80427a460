package me.welbevik.unbound.client.space.anomaly;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.network.AnomalyStatePayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.SkySigns;
import me.welbevik.unbound.space.anomaly.Visitor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The client's view of anomaly space: the heat, the plasma count, recent strike points and the current beam.
/// Heat and plasma are filled in from `AnomalyStatePayload`.
public final class AnomalyClient {
    private static float heat;
    private static int plasma;
    /// Recent strike points, newest last, each `{x, y, z, time}`.
    private static final List<double[]> CAUGHT = new ArrayList<>();
    /// The current beam, `{x, y, z, time}`, or null when none has been set.
    private static double @Nullable [] beam;
    /// The visitor's cached map mark, only recomputed every so often rather than every call.
    private static SpaceMap.@Nullable Body guest;
    private static long guestAt;
    /// How far ahead of the current pass time the visitor's mark is placed, in ticks.
    public static final long GUEST_LEAD = 140L;

    private AnomalyClient() {
    }

    static void beam(Vec3 position, long until) {
        beam = new double[] {position.x, position.y, position.z, until};
    }

    /// The last beam `{x, y, z, time}`, or null if none is set.
    public static double @Nullable [] beam() {
        return beam;
    }

    /**
     * Hole state comes from the same payload, so it is updated together with heat and plasma.
     */
    public static void receive(AnomalyStatePayload payload) {
        heat = payload.heat();
        plasma = payload.plasma();
        HoleClient.state(payload);
    }

    public static float heat() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean here = minecraft.level != null && SpaceMap.SOLAR_SYSTEM.equals(minecraft.level.dimension());
        // The stored heat is kept but reads as 0 outside the solar system dimension or with no
        // level loaded.
        return here ? heat : 0;
    }

    public static int plasma() {
        return plasma;
    }

    static void caught(double x, double y, double z, long time) {
        CAUGHT.add(new double[] {x, y, z, time});
        // Drops strikes more than 400 ticks old and any stamped after `time`, so a game clock that
        // ran backwards clears them. The strike just added has age 0 and always stays.
        CAUGHT.removeIf(strike -> time - (long) strike[3] > 400 || time < (long) strike[3]);
    }

    /// Whether `position` lies within the reach of a recent strike, which grows with the strike's age.
    public static boolean caught(Vec3 position, long time) {
        for (double[] strike : CAUGHT) {
            double age = time - strike[3];
            // Reach starts at 3 blocks and grows by 1.4 per tick of age. For example, a strike 10
            // ticks old reaches 3 + 14 = 17 blocks.
            double reach = 3 + age * 1.4;

            // Squared distances are compared, so no square root is needed. Strikes stamped later
            // than `time` never count.
            if (age >= 0 && position.distanceToSqr(strike[0], strike[1], strike[2]) < reach * reach) return true;
        }

        return false;
    }

    /// Whether this client may see `anomaly` marked or listed: always in creative, otherwise it needs the progress key.
    public static boolean knows(Anomaly anomaly) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.isCreative()) return true;
        if (!ClientProgress.get().has(anomaly.key())) return false;
        if (minecraft.level == null) return true;

        /// ... and, with a level loaded, the sky signs have to mark it as well
        return SkySigns.marked(ClientProgress.get(), anomaly, minecraft.level);
    }

    /// The known jump points worth marking; the visitor is given its moving mark instead of its jump point body.
    public static List<SpaceMap.Body> targets(ClientLevel level) {
        List<SpaceMap.Body> targets = new ArrayList<>();

        for (Anomalies.JumpPoint point : Anomalies.jumpPoints(level)) {
            if (point.anomaly() == Anomaly.VISITOR && knows(point.anomaly())) {
                SpaceMap.Body guest = guestMark(level);
                if (guest != null) targets.add(guest);
                // Skips the visitor's static jump point body so it is not marked twice.
                continue;
            }

            if (knows(point.anomaly())) targets.add(point.body());
        }

        return targets;
    }

    public static SpaceMap.@Nullable Body guestMark(ClientLevel level) {
        Passes.Pass pass = Visitor.open(level);
        if (pass == null) {
            // Clearing the cache when no pass is open makes the next open pass get a fresh mark at
            // once, instead of reusing a stale one.
            guest = null;
            return null;
        }
        /// Re-anchored once the mark is more than 60 ticks old or the game time has gone backwards.
        long now = level.getGameTime();
        if (guest == null || now - guestAt > 60 || now < guestAt) {
            guestAt = now;
            Vec3 at = Visitor.position(pass, Passes.time(level) + GUEST_LEAD);
            guest = SpaceMap.mark("anomaly", at.x, at.y, at.z, 40, Anomaly.VISITOR.text("name"));
        }

        return guest;
    }

    public static void reset() {
        heat = 0;
        plasma = 0;
        CAUGHT.clear();
        beam = null;
        HoleClient.reset();
        WormClient.reset();
        CloudClient.reset();
    }
}
