/*
 * Ship collision on the client. sweep walks a movement delta through a voxel body and returns the
 * first contact normal. boxes bends a delta away from nearby target boxes and fires impact
 * feedback. camera finds how far a ray from start to end runs before it meets a body or box. sweep
 * and boxes bump shared static counters, which state formats into one line and then resets.
 */
package me.welbevik.unbound.client.space.combat;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.BigBodies;
import me.welbevik.unbound.space.combat.ShipTarget;
import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client-side hull collision of ship movement and camera against voxel bodies and target boxes. */
public final class HullCollide {
    /**
     * Game time of the last impact feedback, so impacts fire at most once every nine ticks; a
     * clock that has gone backwards also allows one.
     */
    private static long hitAt;
    private static int sweeps, hits, inside, boxHits;
    /**
     * MAX_VALUE means no sweep since the last reset, and state prints it as -1.
     */
    private static double closest = Double.MAX_VALUE, nearest = Double.MAX_VALUE;
    private static String lastBody = "-";

    private HullCollide() {}

    /**
     * Returns null when no sample along the delta overlaps the body. Each sample at fraction s
     * queries the body at tick + s, so the body's position matches the point along the move.
     */
    public static @Nullable Vec3 sweep(VoxelBody body, Vec3 start, Vec3 delta, double radius, double tick) {
        double length = delta.length();
        sweeps++;
        double d = start.distanceTo(body.middle(tick));
        // Measured from the body's reach, so closest turns negative once the start is within
        // reach.
        closest = Math.min(closest, d - body.reach());
        nearest = Math.min(nearest, d);
        if (d < body.reach() && body.push(start, 0.05, tick) != null) inside++;
        lastBody = body.getClass().getSimpleName() + "/" + body.sizeX() + "x" + body.sizeY() + "x" + body.sizeZ();
        // For example, length 3 and radius 1 give spacing max(0.5, 0.7) = 0.7 and ceil(3/0.7) = 5
        // samples. The clamp to 1..24 still checks the end point for a zero-length delta.
        int steps = Mth.clamp((int) Math.ceil(length / Math.max(0.5, radius * 0.7)), 1, 24);
        for (int i = 1; i <= steps; i++) {
            double s = (double) i / steps;
            Vec3 sample = start.add(delta.scale(s));
            Vec3 normal = body.push(sample, radius, tick + s);
            if (normal != null) { hits++; return normal; }
        }
        return null;
    }

    public static String state() {
        String out = String.format(java.util.Locale.ROOT,
                "hull: sweeps=%d hits=%d closest=%.1f nearest=%.1f inside=%d boxes=%d last=%s",
                sweeps, hits,
                closest == Double.MAX_VALUE ? -1.0 : closest,
                nearest == Double.MAX_VALUE ? -1.0 : nearest, inside, boxHits, lastBody);
        // Resetting after formatting makes each report cover only the time since the previous
        // call.
        sweeps = hits = boxHits = 0;
        inside = 0;
        nearest = closest = Double.MAX_VALUE;
        return out;
    }

    public static Vec3 boxes(ShipEntity self, Vec3 start, Vec3 delta, double radius) {
        Level level = self.level();
        // Voxel bodies are excluded here.
        List<Entity> found = level.getEntities(self, new AABB(start, start.add(delta)).inflate(radius + 12.0),
                e -> e instanceof ShipTarget && !(e instanceof VoxelBody) && e.isAlive());
        for (Entity e : found) {
            AABB box = e.getBoundingBox();
            Vec3 end = start.add(delta);
            // Nearest point of the box to the move's end point.
            Vec3 clamp = new Vec3(Mth.clamp(end.x, box.minX, box.maxX), Mth.clamp(end.y, box.minY, box.maxY), Mth.clamp(end.z, box.minZ, box.maxZ));
            Vec3 away = end.subtract(clamp);
            double dist = away.length();
            if (dist >= radius) continue;
            Vec3 normal = dist > 0.0001 ? away.scale(1.0 / dist) : end.subtract(box.getCenter()).normalize();
            if (normal.lengthSqr() < 1.0e-6) normal = new Vec3(0, 1, 0);
            double depth = radius - dist;
            boxHits++;
            // Only the closing speed matters.
            double speed = -delta.subtract(e.getDeltaMovement()).dot(normal);
            // Cancel the closing speed with a slight bounce, then push out of the overlap.
            if (speed > 0.0) delta = delta.add(normal.scale(speed * 1.15));
            // Push-out is half the overlap, capped at 0.6 per box. Radius 1 and distance 0.2 give
            // depth 0.8 and a push of 0.4.
            delta = delta.add(normal.scale(Math.min(0.6, depth * 0.5)));
            // Impact strength is speed/2 capped at 1, so a closing speed of 1 gives 0.5.
            if (speed > 0.3 && (level.getGameTime() - hitAt > 8 || level.getGameTime() < hitAt)) {
                hitAt = level.getGameTime();
                ModCommon.client().shipImpact(self, (float) Math.min(1.0, speed / 2.0));
            }
        }
        return delta;
    }

    public static double camera(ShipEntity self, Vec3 start, Vec3 end) {
        Level level = self.level();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // A near-zero ray counts as unobstructed.
        if (length < 0.001) return Double.MAX_VALUE;
        Vec3 dir = delta.scale(1.0 / length);
        double best = Double.MAX_VALUE;
        double tick = level.getGameTime();
        AABB area = new AABB(start, end).inflate(1.0);
        // Anything riding the ship is skipped, so the ship cannot block its own camera.
        List<Entity> candidates = BigBodies.add(level, level.getEntities(self, area, e -> e.isAlive()
                && (e instanceof VoxelBody || e instanceof ShipTarget) && e.getRootVehicle() != self), area);
        for (Entity e : candidates) {
            if (e instanceof VoxelBody body) {
                // Sampled every 0.5 blocks, so voxel hits are only that precise. Sampling stops
                // once t reaches the best hit so far, since a farther hit cannot win.
                int steps = (int) Math.ceil(length / 0.5);
                for (int i = 1; i <= steps; i++) {
                    double t = Math.min(length, i * 0.5);
                    if (t >= best) break;
                    if (body.push(start.add(dir.scale(t)), 0.35, tick) != null) { best = Math.min(best, t); break; }
                }
            } else {
                var hit = e.getBoundingBox().clip(start, end);
                // Boxes give an exact entry distance from the ray clip.
                if (hit.isPresent()) best = Math.min(best, hit.get().distanceTo(start));
            }
        }
        return best;
    }
}
