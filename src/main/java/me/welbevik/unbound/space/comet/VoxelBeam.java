package me.welbevik.unbound.space.comet;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Mining beam against VoxelBody entities: aiming, per-ship cell progress and chipping. */
public final class VoxelBeam {

    private VoxelBeam() {}

    /** Beam ticks per unit of block hardness. */
    private static final float TICKS_PER_HARDNESS = 12f;

    /** Ticks to look back for a moving body the live trace missed. */
    private static final int REWIND = 6;

    /** A beam's grip on its work: which body, which cell, how far along. */
    private static final class Work {
        /**
         * -1 in entity and cell means no work yet, so the first target always resets progress.
         */
        int entity = -1;
        int cell = -1;
        float progress;
    }

    /**
     * Weak keys, so entries of ships no longer referenced can be collected.
     */
    private static final Map<ShipEntity, Work> WORK = new WeakHashMap<>();

    /** A VoxelBody under the beam and where in it. */
    public record Target(Entity entity, VoxelBody body, VoxelBody.Hit hit) {}

    /** Nearest VoxelBody hit along the beam. On the server a moving body that the live trace misses
     *  is also traced at its positions up to REWIND ticks back. */
    public static @Nullable Target aim(Level level, Vec3 eye, Vec3 look,
                                       double range, double now) {
        boolean server = !level.isClientSide();
        AABB region = new AABB(eye, eye.add(look.scale(range)))
                .inflate(server ? 52 : 16);
        Target best = null;
        for (Entity entity : level.getEntities((Entity) null, region,
                e -> e instanceof VoxelBody && !e.isRemoved())) {
            VoxelBody body = (VoxelBody) entity;
            VoxelBody.Hit hit = body.trace(eye, look, range, now);
            if (hit == null && server
                    && body.middle(now).distanceToSqr(body.middle(now - 1)) > 0.25) {
                for (int past = 1; hit == null && past <= REWIND; past++) {
                    hit = body.trace(eye, look, range, now - past);
                }
            }
            // Of all bodies hit, the nearest along the beam wins.
            if (hit != null && (best == null || hit.distance() < best.hit().distance())) {
                best = new Target(entity, body, hit);
            }
        }
        return best;
    }

    /** One server tick of mining: aims the beam and works the cell under it. A new cell restarts the
     *  progress, a block in the way stops the work, and a finished cell is chipped from its body. */
    public static boolean mine(ServerLevel level, ShipEntity ship, ServerPlayer pilot,
                               Vec3 eye, Vec3 look, double range, float mul, int color) {
        double now = level.getGameTime();
        Target target = aim(level, eye, look, range, now);
        Work work = WORK.get(ship);
        if (target == null) {
            if (work != null) WORK.remove(ship);
            return false;
        }
        BlockHitResult block = level.clip(new ClipContext(
                eye, eye.add(look.scale(range)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, ship));
        // A world block nearer than the body's hit ends the work and loses its progress.
        if (block.getType() == HitResult.Type.BLOCK
                && block.getLocation().distanceTo(eye) < target.hit().distance()) {
            WORK.remove(ship);
            return false;
        }
        VoxelBody.Hit hit = target.hit();
        // Y-major cell index. Example: sizeX 16, sizeZ 16 and cell (2, 3, 4) give (3 * 16 + 4) *
        // 16 + 2 = 834.
        int cell = (hit.y() * target.body().sizeZ() + hit.z()) * target.body().sizeX() + hit.x();
        if (work == null) {
            work = new Work();
            WORK.put(ship, work);
        }
        if (work.entity != target.entity().getId() || work.cell != cell) {
            work.entity = target.entity().getId();
            work.cell = cell;
            work.progress = 0;
        }
        // Hardness is floored at 0.3, so soft blocks still take a few ticks.
        float force = Math.max(0.3f,
                target.body().stuff(hit.x(), hit.y(), hit.z()).getBlock().defaultDestroyTime());
        // Ticks per cell are 12 * force / mul, at least 3, with mul floored at 0.1. Example: force
        // 1.5, mul 1 takes 18 ticks, while force 0.3, mul 2 takes 3.
        work.progress += 1f / Math.max(3f, TICKS_PER_HARDNESS * force / Math.max(0.1f, mul));
        // Sparks every third tick.
        if (level.getGameTime() % 3 == 0) {
            level.sendParticles(new BossParticle(
                            BossParticle.Kind.SPARK, color, 0.9f),
                    hit.point().x, hit.point().y, hit.point().z, 3, 0.15, 0.15, 0.15, 0.08);
        }
        if (work.progress >= 1f) {
            work.progress = 0;
            work.cell = -1;    // the next tick starts the next cell afresh
            target.body().chip(level, hit.x(), hit.y(), hit.z(), ship, pilot);
        }
        // True while the beam is on a body and no block is in the way, whether or not a cell
        // finished.
        return true;
    }

    /** Progress on the ship's current cell, 0 when it has none. */
    public static float progress(ShipEntity ship) {
        Work work = WORK.get(ship);
        return work == null ? 0 : work.progress;
    }
}
