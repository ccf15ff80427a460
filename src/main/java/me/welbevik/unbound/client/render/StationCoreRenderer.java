package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.block.station.StationCoreBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.space.StationSky;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.StationTraffic;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

// Draws a station's rotors and its lane traffic as baked voxel meshes, posed each frame and
// shaded by the direction each face now points.
public final class StationCoreRenderer implements BlockEntityRenderer<StationCoreBlockEntity, StationCoreRenderer.State> {

    /** Baked meshes, by station, piece, cell identity and detail. */
    private static final Map<String, VoxelMesh> MESHES = new HashMap<>();
    private static @Nullable Object meshModels;

    /** Dev switch: off skips the rotors and the ships entirely. */
    public static boolean enabled = true;

    /** Cumulative CPU time in each part. */
    public static long cpuRotorNanos, cpuCraftNanos;

    /**
     * station stays null without a level or without a station within 16 blocks. sun starts
     * pointing straight up.
     */
    public static final class State extends BlockEntityRenderState {
        @Nullable Station station;
        double ticks, distance;
        final Vector3f sun = new Vector3f(0, 1, 0);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StationCoreBlockEntity entity, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay overlay) {
        BlockEntityRenderState.extractBase(entity, state, overlay);

        // Cleared first, so an early return leaves no station from an earlier extract.
        state.station = null;

        if (entity.getLevel() == null) {
            return;
        }

        // The station within 16 blocks of this core.
        state.station = Stations.near(entity.getLevel().dimension(), net.minecraft.world.phys.Vec3.atCenterOf(entity.getBlockPos()), 16);
        state.ticks = (double) entity.getLevel().getGameTime() + partialTick;
        // Distance from the core block's centre to the camera, which picks coarse or full detail
        // below.
        state.distance = Math.sqrt(entity.getBlockPos().distToCenterSqr(cameraPos));

        // Direction toward the system's star.
        if (state.station != null) {
            var sun = me.welbevik.unbound.space.SpaceMap.sunward(state.station.center());
            state.sun.set((float) sun.x, (float) sun.y, (float) sun.z);
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
        Station station = state.station;

        if (station == null || !enabled || RenderCompat.shadowPass()) {
            return;
        }

        StationLayout layout = station.layout();

        if (layout == null) {
            return;
        }

        // A reload replaces the model set; meshes baked from the old one are dropped.
        Object models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (models != meshModels) {
            MESHES.clear();
            meshModels = models;
        }

        long t0 = System.nanoTime();

        float yaw = switch (station.rotation()) {
            case CLOCKWISE_90 -> -90.0F;
            case CLOCKWISE_180 -> 180.0F;
            case COUNTERCLOCKWISE_90 -> 90.0F;
            default -> 0.0F;
        };

        List<StationLayout.Rotor> rotors = layout.rotors();
        // Reused across rotors, so nothing is allocated per rotor.
        Quaternionf q = new Quaternionf();
        Vector3f axis = new Vector3f();
        float[] shade = new float[6];

        for (int i = 0; i < rotors.size(); i++) {
            StationLayout.Rotor rotor = rotors.get(i);

            // Keyed by cell identity and by detail, so a rebuilt layout or a change of distance
            // gets its own mesh.
            boolean coarse = state.distance > 110.0 * me.welbevik.unbound.client.Quality.distance();

            // Entries are dropped only on a model reload, so each rebuilt cell array or detail
            // switch adds a mesh.
            VoxelMesh mesh = MESHES.computeIfAbsent(station.id() + "/" + rotor.name() + "@"
                    + System.identityHashCode(rotor.cells()) + (coarse ? "/far" : ""),
                    key -> build(key, rotor, coarse));

            // An empty mesh has nothing to draw.
            if (mesh.quads() == 0) {
                continue;
            }

            // Wrapped in double before the float cast, so large tick counts keep their precision.
            // A negative angle stays negative.
            float angle = (float) (rotor.angle(state.ticks) % (Math.PI * 2));

            Axis a = switch (rotor.axis()) {
                case 'x' -> Axis.XP;
                case 'z' -> Axis.ZP;
                default -> Axis.YP;
            };

            // Station yaw first, then the rotor's spin about its own axis inside that frame.
            q.identity().rotateY((float) Math.toRadians(yaw)).mul(a.rotation(rotor.axis() == 'y' ? angle : angle));

            // Each face's shade follows the direction it points after rotation, indexed by
            // get3DDataValue.
            for (Direction face : Direction.values()) {
                axis.set(face.getStepX(), face.getStepY(), face.getStepZ());
                q.transform(axis);
                shade[face.get3DDataValue()] = cardinal(axis);
            }

            Vec3 pivot = station.toWorld(rotor.pivot());

            poseStack.pushPose();
            // Offsets are taken from the core block, because the pose stack starts there.
            poseStack.translate((float) (pivot.x - state.blockPos.getX()),
                    (float) (pivot.y - state.blockPos.getY()),
                    (float) (pivot.z - state.blockPos.getZ()));

            poseStack.rotate(q);

            // A piece with its own scale is scaled about its pivot.
            if (rotor.scale() != 1.0F) {
                // Applied after the rotation and before the centring shift, so the piece scales
                // about its pivot.
                poseStack.scale(rotor.scale(), rotor.scale(), rotor.scale());
            }

            // Centres the mesh on the pivot. A size of 9 shifts it by -4.5.
            poseStack.translate(-rotor.size()[0] / 2.0F, -rotor.size()[1] / 2.0F, -rotor.size()[2] / 2.0F);

            // Full-bright light.
            mesh.submit(poseStack, nodes, 15728880, shade);
            poseStack.popPose();
        }

        long t1 = System.nanoTime();
        cpuRotorNanos += t1 - t0;

        // The ships flying along the layout's lanes.
        crafts(state, station, layout, yaw, poseStack, nodes);

        cpuCraftNanos += System.nanoTime() - t1;
    }

    private static void crafts(State state, Station station, StationLayout layout, float yaw,
                               PoseStack poseStack, SubmitNodeCollector nodes) {
        StationLayout.Rotor craft = layout.craft();
        int ships = me.welbevik.unbound.client.space.StationSky.ships();

        if (craft == null || ships <= 0 || layout.lanes().isEmpty()) {
            return;
        }

        // Built once per station: every ship shares the same mesh and faces its own direction along its lane.
        VoxelMesh mesh = MESHES.computeIfAbsent(station.id() + "/craft", key -> build(key, craft, false));

        if (mesh.quads() == 0) {
            return;
        }

        // Filled by StationTraffic.pose. Indices 0 to 2 are read as the position and 3 to 5 as the
        // direction of travel.
        double[] out = new double[7];
        Quaternionf q = new Quaternionf();
        Vector3f axis = new Vector3f();
        float[] shade = new float[6];
        List<List<Vec3>> lanes = layout.lanes();

        for (int l = 0; l < lanes.size(); l++) {
            List<Vec3> lane = lanes.get(l);

            // A lane needs at least two points.
            if (lane.size() < 2) {
                continue;
            }

            for (int s = 0; s < ships; s++) {
                me.welbevik.unbound.space.station.StationTraffic.pose(lane, l, s, ships, state.ticks, out);

                // The mesh's nose points down -Z, so face it the way it flies.
                float heading = (float) Math.atan2(-out[3], -out[5]);
                // Clamped because asin is NaN outside -1..1, and rounding can push out[4] just
                // past it.
                float pitch = (float) Math.asin(Math.max(-1.0, Math.min(1.0, out[4])));

                q.identity().rotateY((float) Math.toRadians(yaw)).rotateY(heading).rotateX(pitch);

                for (Direction face : Direction.values()) {
                    axis.set(face.getStepX(), face.getStepY(), face.getStepZ());
                    q.transform(axis);
                    shade[face.get3DDataValue()] = cardinal(axis);
                }

                Vec3 world = station.toWorld(out[0], out[1], out[2]);

                poseStack.pushPose();
                poseStack.translate((float) (world.x - state.blockPos.getX()),
                        (float) (world.y - state.blockPos.getY()),
                        (float) (world.z - state.blockPos.getZ()));

                poseStack.rotate(q);
                poseStack.translate(-craft.size()[0] / 2.0F, -craft.size()[1] / 2.0F, -craft.size()[2] / 2.0F);

                // Full-bright light.
                mesh.submit(poseStack, nodes, 15728880, shade);
                poseStack.popPose();
            }
        }
    }

    /** The facet shading for a face now pointing this way. */
    private static float cardinal(Vector3f n) {
        // Weights the absolute components by face brightness: 0.52 for x, 0.74 for z, 1.0 for up
        // and 0.3 for down. Straight up gives 1.0, +X gives 0.52, and halfway between them gives
        // about 0.76. A near-zero vector gives 1.0.
        float x = Math.abs(n.x()), y = Math.abs(n.y()), z = Math.abs(n.z());
        float sum = x + y + z;

        if (sum < 1.0e-4F) {
            return 1.0F;
        }

        return (x * 0.52F + z * 0.74F + y * (n.y() > 0 ? 1.0F : 0.8F * 0.375F)) / sum;
    }

    /**
     * Lays the piece's packed cells into a grid of block states and bakes it, coarse or at full
     * detail. Cells outside the piece's size or palette are skipped.
     */
    private static VoxelMesh build(String key, StationLayout.Rotor rotor, boolean coarse) {
        int sx = rotor.size()[0], sy = rotor.size()[1], sz = rotor.size()[2];

        BlockState air = Blocks.AIR.defaultBlockState();

        BlockState[] palette = new BlockState[rotor.palette().size()];

        for (int i = 0; i < palette.length; i++) {
            palette[i] = state(rotor.palette().get(i));
        }

        // Index (y * sz + z) * sx + x, with x varying fastest.
        BlockState[] grid = new BlockState[sx * sy * sz];
        java.util.Arrays.fill(grid, air);

        for (int cell : rotor.cells()) {
            // Bits 0 to 7 hold x, 8 to 15 hold y, 16 to 23 hold z, and the top byte the palette
            // index. The unsigned shift keeps the index in 0..255. For example, 0x02030405 gives x
            // 5, y 4, z 3 and palette 2.
            int x = cell & 255;
            int y = cell >> 8 & 255;
            int z = cell >> 16 & 255;
            int i = cell >>> 24;

            // The masks keep coordinates non-negative, so only the upper bounds need checking. A
            // later cell at the same spot overwrites an earlier one.
            if (x < sx && y < sy && z < sz && i < palette.length) {
                grid[(y * sz + z) * sx + x] = palette[i];
            }
        }

        VoxelMesh.Cells cells = (x, y, z) -> grid[(y * sz + z) * sx + x];

        return coarse ? VoxelMesh.coarse(key, sx, sy, sz, cells) : VoxelMesh.of(key, sx, sy, sz, cells);
    }

    /**
     * Parses "namespace:path" with an optional "[name=value,...]" suffix. An unknown or
     * unparseable id gives air, and a '[' without a closing ']' gives the default state.
     */
    private static BlockState state(String spec) {
        int bracket = spec.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? spec : spec.substring(0, bracket));

        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            return Blocks.AIR.defaultBlockState();
        }

        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();

        if (bracket < 0 || !spec.endsWith("]")) {
            return state;
        }

        // facing=up,axis=y -> the block's own properties, by name. A name that does not exist on
        // this block, or a value the property does not take, leaves the default in place.
        for (String pair : spec.substring(bracket + 1, spec.length() - 1).split(",")) {
            int eq = pair.indexOf('=');

            // A pair without '=' is ignored.
            if (eq < 0) {
                continue;
            }

            Property<?> property = block.getStateDefinition().getProperty(pair.substring(0, eq));

            if (property != null) {
                state = with(state, property, pair.substring(eq + 1));
            }
        }

        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // Binds the wildcard type, so setValue type-checks. A value the property can't parse keeps
        // the state as it was.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    // The station reaches far beyond the core block, so it is drawn regardless of the core's own bounds.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    // The stations reach far, so this must cover them, not the 64 blocks a small block gets.
    @Override
    public int getViewDistance() {
        return 512;
    }
}
