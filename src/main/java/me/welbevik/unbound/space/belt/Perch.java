package me.welbevik.unbound.space.belt;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.PerchPayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/// Perching on drift rocks: a ship anchors on a big rock ([DriftRock#big]:
/// only big bodies hold a ship) and is carried along with the rock's motion
/// and turn each tick. A piloted ship perches through a [PerchPayload] the
/// server validates and stores; a pilotless ship settles onto a rock on its
/// own. Jumping, forward input, a jump drive or the autopilot break the lock.
public final class Perch {
    /// How far above a rock's top a ship may hover and still find a seat on it.
    private static final double ABOVE = 2.6;
    /// Relative speed to the rock below which a pilotless ship settles into a perch.
    private static final double STILL = 0.45;
    /**
     * Starts far below any game time, so the first refusal is always logged, and for non-negative
     * game times `gameTime - refusedAt` cannot overflow. It is shared by every player and level,
     * so the log limit is global.
     */
    private static long refusedAt = -4611686018427387904L;

    private Perch() {}

    /// Which big drift rock this ship rides, if any (missing tie, or a rock
    /// that has gone, means no perch).
    public static @Nullable DriftRock rock(ShipEntity ship) {
        int id = ship.perchRock();
        // A negative tie means no perch.
        if (id < 0) return null;
        // A rock that has been removed or is no longer big drops the perch, even while the stored
        // id is still set.
        return ship.level().getEntity(id) instanceof DriftRock rock && !rock.isRemoved() && rock.big() ? rock : null;
    }

    public static boolean perched(ShipEntity ship) {
        return rock(ship) != null;
    }

    /// The world point that rock-local `local` has at `gameTime`, following
    /// the rock's position and turn. Shared by both sides, so they agree
    /// exactly where a perched ship sits.
    public static Vec3 at(DriftRock rock, Vector3fc local, double gameTime) {
        Vec3 base = rock.at(gameTime);
        double angle = rock.angle(gameTime);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Turns `local` about the vertical axis by the rock's angle, then offsets it by the rock's
        // base. For example, at a quarter turn (cos 0, sin 1), local (1, 0, 0) lands at base + (0,
        // 0, -1).
        return new Vec3(base.x + local.x() * cos + local.z() * sin, base.y + local.y(), base.z - local.x() * sin + local.z() * cos);
    }

    /// Rides (or leaves) a perch this tick.
    ///
    /// Leaving is decided on the pilot's input (jump or forward), a jump in
    /// progress or an active autopilot. When leaving, the ship takes the
    /// rock's motion at its spot plus a small upward push.
    ///
    /// Returns whether the ship is still perched.
    public static boolean steer(ShipEntity ship) {
        // Skips the entity lookup for ships that hold no tie.
        if (ship.perchRock() < 0) return false;
        Level level = ship.level();
        DriftRock rock = rock(ship);
        Player pilot = ship.pilot();

        if (rock == null) {
            // The rock is gone: let go
            if (!level.isClientSide()) ship.setPerch(-1, new Vector3f(), 0f);
            return false;
        }

        // On the client, the pilot's input is read locally. On the server, it is the last input
        // the client sent. A ship with no pilot gets empty input.
        Input input = pilot == null ? Input.EMPTY : level.isClientSide() ? ModCommon.client().pilotInput(pilot) : pilot instanceof ServerPlayer sp ? sp.getLastClientInput() : Input.EMPTY;
        // Detach on jump or forward input, a jump in progress or the autopilot.
        boolean detach = input.jump() || input.forward() || ship.jumping() || Autopilot.active(ship);
        if (detach) {
            // Carry the rock's own motion, sampled one game tick apart.
            ship.setDeltaMovement(motion(rock, ship.position(), level.getGameTime()).add(0, 0.25, 0));
            if (!level.isClientSide()) ship.setPerch(-1, new Vector3f(), 0f);
            return false;
        }

        // The client always pins. The server only pins ships that nobody controls.
        if (level.isClientSide() || ship.getControllingPassenger() == null) {
            // Pin the ship to its point of the rock, moving toward where that point will be next tick
            double gameTime = level.getGameTime();
            Vec3 here = at(rock, ship.perchAt(), gameTime);
            // The step to next tick's point, so the ship's velocity matches the rock's at that
            // spot.
            ship.setDeltaMovement(at(rock, ship.perchAt(), gameTime + 1).subtract(here));
            ship.setPos(here);
            // Perch yaw is kept relative to the rock. Subtracting the rock's turn gives world yaw,
            // the inverse of the addition in `watch`.
            ship.setYRot(ship.perchYaw() - (float) Math.toDegrees(rock.angle(gameTime)));
            ship.setXRot(0);
        }
        return true;
    }

