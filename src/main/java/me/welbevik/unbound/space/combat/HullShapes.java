package me.welbevik.unbound.space.combat;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Adds the turned voxel hulls of nearby raiders to a player's collision shapes, one box per
 * solid voxel that touches the asked box.
 */
public final class HullShapes {

    /** The most shapes added in one call. */
    private static final int MOST = 256;

    private HullShapes() {
    }

    /**
     * Add the shapes of the hulls of the raiders around {@code box} to this set.
     *
     * @param ask    whoever asked, only a player riding nothing and not spectating gets hull shapes
     * @param answer the shapes already gathered, returned as they are when no hull is added
     * @param box    the box asked about
     */
    public static List<VoxelShape> add(final Entity ask, final List<VoxelShape> answer, final AABB box) {
        // Only players get hull shapes. Riders and spectators keep the shapes they already had.
        if (!(ask instanceof Player) || ask.isPassenger() || ask.isSpectator()) {
            return answer;
        }
        final var level = ask.level();
        // The search box is one block wider each way, so raiders whose own box sits just outside
        // the asked box are still found.
        final var place = box.inflate(1.0D);
        final var bodies = BigBodies.add(
                level,
                level.getEntities(ask, place, it -> it instanceof RaiderEntity alive && alive.isAlive()),
                place);
        if (bodies.isEmpty()) {
            return answer;
        }

        // Stays null until the first hit, so the given list comes back untouched and uncopied when
        // no voxel touches the box.
        List<VoxelShape> out = null;
        final double tick = level.getGameTime();
        final var middle = box.getCenter();
        // Half the diagonal of the box, with a margin.
        final var range = 0.5D
                * Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize()
                + box.getZsize() * box.getZsize()) + 0.9D;

        // For a 0.6 by 1.8 by 0.6 player box the range is about 0.995 + 0.9 = 1.895.
        for (final var entity : bodies) {
            final var body = (VoxelBody) entity;
            final var centre = body.middle(tick);
            // A bounding-sphere test. A body whose centre lies further off than its reach plus the
            // range cannot touch the box.
            if (middle.distanceTo(centre) > body.reach() + range) {
                continue;
            }
            final var turn = body.turn(tick, new Quaterniond());
            // The conjugate of the unit turn undoes it, taking world offsets into the body's
            // frame.
            final var back = new Quaterniond(turn).conjugate();
            // Adding the half sizes moves body-centred coordinates into grid coordinates, where
            // voxel (x, y, z) spans x to x + 1.
            final double ax = body.sizeX() / 2D, ay = body.sizeY() / 2D, az = body.sizeZ() / 2D;
            // The box centre in the body's voxel grid; only voxels within range of it are tested.
            final var local = back.transform(
                    new Vector3d(middle.x - centre.x, middle.y - centre.y, middle.z - centre.z))
                    .add(ax, ay, az);
            // Flooring before the cast makes negative values round down. The bounds are then
            // clamped to the grid.
            final int x0 = Math.max(0, (int) Math.floor(local.x - range));
            final int y0 = Math.max(0, (int) Math.floor(local.y - range));
            final int z0 = Math.max(0, (int) Math.floor(local.z - range));
            final int x1 = Math.min(body.sizeX() - 1, (int) Math.floor(local.x + range));
            final int y1 = Math.min(body.sizeY() - 1, (int) Math.floor(local.y + range));
            final int z1 = Math.min(body.sizeZ() - 1, (int) Math.floor(local.z + range));
            // The tested range lies wholly off the grid.
            if (x0 > x1 || y0 > y1 || z0 > z1) {
                continue;
            }

            // The absolute entries in each row sum to the world half-extent of a turned unit cube.
            // An unturned body gives 0.5, and a 45° turn about y gives wx = wz ≈ 0.707. Each row
            // is a unit vector, so the sum is only below 1 through rounding.
            final var shape = new Matrix3d().set(turn);
            // Half-extent of a turned unit voxel along each world axis, at least a half.
            final double wx = round(0.5D * (Math.abs(shape.m00) + Math.abs(shape.m10) + Math.abs(shape.m20)));
            final double wy = round(0.5D * (Math.abs(shape.m01) + Math.abs(shape.m11) + Math.abs(shape.m21)));
            final double wz = round(0.5D * (Math.abs(shape.m02) + Math.abs(shape.m12) + Math.abs(shape.m22)));

            final var corner = new Vector3d();
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        if (!body.solid(x, y, z)) {
                            continue;
                        }
                        // This is the voxel centre relative to the body centre, turned into world
                        // space.
                        turn.transform(corner.set(x + 0.5D - ax, y + 0.5D - ay, z + 0.5D - az));
                        final double cx = centre.x + corner.x, cy = centre.y + corner.y, cz = centre.z + corner.z;
                        // Each box bounds the turned voxel, so it is never smaller than the voxel
                        // and grows with the turn.
                        if (!box.intersects(cx - wx, cy - wy, cz - wz, cx + wx, cy + wy, cz + wz)) {
                            continue;
                        }
                        // The list is copied on the first hit so the caller's list is never
                        // changed.
                        if (out == null) {
                            out = new ArrayList<>(answer);
                        }
                        out.add(Shapes.create(cx - wx, cy - wy, cz - wz, cx + wx, cy + wy, cz + wz));
                        // Only added shapes count toward MOST. Once it is reached, the remaining
                        // voxels and bodies are skipped.
                        if (out.size() >= answer.size() + MOST) {
                            return out;
                        }
                    }
                }
            }
        }
        return out == null ? answer : out;
    }

    /** Widths that are a half up to rounding are taken as exactly a half. */
    private static double round(final double width) {
        // Sums below 0.5 only come from rounding. Snapping them keeps the voxels of an unturned
        // body exact unit boxes.
        return width < 0.5005D ? 0.5D : width;
    }
}
