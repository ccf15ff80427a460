/*
 * Renders a comet nucleus as a spinning voxel mesh plus glowing vent jets, in two steps that share
 * a State object. extractRenderState reuses or rebuilds a cached mesh, samples the comet's spin,
 * position and sun direction at one interpolated time, and collects the active jets. submit shades
 * the six face directions against the sun, draws the mesh under the spun pose, and passes the jet
 * list to jets, which emits layered camera-facing quads. submit reads only State, so extraction
 * must run first each frame.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.comet.CometShape;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws one comet's nucleus: a voxel mesh of its cells, plus camera-facing jets
 * from its unmined vents. A nucleus without a started comet draws nothing.
 */
public class CometNucleusRenderer extends EntityRenderer<CometNucleus, CometNucleusRenderer.State> {
    /**
     * Public switch checked in submit; when false, neither mesh nor jets draw, but the base submit
     * still runs.
     */
    public static boolean enabled = true;

    /** Brightness floor for faces turned away from the sun. */
    private static final float NIGHT = 0.16f;

    /** Cached meshes per nucleus, rebuilt when its mined key changes. */
    private final Map<CometNucleus, VoxelMesh> meshes = new WeakHashMap<>();

    public CometNucleusRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Not sitting on ground.
        shadowRadius = 0f;
    }

    /** Only a started comet is drawn; frustum culling is skipped. */
    @Override
    public boolean shouldRender(CometNucleus nucleus, Frustum frustum,
                                double camX, double camY, double camZ, float partial) {
        // Returning true whatever the frustum says means a started nucleus is submitted even when
        // its entity box is off screen, while the mesh is drawn at an offset from that box.
        return nucleus.start() != 0L;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CometNucleus nucleus, State state, float partial) {
        super.extractRenderState(nucleus, state, partial);
        // Clearing first stops a reused state from carrying an old mesh into submit for an
        // unstarted nucleus; submit skips drawing when the mesh is null.
        state.mesh = null;
        if (nucleus.start() == 0L) return;

        VoxelMesh mesh = meshes.get(nucleus);
        // Rebuild only when the set of mined cells changes.
        if (mesh == null || !mesh.key.equals(nucleus.minedKey())) {
            // The 24 by 16 by 20 grid matches the (-12, -8, -10) centring translate in submit;
            // each cell's state comes from CometShape.state of the nucleus cell.
            mesh = VoxelMesh.of(nucleus.minedKey(),
                    24, 16, 20, (gx, gy, gz) -> CometShape.state(nucleus.cell(gx, gy, gz)));
            meshes.put(nucleus, mesh);
        }
        state.mesh = mesh;

        Comet comet = nucleus.comet();
        // Interpolated tick time, e.g. game time 1000 with partial 0.25 gives 1000.25; spin,
        // position and jets all sample this same t so they stay in step.
        double t = (double) nucleus.level().getGameTime() + partial;
        // The mesh turns with the comet's spin here.
        Quaterniond spin = comet.spin(t, new Quaterniond());
        // Narrowed to float because the pose rotation in submit takes a Quaternionf.
        state.spin.set((float) spin.x, (float) spin.y, (float) spin.z, (float) spin.w);
        Vec3 position = comet.position(t);
        // Offset from the entity's render position to the comet centre, which submit applies
        // before rotating the mesh and drawing the jets.
        state.offset.set((float) (position.x - state.x),
                (float) (position.y - state.y),
                (float) (position.z - state.z));
        // Sunlight comes from the world origin toward the comet.
        Vec3 sun = position.normalize().scale(-1);
        // Normalised and negated position, so a comet at (100, 0, 0) gets a sun vector of (-1, 0,
        // 0) that submit dots against rotated face normals.
        state.sun.set((float) sun.x, (float) sun.y, (float) sun.z);

        // One jet per unmined vent that is currently active.
        state.jets.clear();
        CometShape shape = nucleus.shape();
        float jetLength = (float) comet.jetLength(t);
        // Mined vents and vents with strength at or below 0.01 are skipped, so only visible jets
        // reach submit.
        for (int v = 0; v < shape.vents().length; v++) {
            if (nucleus.mined(shape.vents()[v])) continue;
            Vector3d normal = shape.ventNormal(v);
            float strength = (float) comet.jet(normal, v, t);
            if (strength <= 0.01f) continue;
            Vector3d anchor = CometShape.local(shape.vents()[v]);
            // The jet starts 0.55 units out along the vent normal from the vent cell; the second
            // vector, stored as the jet's dir, is the bare normal passed through comet.toWorld at
            // the same t.
            Vec3 from = comet.toWorld(anchor.x + normal.x * 0.55, anchor.y + normal.y * 0.55,
                    anchor.z + normal.z * 0.55, t);
            Vec3 to = comet.toWorld(normal.x, normal.y, normal.z, t);
            // Length runs from 55% of jetLength at zero strength to 100% at full strength, e.g.
            // jetLength 10 and strength 0.5 give 10 × 0.775 = 7.75.
            state.jets.add(new Jet(new Vector3f((float) from.x, (float) from.y, (float) from.z),
                    new Vector3f((float) to.x, (float) to.y, (float) to.z),
                    jetLength * (0.55f + 0.45f * strength), strength, v));
        }
        // Wrapped clock for the jet flicker.
        state.time = (float) (t % 100000.0);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        VoxelMesh mesh = state.mesh;
        // Mesh and jets are both skipped in the shadow pass and when disabled; jets also need the
        // mesh, because they are drawn inside this branch.
        if (mesh != null && enabled && !RenderCompat.shadowPass()) {
            // Shade each face by how squarely it faces the sun, stepped into bands,
            // with a floor keeping the dark side readable.
            float[] faces = new float[6];
            Vector3f axis = new Vector3f();
            for (Direction direction : Direction.values()) {
                axis.set(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                // Rotating each face axis by the spin puts it in the same frame as the sun vector
                // before the dot product.
                state.spin.transform(axis);
                float facing = Math.max(0, axis.dot(state.sun));
                // Example: facing 0.5 falls in the 0.72 band, giving 0.16 + 0.84 × 0.72 ≈ 0.76;
                // facing 0.03 gives lit 0, so the face sits at the NIGHT floor of 0.16.
                float lit = facing < 0.05f ? 0f : facing < 0.35f ? 0.38f : facing < 0.7f ? 0.72f : 1f;
                // Indexed by the direction's 3D data value, the slot mesh.submit is handed for
                // each face.
                faces[direction.get3DDataValue()] = NIGHT + (1f - NIGHT) * lit;
            }
            // Order matters: translate to the comet, then rotate, then shift by half the grid, so
            // the spin pivots on the grid centre (12, 8, 10).
            pose.pushPose();
            pose.translate(state.offset.x, state.offset.y, state.offset.z);
            pose.rotate(state.spin);
            // Centre the 24×16×20 voxel grid on the comet.
            pose.translate(-12, -8, -10);
            mesh.submit(pose, collector, state.lightCoords, faces);
            pose.popPose();
            // Called after popPose, so the jets use the pose without the spin or the grid shift.
            if (!state.jets.isEmpty()) jets(state, pose, collector, camera);
        }
        super.submit(state, pose, collector, camera);
    }

    /**
     * Jets as quads oriented to the camera so they read from every angle. The side axis is
     * recomputed per segment from the jet direction and the vector from the segment to the camera.
     */
    private static void jets(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Camera position in the same frame as the jet geometry: camera minus entity position
        // minus the comet offset.
        Vector3f toCamera = new Vector3f(
                (float) (camera.pos.x - state.x) - state.offset.x,
                (float) (camera.pos.y - state.y) - state.offset.y,
                (float) (camera.pos.z - state.z) - state.offset.z);

        // The width, brightness and colour choices below distinguish only layers 0, 1 and the
        // rest, so any layer past 2 repeats the third set.
        final int layers = Quality.layers(3);
        pose.pushPose();
        pose.translate(state.offset.x, state.offset.y, state.offset.z);
        collector.submitCustomGeometry(pose, RenderTypes.lightning(), (entry, out) -> {
            Vector3f origin = new Vector3f();
            Vector3f far = new Vector3f();
            Vector3f side = new Vector3f();
            Vector3f view = new Vector3f();
            final int segments = 9;
            for (Jet jet : state.jets)
                for (int layer = 0; layer < layers; layer++) {
                    float width = layer == 0 ? 1f : layer == 1 ? 0.5f : 0.2f;
                    float brightness = layer == 0 ? 0.3f : layer == 1 ? 0.55f : 0.95f;
                    int rgb = layer == 0 ? 0x58C8F0 : layer == 1 ? 0x9FE8FF : 0xF2FCFF;
                    for (int segment = 0; segment < segments; segment++) {
                        // Segment ends are placed at t squared along the jet, so segments start
                        // short near the vent and lengthen outward; with 9 segments the first ends
                        // at length/81.
                        float nearT = (float) segment / segments;
                        float farT = (float) (segment + 1) / segments;
                        float nearAlong = jet.length * nearT * nearT;
                        float farAlong = jet.length * farT * farT;
                        origin.set(jet.dir).mul(nearAlong).add(jet.from);
                        far.set(jet.dir).mul(farAlong).add(jet.from);

                        // Side is perpendicular to both the jet and the line to the camera, so
                        // each quad faces the viewer; when the camera lies nearly on the jet line,
                        // the cross product vanishes and that segment is dropped.
                        view.set(toCamera).sub(origin);
                        side.set(jet.dir).cross(view);
                        if (side.lengthSquared() < 1e-6f) continue;
                        side.normalize();

                        // Half-width grows with distance along the jet, e.g. 0.7 at the vent and
                        // 1.7 at 5 units for layer 0, then scales by layer width.
                        float nearHalf = (0.7f + 0.2f * nearAlong) * width;
                        float farHalf = (0.7f + 0.2f * farAlong) * width;
                        // Stepped flicker from a hash of the two-tick clock, segment, jet and layer.
                        float flicker = 0.75f + 0.25f * ((((int) (state.time / 2f) * 31 + segment * 17
                                + jet.index * 101 + layer * 7) * 1103515245 + 12345 >>> 16 & 0xff) / 255f);
                        // Alpha falls off with (1 − t)², so it is full at the vent and reaches
                        // zero at the tip.
                        float nearA = brightness * jet.strength * flicker * ((1 - nearT) * (1 - nearT));
                        float farA = brightness * jet.strength * flicker * ((1 - farT) * (1 - farT));
                        int nearRgba = color(rgb, nearA), farRgba = color(rgb, farA);

                        out.addVertex(entry, origin.x - side.x * nearHalf, origin.y - side.y * nearHalf,
                                origin.z - side.z * nearHalf).setColor(nearRgba);
                        out.addVertex(entry, far.x - side.x * farHalf, far.y - side.y * farHalf,
                                far.z - side.z * farHalf).setColor(farRgba);
                        out.addVertex(entry, far.x + side.x * farHalf, far.y + side.y * farHalf,
                                far.z + side.z * farHalf).setColor(farRgba);
                        out.addVertex(entry, origin.x + side.x * nearHalf, origin.y + side.y * nearHalf,
                                origin.z + side.z * nearHalf).setColor(nearRgba);
                        // Second face so the jet is visible from behind.
                        out.addVertex(entry, origin.x + side.x * nearHalf, origin.y + side.y * nearHalf,
                                origin.z + side.z * nearHalf).setColor(nearRgba);
                        out.addVertex(entry, far.x + side.x * farHalf, far.y + side.y * farHalf,
                                far.z + side.z * farHalf).setColor(farRgba);
                        out.addVertex(entry, far.x - side.x * farHalf, far.y - side.y * farHalf,
                                far.z - side.z * farHalf).setColor(farRgba);
                        out.addVertex(entry, origin.x - side.x * nearHalf, origin.y - side.y * nearHalf,
                                origin.z - side.z * nearHalf).setColor(nearRgba);
                    }
                }
        });
        pose.popPose();
    }

    /**
     * Clamps alpha to 0..1 and puts its rounded 0..255 value in the top byte, e.g. 0.5 becomes
     * 128; rgb is ORed in unchanged, so it must fit in 24 bits.
     */
    private static int color(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | rgb;
    }

    /**
     * One jet per active vent; index feeds the flicker hash so jets flicker independently.
     */
    record Jet(Vector3f from, Vector3f dir, float length, float strength, int index) {}

    /**
     * Filled by extractRenderState and read only by submit; sun defaults to straight up until a
     * started nucleus sets it.
     */
    public static class State extends EntityRenderState {
        VoxelMesh mesh;
        final Quaternionf spin = new Quaternionf();
        final Vector3f offset = new Vector3f();
        final Vector3f sun = new Vector3f(0, 1, 0);
        final List<Jet> jets = new ArrayList<>();
        float time;
    }
}