    /// The world velocity of rock `rock` at the spot `world`: the rock's own motion, sampled one game tick apart.
    public static Vec3 motion(DriftRock rock, Vec3 world, double gameTime) {
        Vector3f local = local(rock, world, gameTime);
        // Blocks per tick. The spot is fixed in rock coordinates at `gameTime`, so the rock's turn
        // adds to its drift.
        return at(rock, local, gameTime + 1).subtract(at(rock, local, gameTime));
    }

    /// A world point in the rock's local frame (the inverse of [#at]).
    public static Vector3f local(DriftRock rock, Vec3 world, double gameTime) {
        Vec3 base = rock.at(gameTime);
        double angle = rock.angle(gameTime);
        double dx = world.x - base.x;
        double dz = world.z - base.z;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Inverse of the turn in `at`: subtract the base, then rotate by the same angle the other
        // way. The height is only offset. The result is rounded to float.
        return new Vector3f((float) (dx * cos - dz * sin), (float) (world.y - base.y), (float) (dx * sin + dz * cos));
    }

    /// Where a settled ship would stand: the rock it sits on and the highest
    /// surface point traced under its hull.
    ///
    /// Traces run down from the ship's centre and four points at three tenths
    /// of its width; the centre trace must hit for the seat to count.
    public record Seat(DriftRock rock, Vec3 point) {}

    public static @Nullable Seat seat(ShipEntity ship, double gameTime) {
        AABB box = ship.getBoundingBox();
        // Spans from `ABOVE + 1` below the hull's bottom to 1 above it, widened by 2 on each side.
        AABB search = new AABB(box.minX, box.minY - ABOVE - 1, box.minZ, box.maxX, box.minY + 1, box.maxZ).inflate(2);
        List<DriftRock> rocks = ship.level().getEntitiesOfClass(DriftRock.class, search, rock -> rock.big() && !rock.isRemoved());
        for (DriftRock rock : rocks) {
            // Only rocks whose top lies close to the ship's height
            double top = rock.at(gameTime).y + rock.boxHeight();
            double drop = ship.getY() - top;
            // Accepts ship heights from 1.2 below the rock's top up to `ABOVE` over it. With the
            // top at 100, a ship at 101.5 is kept and one at 98.5 is skipped.
            if (drop < -1.2) continue;
            if (drop > ABOVE) continue;

            double half = ship.getBbWidth() * 0.30;
            double point = Double.NEGATIVE_INFINITY;
            boolean settled = false;
            for (int corner = 0; corner < 5; corner++) {
                // Corner 0 is the centre. Corners 1 to 4 are (-h, +h), (+h, +h), (-h, -h), (+h,
                // -h).
                double ox = corner == 0 ? 0 : (corner & 1) == 0 ? half : -half;
                double oz = corner == 0 ? 0 : corner < 3 ? half : -half;
                // Each trace starts 3 above the ship and runs 8 straight down, covering 3 above to
                // 5 below.
                VoxelBody.Hit hit = rock.trace(ship.position().add(ox, 3.0, oz), new Vec3(0, -1, 0), 8.0, gameTime);
                if (hit == null) continue;
                point = Math.max(point, hit.point().y);
                if (corner == 0) settled = true;
            }
            // Without a centre hit, `point` could stay negative infinity.
            if (!settled) continue;
            // The first rock in the list that passes wins. The seat keeps the ship's x and z and
            // takes the highest traced surface.
            return new Seat(rock, new Vec3(ship.getX(), point, ship.getZ()));
        }
        return null;
    }

    /// Server side of [PerchPayload]: validates the claim and stores the
    /// perch. The geometry is checked here against the server's own copy
    /// of the rock, so a client cannot perch on empty space or far from
    /// the rock.
    public static void request(ServerPlayer player, PerchPayload payload) {
        // A ship already perched must be released before it can take a new perch.
        if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player || ship.jumping() || ship.perchRock() >= 0) return;
        if (!(player.level().getEntity(payload.rock()) instanceof DriftRock rock) || !rock.big() || rock.isRemoved()) return;

        // NaN would pass every range check below, since comparisons with it are false.
        if (!Float.isFinite(payload.x()) || !Float.isFinite(payload.y()) || !Float.isFinite(payload.z()) || !Float.isFinite(payload.yaw())) return;
        double face = rock.getBbWidth() * 0.5 + 3;
        // For example, a rock 20 wide allows ±13 horizontally, and heights from -1 to the box
        // height plus 3.
        if (Math.abs(payload.x()) > face || Math.abs(payload.z()) > face || payload.y() < -1 || payload.y() > rock.boxHeight() + 3) return;
        Vector3f local = new Vector3f(payload.x(), payload.y(), payload.z());

