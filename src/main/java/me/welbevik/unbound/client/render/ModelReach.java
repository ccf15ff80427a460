package me.welbevik.unbound.client.render;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How far a bone model juts from its pivot, measured once from the baked
 * geometry: {@code radius} is the furthest horizontal (xz) reach of any
 * vertex, {@code bottom}/{@code top} its vertical extent, and
 * {@code sphere} the radius of the smallest pivot-centred sphere that
 * encloses every vertex.
 */
public record ModelReach(float radius, float bottom, float top, float sphere) {
    public static volatile int probe;

    private static final ModelReach NONE = new ModelReach(0, 0, 0, 0);
    // Weak on the model, synchronized for access from more than one thread.
    private static final Map<BakedGeoModel, ModelReach> KNOWN =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static ModelReach of(BakedGeoModel model) {
        // Measuring runs inside the map's lock, so each model is measured once while it stays
        // reachable, and other callers wait for the result.
        return KNOWN.computeIfAbsent(model, ModelReach::measure);
    }

    /** Componentwise worst of two reaches. */
    public ModelReach max(ModelReach other) {
        // Bottom takes the minimum because it is a downward extent, zero or below.
        return new ModelReach(
                Math.max(radius, other.radius),
                Math.min(bottom, other.bottom),
                Math.max(top, other.top),
                Math.max(sphere, other.sphere));
    }

    /**
     * Box around one block centred horizontally on the block — covers the
     * horizontal reach (at least half a block) and the vertical extent (at
     * least the block itself), padded by half a block plus a quarter of the
     * largest reach.
     */
    public AABB block(BlockPos pos) {
        // The padding scales with the largest of radius, top and depth. For example, radius 1, top
        // 2 and bottom -0.5 give grow 0.5 + 0.25 * 2 = 1.0 and halfWidth 1 + 1 = 2.
        double grow = 0.5 + 0.25 * Math.max(radius, Math.max(top, -bottom));
        double halfWidth = Math.max(0.5, radius) + grow;
        return new AABB(
                pos.getX() + 0.5 - halfWidth,
                pos.getY() + Math.min(0.0, bottom) - grow,
                pos.getZ() + 0.5 - halfWidth,
                pos.getX() + 0.5 + halfWidth,
                pos.getY() + Math.max(1.0, top) + grow,
                pos.getZ() + 0.5 + halfWidth);
    }

    /**
     * Whole-model box around an entity at {@code (x, y, z)} scaled by
     * {@code scale}, padded horizontally by half a block plus 15% of the
     * scaled radius and vertically by half a block plus 35% of it.
     */
    public AABB entity(double x, double y, double z, float scale) {
        // Shadows the field with the scaled value. For example, radius 2 at scale 1.5 gives 3, so
        // grow is 0.95 and vertical is 1.55.
        double radius = this.radius * scale;
        double grow = 0.5 + radius * 0.15;
        double vertical = 0.5 + radius * 0.35;
        return new AABB(
                x - radius - grow, y + bottom * scale - vertical, z - radius - grow,
                x + radius + grow, y + top * scale + vertical, z + radius + grow);
    }

    private static ModelReach measure(BakedGeoModel model) {
        // Slots are squared xz reach, lowest y, highest y and squared distance. Starting at zero
        // keeps the pivot inside the extent, so bottom is never above 0 and top never below 0.
        float[] reach = {0, 0, 0, 0};
        for (GeoBone bone : model.topLevelBones()) collect(bone, new Matrix4f(), reach);
        // A zero sphere means no vertex lies off the pivot, including a model with no vertices.
        // Such models share NONE.
        if (reach[3] == 0) return NONE;
        // Only the squared slots need a square root.
        return new ModelReach((float) Math.sqrt(reach[0]), reach[1], reach[2], (float) Math.sqrt(reach[3]));
    }

    // Applies each bone's base rotation about its pivot down the bone chain,
    // then each cube's own rotation, before measuring its vertices.
    private static void collect(GeoBone bone, Matrix4f parent, float[] reach) {
        // Pivots are in sixteenths of a block. Copying the parent keeps siblings from sharing one
        // matrix.
        Matrix4f pose = new Matrix4f(parent)
                .translate(bone.pivotX() / 16, bone.pivotY() / 16, bone.pivotZ() / 16)
                .rotate(new Quaternionf().rotationZYX(bone.baseRotZ(), bone.baseRotY(), bone.baseRotX()))
                .translate(-bone.pivotX() / 16, -bone.pivotY() / 16, -bone.pivotZ() / 16);
        if (bone instanceof CuboidGeoBone cuboid) {
            Vector3f world = new Vector3f();
            for (GeoCube cube : cuboid.cubes) {
                if (cube.quads() == null) continue;
                float px = (float) cube.pivot().x / 16, py = (float) cube.pivot().y / 16, pz = (float) cube.pivot().z / 16;
                Matrix4f cubePose = new Matrix4f(pose).translate(px, py, pz)
                        .rotate(new Quaternionf().rotationZYX((float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x))
                        .translate(-px, -py, -pz);
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex vertex : quad.vertices()) {
                        cubePose.transformPosition(vertex.posX(), vertex.posY(), vertex.posZ(), world);
                        float horizontal = world.x * world.x + world.z * world.z;
                        reach[0] = Math.max(reach[0], horizontal);
                        reach[1] = Math.min(reach[1], world.y);
                        reach[2] = Math.max(reach[2], world.y);
                        reach[3] = Math.max(reach[3], horizontal + world.y * world.y);
                    }
                }
            }
        }
        // Children inherit this bone's pose, so base rotations add up down the chain.
        for (GeoBone child : bone.children()) collect(child, pose, reach);
    }
}
