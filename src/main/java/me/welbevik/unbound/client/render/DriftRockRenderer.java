/*
 * Renders a rock entity as a voxel mesh, rotating over time. extractRenderState builds a full mesh
 * per rock, plus a coarse one only when needed, caches both in a weak-keyed map and picks one by
 * camera distance. It also copies the sizes, lift and spin into State. submit works out per-face
 * shading from the rotated face normals, then centres, rotates and emits the chosen mesh.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.belt.DriftRock;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DriftRockRenderer extends EntityRenderer<DriftRock, DriftRockRenderer.State> {
    /**
     * When false, the mesh is skipped but super.submit still runs.
     */
    public static boolean enabled = true;

    public DriftRockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(DriftRock rock, Frustum frustum, double x, double y, double z, float partialTick) {
        // The cull distance scales with quality and is compared squared.
        double far = Quality.far(160.0);
        return rock.distanceToSqr(x, y, z) < far * far && super.shouldRender(rock, frustum, x, y, z, partialTick);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    private static final double COARSE = 56.0;

    /**
     * pair[0] is the full mesh; pair[1] is the coarse mesh, built lazily.
     */
    private final Map<DriftRock, VoxelMesh[]> cache = new WeakHashMap<>();

    @Override
    public void extractRenderState(DriftRock rock, State state, float partialTick) {
        super.extractRenderState(rock, state, partialTick);
        VoxelMesh[] pair = cache.get(rock);
        // A changed shapeKey rebuilds the full mesh and drops the coarse one, so it is rebuilt for
        // the new shape.
        if (pair == null || !pair[0].key.equals(rock.shapeKey())) {
            pair = new VoxelMesh[]{VoxelMesh.of(rock.shapeKey(), rock.sizeX(), rock.sizeY(), rock.sizeZ(),
                    rock::cell), null};
            cache.put(rock, pair);
        }
        // The coarse mesh is used beyond 56 blocks, and only for rocks of more than 8 cells: a
        // 2×2×2 rock always stays full.
        boolean far = state.distanceToCameraSq > COARSE * COARSE
                && rock.sizeX() * rock.sizeY() * rock.sizeZ() > 8;
        if (far && pair[1] == null) pair[1] = VoxelMesh.coarse(rock.shapeKey(), rock.sizeX(),
                rock.sizeY(), rock.sizeZ(), rock::cell);
        state.mesh = far ? pair[1] : pair[0];
        state.sizeX = rock.sizeX();
        state.sizeY = rock.sizeY();
        state.sizeZ = rock.sizeZ();
        state.lift = rock.boxHeight() * 0.5f;
        // Rotation follows game time plus the partial tick in double precision, then is narrowed
        // to float.
        Quaterniond turn = rock.turn(rock.level().getGameTime() + (double) partialTick, new Quaterniond());
        state.spin.set((float) turn.x, (float) turn.y, (float) turn.z, (float) turn.w);
    }

    /**
     * Indexed by sign of the rotated normal: 0 for y ≤ 0 and 1 for y > 0, 2 and 3 for z, 4 and 5
     * for x.
     */
    private static final float[] SHADE = {0.30F, 1.0F, 0.74F, 0.74F, 0.52F, 0.52F};

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector sink, CameraRenderState camera) {
        VoxelMesh mesh = state.mesh;
        if (mesh != null && enabled) {
            float[] shades = new float[6];
            Vector3f normal = new Vector3f();
            for (Direction direction : Direction.values()) {
                normal.set(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                state.spin.transform(normal);
                // Each face's shade blends SHADE by the squared components of its rotated unit
                // normal, which sum to 1. Pointing straight up gives 1.0; halfway between up and
                // +x gives 0.5·1.0 + 0.5·0.52 = 0.76.
                shades[direction.get3DDataValue()] = normal.y * normal.y * SHADE[normal.y > 0 ? 1 : 0]
                        + normal.z * normal.z * SHADE[normal.z > 0 ? 3 : 2]
                        + normal.x * normal.x * SHADE[normal.x > 0 ? 5 : 4];
            }
            pose.pushPose();
            // Lift by half the box height, rotate, then shift by half the sizes, so the mesh spins
            // about its own centre.
            pose.translate(0, state.lift, 0);
            pose.rotate(state.spin);
            pose.translate(-state.sizeX * 0.5f, -state.sizeY * 0.5f, -state.sizeZ * 0.5f);
            mesh.submit(pose, sink, state.lightCoords, shades);
            pose.popPose();
        }
        super.submit(state, pose, sink, camera);
    }

    public static class State extends EntityRenderState {
        VoxelMesh mesh;
        int sizeX, sizeY, sizeZ;
        float lift;
        final Quaternionf spin = new Quaternionf();
    }
}