        // The ship has to be close to the claimed spot. The allowance widens with the rock's motion at that spot.
        long gameTime = player.level().getGameTime();
        Vec3 spot = at(rock, local, gameTime);
        // For example, a rock moving 0.5 bl per tick at the spot allows 29 bl.
        double allowance = 24 + motion(rock, spot, gameTime).length() * 10;
        double gap = spot.distanceTo(ship.position());
        if (gap > allowance) {
            // Logs at most once per 100 ticks, or again when the game time has gone backward.
            if (gameTime - refusedAt > 100 || gameTime < refusedAt) {
                refusedAt = gameTime;
                ModCommon.LOGGER.debug("Perch refused for {}: the ship is {} bl from the spot on drift rock {} (allowed {})", player.getScoreboardName(), Math.round(gap), rock.getId(), Math.round(allowance));
            }
            return;
        }

        ship.setPerch(rock.getId(), local, payload.yaw());
        ModCommon.LOGGER.debug("Ship {} perched on drift rock {} ({}\u00d7{}) at {} {} {}",
                               ship.form().id(), rock.getId(), Math.round(rock.getBbWidth()), Math.round(rock.boxHeight()),
            String.format(Locale.ROOT, "%.1f", payload.x()), String.format(Locale.ROOT, "%.1f", payload.y()), String.format(Locale.ROOT, "%.1f", payload.z()));
    }

    /// Perching for pilotless ships (no client to send [PerchPayload]);
    /// checked every other tick. A ship resting on a big rock latches onto it.
    public static void watch(ServerLevel level, ShipEntity ship, @Nullable Player pilot) {
        // Staggered by entity id, so ships split between even and odd ticks.
        if (pilot != null || ship.perchRock() >= 0 || ship.jumping() || !SpaceMap.isSpace(level) || (level.getGameTime() + ship.getId()) % 2 != 0) return;
        double gameTime = level.getGameTime();
        Seat seat = seat(ship, gameTime);
        if (seat == null) return;

        // Only latch when nearly at rest relative to the rock.
        Vec3 relative = ship.getDeltaMovement().subtract(motion(seat.rock(), ship.position(), gameTime));
        // Compared in blocks per tick.
        if (relative.length() > STILL) return;

        // Yaw is stored relative to the rock by adding its current turn. The ship snaps onto the
        // seat point afterwards.
        ship.setPerch(seat.rock().getId(), local(seat.rock(), seat.point(), gameTime), ship.getYRot() + (float) Math.toDegrees(seat.rock().angle(gameTime)));
        ship.setPos(seat.point());
    }

    /// Where the pilot steps off, or null when this ship has no perch.
    public static @Nullable Vec3 dismount(ShipEntity ship) {
        DriftRock rock = rock(ship);
        if (rock == null) return null;
        double gameTime = ship.level().getGameTime();
        double top = rock.at(gameTime).y + rock.boxHeight();
        // Beside the hull at the rock's top: probe right, left, behind and
        // ahead for actual rock rather than dropping blind from the mount point.
        Vec3 mount = at(rock, ship.perchAt(), gameTime);
        // The ship's current world yaw, turned into a horizontal facing.
        Vec3 nose = Vec3.directionFromRotation(0f, ship.perchYaw() - (float) Math.toDegrees(rock.angle(gameTime)));
        // Horizontal and perpendicular to the nose.
        Vec3 right = new Vec3(nose.z, 0, -nose.x);
        // Half the hull's width plus 1.2 out from the mount point.
        double from = ship.form().width() * 0.5 + 1.2;
        for (Vec3 side : new Vec3[]{right, right.scale(-1), nose.scale(-1), nose}) {
            Vec3 probe = mount.add(side.scale(from));
            // Only a spot with rock within 8 below 2 over the top counts.
            if (rock.trace(new Vec3(probe.x, top + 2, probe.z), new Vec3(0, -1, 0), 8, gameTime) != null) {
                return new Vec3(probe.x, top + 0.05, probe.z);
            }
        }
        // Nowhere found to stand: the middle of the rock, at its top.
        Vec3 center = rock.at(gameTime);
        return new Vec3(center.x, top + 0.05, center.z);
    }

    /// The ship's world yaw on its perch: its perch yaw, carried along by
    /// the rock's turn, wrapped to degrees.
    public static float yaw(ShipEntity ship, DriftRock rock, double gameTime) {
        // Wrapped to -180 ... 180.
        return Mth.wrapDegrees(ship.perchYaw() - (float) Math.toDegrees(rock.angle(gameTime)));
    }
}
