/*
 * Works out which space body the player is aiming at, and holds a single target lock. hovered
 * scans the level's bodies, then scan marks, anomalies, the comet, stations and arks, keeping
 * whichever has the smallest angular offset from the camera's forward vector. Each kind has its
 * own aim width and minimum range, and the star course target can override the winner. The lock
 * lives in three static fields: the body, a string key and the dimension it was set in. locked
 * re-resolves marks by that key and drops the lock on a dimension change or near arrival, and
 * aimed prefers the hovered body over the lock.
 */
package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.space.anomaly.AnomalyClient;
import me.welbevik.unbound.client.space.combat.RaiderFx;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.client.space.stellar.StarCourse;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class ShipTargets {
    /**
     * Both values are in degrees at magnification 1. hovered divides them by
     * SpaceZoom.magnification, so zooming in narrows the aim cone.
     */
    public static final float AIM = 6.0f;
    public static final float MARK_AIM = 2.5f;
    /**
     * These three fields are written together by lock and read by locked.
     */
    private static SpaceMap.@Nullable Body locked;
    private static @Nullable String lockKey;
    private static @Nullable ResourceKey<Level> lockSpace;

    private ShipTargets() {
    }

    /** Great-circle offset of the view centre from the body's disc, degrees (0 = on it). */
    public static double missOf(SpaceMap.Body body) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns -1 outside space, and 0 when the eye sits on the body's centre.
        if (minecraft.level == null || !SpaceMap.isSpace(minecraft.level)) return -1;
        Vec3 eye = SpaceEye.position();
        Vector3fc forward = minecraft.gameRenderer.mainCamera().forwardVector();
        Vec3 toBody = body.center().subtract(eye);
        double distance = toBody.length();
        if (distance < 1.0e-6) return 0;
        // Marks count as points. For other bodies the disc's angular radius is subtracted, so the
        // result measures from the edge. For example, radius 100 at distance 200 is 30°, so a view
        // 40° off centre gives 10.
        double radius = SpaceMap.isMark(body) ? 0
                : Math.toDegrees(Math.asin(Math.min(1, body.radius() / distance)));
        // The dot product is clamped to [-1, 1] so rounding error can't push it outside the domain
        // of acos.
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                toBody.scale(1 / distance).dot(new Vec3(forward.x(), forward.y(), forward.z()))))));
        return Math.max(0, angle - radius);
    }

    /** The body under the crosshair, falling back to the current lock. */
    public static SpaceMap.@Nullable Body aimed() {
        SpaceMap.Body hovered = hovered();
        return hovered != null ? hovered : locked();
    }

    /** Lock onto `target` (null clears). */
    public static void lock(SpaceMap.@Nullable Body target) {
        Minecraft minecraft = Minecraft.getInstance();
        locked = target;
        // The key is kept because mark bodies are rebuilt from scan data. locked uses it to find
        // the current copy.
        lockKey = target == null ? null : key(target);
        lockSpace = target == null || minecraft.level == null ? null : minecraft.level.dimension();
    }

    /**
     * The locked body, or null once broken: another space, or within 300 blocks of
     * the surface of a body that is not a star target.
     */
    public static SpaceMap.@Nullable Body locked() {
        Minecraft minecraft = Minecraft.getInstance();
        if (locked == null || minecraft.level == null
                || !minecraft.level.dimension().equals(lockSpace)) {
            locked = null;
            return null;
        }
        // A mark lock is swapped for the matching fresh body among the candidates. If none
        // matches, the old object is kept.
        if (SpaceMap.isMark(locked)) {
            for (SpaceMap.Body body : candidates(minecraft.level)) {
                if (key(body).equals(lockKey)) {
                    locked = body;
                    break;
                }
            }
        }
        // Arriving near the body releases the lock.
        if (!StarPlaces.isTarget(locked)
                && SpaceEye.position().distanceTo(locked.center()) - locked.radius() < 300) {
            locked = null;
        }
        return locked;
    }

    private static String key(SpaceMap.Body body) {
        if (!SpaceMap.isMark(body)) return body.id();
        // Marks are keyed by their id prefix and shown name, so a renamed mark re-keys the lock.
        String id = body.id();
        // The key is cut at the first colon after the "mark:" prefix, so an id like "mark:a:b"
        // keys as "mark:a|" followed by the shown name.
        int second = id.indexOf(':', "mark:".length());
        return (second < 0 ? id : id.substring(0, second)) + "|" + SpaceMap.name(body).getString();
    }

    private static List<SpaceMap.Body> candidates(ClientLevel level) {
        // These are the same target sources that hovered scans after the level's own bodies. They
        // are used here only to re-resolve a locked mark.
        List<SpaceMap.Body> list = new ArrayList<>();
        for (ScanMark mark : ScanMarks.jumpable()) {
            list.add(SpaceMap.mark(mark.kind().name(), mark.x(), mark.y(), mark.z(),
                    mark.size(), mark.name()));
        }
        list.addAll(AnomalyClient.targets(level));
        SpaceMap.Body tail = CometClient.target(level);
        if (tail != null) list.add(tail);
        list.addAll(StationSky.targets(level));
        list.addAll(arks());
        return list;
    }

    private static boolean inFront(SpaceMap.@Nullable Body held, double angle, Vec3 eye,
                                   double distance) {
        // This lets a point target win over a body when that body's disc already covers the
        // crosshair (angle 0) and the point is nearer than the body's surface.
        return held != null && angle == 0 && !SpaceMap.isMark(held)
                && distance < held.center().distanceTo(eye) - held.radius();
    }

    /** A live body within 4 blocks of a mark shadows it. */
    private static boolean shadowed(ScanMark mark, List<SpaceMap.Body> bodies) {
        for (int index = 0; index < bodies.size(); index++) {
            Vec3 at = bodies.get(index).center();
            // The threshold of 16 is 4 blocks squared.
            if (mark.distanceSqr(at.x, at.y, at.z) < 16) return true;
        }
        return false;
    }

    /** Ark marks still live in the solar system, as targetable bodies. */
    private static List<SpaceMap.Body> arks() {
        List<SpaceMap.Body> out = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !SpaceMap.SOLAR_SYSTEM.equals(minecraft.level.dimension())) {
            return out;
        }
        for (RaiderFx.Mark mark : RaiderFx.marks()) {
            // Skips marks with other labels, and marks whose until game time has passed.
            if (!"ark_mark".equals(mark.label())
                    || mark.until() < minecraft.level.getGameTime()) continue;
            out.add(SpaceMap.mark("ark", mark.at().x, mark.at().y, mark.at().z, 300,
                    "ship.unbound.ux.ark"));
        }
        return out;
    }

    /** The celestial directly ahead, or null. */
    public static SpaceMap.@Nullable Body hovered() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !SpaceMap.isSpace(level)) return null;

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 eye = SpaceEye.position();
        Vector3fc forward = camera.forwardVector();
        Vec3 direction = new Vec3(forward.x(), forward.y(), forward.z());

        SpaceMap.Body best = null;
        // The best angle starts at the aim limit, so only a body within AIM / magnification
        // degrees can be picked at all.
        double bestAngle = ShipTargets.AIM / SpaceZoom.magnification();
        double markAngle = ShipTargets.MARK_AIM / SpaceZoom.magnification();
        for (SpaceMap.Body body : SpaceMap.bodies(level.dimension())) {
            if (RealmSpaces.concealed(body, ModCommon.client().progress(), eye)) continue;
            Vec3 toBody = body.center().subtract(eye);
            double distance = toBody.length();
            // Angular radius of the disc, so its edge is a target, not just its centre.
            double radius = Math.toDegrees(Math.asin(Math.min(1, body.radius() / distance)));
            double angle = Math.max(0, Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    toBody.scale(1 / distance).dot(direction))))) - radius);
            // When the crosshair falls inside several discs, all at angle 0, the nearest centre
            // wins.
            if (angle < bestAngle
                    || (angle == 0 && best != null && distance < best.center().distanceTo(eye))) {
                bestAngle = angle;
                best = body;
            }
        }
        // Marks lying on a live anomaly (or, for stations, a live station) give way to it.
        List<SpaceMap.Body> hostiles = AnomalyClient.targets(level);
        List<SpaceMap.Body> parked = StationSky.targets(level);
        for (ScanMark mark : ScanMarks.jumpable()) {
            if (shadowed(mark, hostiles)) continue;
            if (mark.kind() == ScanMark.Kind.STATION && shadowed(mark, parked)) continue;
            Vec3 to = new Vec3(mark.x(), mark.y(), mark.z()).subtract(eye);
            double dist = to.length();
            // Marks closer than their clearance are not targetable.
            double floor = mark.kind() == ScanMark.Kind.STATION ? 400 : 1500;
            if (dist - mark.size() < floor) continue;
            double off = Math.toDegrees(Math.acos(Math.max(-1,
                    Math.min(1, to.scale(1 / dist).dot(direction)))));
            // Marks are points, aimed within the narrower mark width.
            if (off < markAngle && (off < bestAngle || inFront(best, bestAngle, eye, dist))) {
                bestAngle = off;
                best = SpaceMap.mark(mark.kind().name(),
                        mark.x(), mark.y(), mark.z(), mark.size(), mark.name());
            }
        }
        for (SpaceMap.Body anomaly : hostiles) {
            // Anomalies are aimed as points, like marks.
            Vec3 toBody = anomaly.center().subtract(eye);
            double distance = toBody.length();
            if (distance - anomaly.radius() < 1500) continue;
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    toBody.scale(1 / distance).dot(direction)))));
            if (angle < markAngle && (angle < bestAngle || inFront(best, bestAngle, eye, distance))) {
                bestAngle = angle;
                best = anomaly;
            }
        }
        SpaceMap.Body tail = CometClient.target(level);
        if (tail != null) {
            // Comets get a wider aim, but not from within 1500 blocks.
            Vec3 toBody = tail.center().subtract(eye);
            double distance = toBody.length();
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    toBody.scale(1 / distance).dot(direction)))));
            // At magnification 1 the comet's width is 1.6 × 2.5 = 4°.
            if (distance - tail.radius() >= 1500 && angle < markAngle * 1.6
                    && (angle < bestAngle || inFront(best, bestAngle, eye, distance))) {
                bestAngle = angle;
                best = tail;
            }
        }
        for (SpaceMap.Body station : parked) {
            Vec3 toStation = station.center().subtract(eye);
            double distance = toStation.length();
            if (distance - station.radius() < 400) continue;
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    toStation.scale(1 / distance).dot(direction)))));
            // Hull-scale discs, at least as wide as point marks.
            double width = Math.toDegrees(Math.asin(Math.min(1, 60 / distance)));
            if (angle < Math.max(markAngle, width)
                    && (angle < bestAngle || inFront(best, bestAngle, eye, distance))) {
                bestAngle = angle;
                best = station;
            }
        }
        for (SpaceMap.Body ark : arks()) {
            Vec3 toArk = ark.center().subtract(eye);
            double distance = toArk.length();
            if (distance - ark.radius() < 1500) continue;
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    toArk.scale(1 / distance).dot(direction)))));
            // Arks use a 120-block half-width, twice that of stations.
            double width = Math.toDegrees(Math.asin(Math.min(1, 120 / distance)));
            if (angle < Math.max(markAngle, width)
                    && (angle < bestAngle || inFront(best, bestAngle, eye, distance))) {
                bestAngle = angle;
                best = ark;
            }
        }
        // The course target wins when aimed close to it, unless something is exactly under the crosshair.
        SpaceMap.Body on = StarCourse.target();
        if (on != null) {
            // No range check is made, so the course target has no minimum distance.
            Vec3 to = on.center().subtract(eye).normalize();
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.dot(direction)))));
            // For example, at magnification 1 a course target 3° off beats a best found at 2°,
            // since 3 < 2 + 2. It never displaces a best sitting at exactly 0. With nothing else
            // found, any course target within 5° wins.
            if (angle < 5.0 / SpaceZoom.magnification()
                    && (best == null || (bestAngle > 0 && angle < bestAngle + 2))) {
                best = on;
            }
        }
        return best;
    }
}
