package me.welbevik.unbound.space.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A station placed in a space: where it stands, who lives there, its size, its rotation and its
/// accent colour, and the transform between the station's own coordinates and the world.
///
/// A local position is turned by `rotation` and offset by `center`.
public record Station(
        String id,
        ResourceKey<Level> space,
        String people,
        String job,
        String home,
        Vec3 center,
        double radius,
        double height,
        Rotation rotation,
        int accent) {
    /// Whether the station has no people of its own.
    public boolean own() {
        return people.isEmpty();
    }

    /// The name of the structure this station is built from.
    public String structure() {
        return "station_" + id;
    }

    /// The id of this station's key item.
    public String keyItem() {
        return "station_key_" + id;
    }

    /// The station's translated name.
    public Component name() {
        return Component.translatable("station.unbound." + id + ".name");
    }

    /**
     * This is the same key that name() translates, so change both together.
     */
    public String nameKey() {
        return "station.unbound." + id + ".name";
    }

    /// The front of the station once built: north turned by `rotation`.
    public Direction mouth() {
        return rotation.rotate(Direction.NORTH);
    }

    /// The station's layout, or `null` when none is known for its id.
    public @Nullable StationLayout layout() {
        return StationLayout.of(id);
    }

    /// A station-space position turned into the world.
    public Vec3 toWorld(double x, double y, double z) {
        // The `1 -` terms keep a point inside the same cell that toWorldBlock gives, as long as
        // `center` sits on a block corner. For example, under CLOCKWISE_90 the local point (0.5,
        // 0, 0.25) lands at center + (0.75, 0, 0.5), which is inside centerPos().
        return switch (rotation) {
            case NONE -> new Vec3(center.x + x, center.y + y, center.z + z);
            case CLOCKWISE_90 -> new Vec3(center.x + 1 - z, center.y + y, center.z + x);
            case CLOCKWISE_180 -> new Vec3(center.x + 1 - x, center.y + y, center.z + 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(center.x + z, center.y + y, center.z + 1 - x);
        };
    }

    public Vec3 toWorld(Vec3 local) {
        return toWorld(local.x, local.y, local.z);
    }

    /// The world block at a station-space cell, offset from `centerPos()`.
    public BlockPos toWorldBlock(int x, int y, int z) {
        var c = centerPos();

        // Cells turn without the `1 -` offset because a cell is named by its minimum corner.
        // centerPos() floors `center`, so a fractional centre puts cells out of step with toWorld.
        return switch (rotation) {
            case NONE -> c.offset(x, y, z);
            case CLOCKWISE_90 -> c.offset(-z, y, x);
            case CLOCKWISE_180 -> c.offset(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> c.offset(z, y, -x);
        };
    }

    /// A station-space direction turned into the world; only the horizontal part turns.
    public Vec3 toWorldDirection(Vec3 local) {
        // A direction has no cell to stay inside, so it turns with `turn` and takes no offset.
        var rotated = turn(local.x, local.z, rotation);

        return new Vec3(rotated[0], local.y, rotated[1]);
    }

    /// A world position taken back into station space; the inverse of `toWorld`.
    public Vec3 toLocal(Vec3 world) {
        var x = world.x - center.x;
        var z = world.z - center.z;
        var y = world.y - center.y;

        // Each case undoes the matching case in toWorld, so toLocal(toWorld(v)) gives v back for
        // every rotation.
        return switch (rotation) {
            case NONE -> new Vec3(x, y, z);
            case CLOCKWISE_90 -> new Vec3(z, y, 1 - x);
            case CLOCKWISE_180 -> new Vec3(1 - x, y, 1 - z);
            case COUNTERCLOCKWISE_90 -> new Vec3(1 - z, y, x);
        };
    }

    /// The station's radius and height around its centre, plus an 8-block margin.
    public AABB box() {
        // Height extends both below and above the centre. With radius 48 and height 48, the box is
        // 112 blocks along each axis.
        return new AABB(
                center.x - radius - 8,
                center.y - height - 8,
                center.z - radius - 8,
                center.x + radius + 8,
                center.y + height + 8,
                center.z + radius + 8
        );
    }

    public BlockPos centerPos() {
        return BlockPos.containing(center);
    }

    /// How far out `point` is: the larger of its horizontal distance over `radius` and its vertical
    /// distance over `height`, so `1` is the rim.
    public double reach(Vec3 point) {
        // Points with a reach of 1 or less lie in an upright cylinder of `radius` and half-height
        // `height`. For example, with radius 48 and height 48, a point 24 out and 36 up gives
        // max(0.5, 0.75) = 0.75.
        var dx = point.x - center.x;
        var dz = point.z - center.z;

        return Math.max(
                Math.sqrt(dx * dx + dz * dz) / radius,
                Math.abs(point.y - center.y) / height
        );
    }

    /// A horizontal direction turned by `rotation`, as `{x, z}`.
    static double[] turn(double x, double z, Rotation rotation) {
        return switch (rotation) {
            case NONE -> new double[] { x, z };
            case CLOCKWISE_90 -> new double[] { -z, x };
            case CLOCKWISE_180 -> new double[] { -x, -z };
            case COUNTERCLOCKWISE_90 -> new double[] { z, -x };
        };
    }

    /// The rotation that undoes `rotation`.
    static Rotation inverse(Rotation rotation) {
        // CLOCKWISE_180 is its own inverse. Turning by a rotation and then by its inverse gives
        // the direction back.
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }
}
