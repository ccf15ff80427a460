/*
 * Builds one vertex buffer of sky decorations for the stations of the current space once per
 * frame, and replays it in one or two blend modes. prepare runs build, which discards the previous
 * buffer and sorts the stations far to near. For each station it appends either a distant glint or
 * a voxel hull with aura, rotor dots, ship traffic, beams, lights and a beacon, then adds order
 * marks and race markers at the end. Runs of quads that share a blend mode are recorded as parts.
 * draw replays the parts in the normal pass, and drawOver replays them over a shader pack's
 * finished frame instead. Static fields hold the eye, the station's origin and rotation, the cell
 * orders and a chunk memo, shared between build, frame, hull and the helpers; hud, fog and targets
 * work apart from the mesh.
 */
package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.network.StationOrderMarksPayload;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.StationTraffic;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Stations drawn as low poly models in the sky, from far out down to close range.
 *
 * Each station has a small hull grid of coloured cells, projected onto the unit sphere around the eye.
 */
public final class StationSky {
    /**
     * PIPELINE and GLOW use the same shaders, vertex layout and quad topology and differ only in
     * blend. The two BEHIND variants add a depth test without depth writes. submit picks between
     * the first pair for each part, and submitOver picks between the second pair. Culling is off,
     * so a quad shows whichever way its corners wind.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/station_sky"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** Additive blend, for glows and lights. */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/station_sky_glow"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /**
     * Depth tested without depth writes and without face culling, for drawing over a shader pack frame.
     */
    private static final RenderPipeline BEHIND = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/station_sky_behind"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** Same as {@link #GLOW} but depth tested. */
    private static final RenderPipeline GLOW_BEHIND = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/station_sky_glow_behind"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** Fraction of the far plane the mesh is scaled out to in the shader pack pass. */
    private static final float BEHIND_REACH = 0.9f;

    /** Beyond this a station is only a glint; past {@link #GLINT_REACH} it is not drawn. */
    private static final double GLINT_FROM = 9400.0;
    /**
     * Both reaches are compared with the straight-line distance from the eye to the station
     * centre. build's early exit uses 8.1e9, which is this value squared, so the two checks agree
     * only while that literal matches.
     */
    private static final double GLINT_REACH = 9.0e4;

    private StationSky() {}

    /**
     * A run of consecutive quads in the mesh: from is the index of the first quad and quads is the
     * count. glow selects the additive pipeline. submit multiplies from by four to get the part's
     * base vertex.
     */
    private record Part(boolean glow, int from, int quads) {}

    /** One station's voxels, collapsed a step further each level. */
    private static final class Grid {
        /**
         * Edge length of one cell in blocks; each coarser level doubles it.
         */
        final int cell;
        /**
         * Cell counts per axis. Coarser levels round up, so an odd edge keeps its last,
         * half-covered cell.
         */
        final int nx, ny, nz;
        /**
         * Colour index for each cell, -1 when empty. Laid out with x varying fastest, then z, then
         * y, as both at and the writers index it.
         */
        final short[] cells;

        /**
         * Every cell starts empty, so only cells written afterwards count as hull.
         */
        Grid(final int cell, final int nx, final int ny, final int nz) {
            this.cell = cell;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.cells = new short[nx * ny * nz];
            Arrays.fill(this.cells, (short) -1);
        }

        /**
         * Out-of-range reads return -1, so neighbour tests at the grid boundary see empty space
         * and emit the outer faces.
         */
        int at(final int x, final int y, final int z) {
            return x < 0 || y < 0 || z < 0 || x >= this.nx || y >= this.ny || z >= this.nz
                ? -1 : this.cells[(y * this.nz + z) * this.nx + x];
        }

        /** A sort of LOD for the voxels, each cell keeps the majority colour of its eight children. */
        Grid coarser() {
            // Halves each dimension, rounding up: a 5 by 3 by 4 grid of 2-block cells becomes 3 by
            // 2 by 2 cells of 4 blocks.
            final Grid next = new Grid(this.cell * 2, (this.nx + 1) / 2, (this.ny + 1) / 2, (this.nz + 1) / 2);
            final int[] votes = new int[8];
            for (int y = 0; y < next.ny; y++) {
                for (int z = 0; z < next.nz; z++) {
                    for (int x = 0; x < next.nx; x++) {
                        int count = 0;
                        // Child i takes its x, y and z offsets from bits 0, 1 and 2, so i covers
                        // all eight corners of the 2 by 2 by 2 block. Children past the edge read
                        // -1 and are not counted.
                        for (int i = 0; i < 8; i++) {
                            final int value = this.at(x * 2 + (i & 1), y * 2 + (i >> 1 & 1), z * 2 + (i >> 2 & 1));
                            if (value >= 0) {
                                votes[count++] = value;
                            }
                        }
                        // A coarse cell needs at least two filled children, so single-cell details
                        // disappear at coarser levels.
                        if (count < 2) {
                            continue;
                        }
                        // Picks the most frequent value by counting each vote against all the
                        // others. Only a strictly larger count replaces best, so on a tie the
                        // earliest child in bit order wins. Example: votes 3, 5, 5, 3 give value 3
                        // a count of 2 first; value 5 also counts 2, does not replace it, and 3 is
                        // kept.
                        int best = votes[0];
                        int bestCount = 0;
                        for (int i = 0; i < count; i++) {
                            int same = 0;
                            for (int j = 0; j < count; j++) {
                                same += votes[j] == votes[i] ? 1 : 0;
                            }
                            if (same > bestCount) {
                                bestCount = same;
                                best = votes[i];
                            }
                        }
                        next.cells[(y * next.nz + z) * next.nx + x] = (short) best;
                    }
                }
            }
            return next;
        }
    }

    /**
     * Hull levels per station id, built on first use by grids and kept until forget removes the
     * entry. A station whose layout changes under the same id keeps its old levels until then.
     */
    private static final Map<String, Grid[]> GRIDS = new HashMap<>();

    /**
     * Parts of the current mesh in emission order, which is also the draw order. closeMesh clears
     * them together with mesh, and begin/end refill them during build.
     */
    private static final List<Part> PARTS = new ArrayList<>();
    /**
     * GPU copy of the last built vertices. It is null when a build emitted nothing or failed.
     */
    private static @Nullable GpuBuffer mesh;
    /**
     * Vertex byte storage reused across builds. Created on the first build and released only by
     * close.
     */
    private static @Nullable ByteBufferBuilder bytes;
    /**
     * Start quad and blend flag of the part opened by begin, read back by end. There is one slot,
     * so parts cannot nest.
     */
    private static int partFrom;
    private static boolean partGlow;

    /** The eye position the vertices are relative to. */
    private static double eyeX, eyeY, eyeZ;
    /** The current station's origin and rotation in the world, set by {@link #frame}. */
    private static double originX, originY, originZ;
    /**
     * Horizontal rotation as a 2 by 2 matrix. World x is origin plus xx times local x plus xz
     * times local z, and world z is origin plus zx times local x plus zz times local z. Local y
     * maps straight to world y.
     */
    private static double xx, xz, zx, zz;

    /** Cell visit orders along each axis, far to near. */
    private static final int[] ORDER_X = new int[256];
    private static final int[] ORDER_Y = new int[256];
    private static final int[] ORDER_Z = new int[256];

    /** Debug toggle, station skies on and off. */
    public static boolean enabled = true;

    /**
     * Quad count of the last build, reset to zero at the start of each build.
     */
    public static int lastQuads;
    /** Debug profiler counters. */
    public static long cpuNanos;
    /**
     * Counts builds only. draw and drawOver add their time to cpuNanos without counting a frame,
     * so cpuNanos divided by cpuFrames is build plus draw time per build.
     */
    public static int cpuFrames;

    /** Debug, ships patrolling the lanes. */
    public static boolean traffic = true;

    /**
     * Drops a station's cached hull levels, so its next hull call rebuilds them from the current
     * layout.
     */
    public static void forget(final String id) {
        GRIDS.remove(id);
    }

    /** Creative players know every station, others once they have visited it. */
    public static boolean knows(final Station station) {
        // The && binds tighter than the ||, so with no player only the visit key decides.
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.isCreative()
            || ClientProgress.get().has(Stations.visitKey(station));
    }

    /** Stations we know about in this space, as map bodies. */
    public static List<SpaceMap.Body> targets(final ClientLevel level) {
        // Returns before the player lookup when the dimension has no stations.
        final var stations = Stations.in(level.dimension());
        if (stations.isEmpty()) {
            return List.of();
        }
        final List<SpaceMap.Body> marks = new ArrayList<>();
        final Minecraft minecraft = Minecraft.getInstance();
        // Without a player, the origin is used as the eye for the elsewhere test.
        final Vec3 eye = minecraft.player == null ? Vec3.ZERO : minecraft.player.position();
        for (final var station : stations) {
            if (knows(station) && !elsewhere(level, station, eye)) {
                marks.add(Stations.mark(station));
            }
        }
        return marks;
    }

    /**
     * A station can be elsewhere only in levels where StarPlaces.is holds. There it is elsewhere
     * when StarPlaces.at returns a different result for its centre's x and z than for the eye's;
     * height plays no part.
     */
    private static boolean elsewhere(final ClientLevel level, final Station station, final Vec3 eye) {
        return StarPlaces.is(level)
            && StarPlaces.at(station.center().x, station.center().z) != StarPlaces.at(eye.x, eye.z);
    }

    /**
     * Screen space markers and labels for the stations you know.
     */
    static void hud(
        final GuiGraphicsExtractor graphics,
        final SkyView view,
        final Vec3 eye,
        final ClientLevel level,
        final List<int[]> taken
    ) {
        // Reused output for view.project, which writes the screen x and y into it.
        final var ref = new float[2];
        final SpaceMap.Body aimed = ShipTargets.aimed();
        for (final var station : Stations.in(level.dimension())) {
            if (!knows(station) || elsewhere(level, station, eye)) {
                continue;
            }
            final Vec3 offset = station.center().subtract(eye);
            final double dist = offset.length();
            // No marker inside six radii: a station of radius 50 loses its marker within 300
            // blocks.
            if (dist < station.radius() * 6.0 || hidden(station, eye)) {
                continue;
            }
            // The offset is normalised before projecting. The station is skipped when project
            // returns false or onScreen rejects the point with a -12 margin.
            if (
                !view.project(new Vector3f((float) (offset.x / dist), (float) (offset.y / dist), (float) (offset.z / dist)), ref)
                    || !view.onScreen(ref[0], ref[1], -12.0f)
            ) {
                continue;
            }
            final float x = ref[0];
            final float y = ref[1];

            final int color = Ui.alpha(0xFF000000 | station.accent(), 0.95f);
            // A station counts as aimed when its map mark's id equals the id of the body
            // ShipTargets reports as aimed.
            final boolean isAimed = aimed != null && aimed.id().equals(Stations.mark(station).id());
            if (!SkyLabels.show(SkyLabels.Kind.STATION, station.center(), x, y, isAimed)) {
                continue;
            }
            // The ring and side ticks are drawn once SkyLabels.show allows them, even when the
            // label below is skipped later.
            Ui.ring(graphics, x, y, 4.0f, 5.5f, color, 1);
            Ui.line(graphics, x - 9.0f, y, x - 6.0f, y, 1.5f, color);
            Ui.line(graphics, x + 6.0f, y, x + 9.0f, y, 1.5f, color);

            final Component name = station.name();
            // Range is measured to the hull edge rather than the centre and clamped at zero: a
            // centre 1200 blocks away with radius 200 reads 1000.
            final Component range = ShipHud.distance(Math.max(0.0, dist - station.radius()));
            final int top = Math.round(y) + 9;
            // Half the label width is half the wider line plus 4 pixels. With a name 60 wide and a
            // range 40 wide, half is 34, so the box spans x-34 to x+34 and y+9 to y+33.
            final int half = Math.max(Ui.width(name, 1), Ui.width(range, 1)) / 2 + 4;
            final int[] box = { Math.round(x) - half, top, Math.round(x) + half, top + 24 };
            boolean reserved = true;
            // Open-interval overlap test against each box already in taken, a list the caller also
            // fills with other labels. Boxes that only touch at an edge do not block each other.
            for (final int[] other : taken) {
                if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
                    reserved = false;
                    break;
                }
            }
            // SkyLabels.label is called before the overlap result is used, so it sees this station
            // every frame whether or not the box was free.
            final boolean labelled = SkyLabels.label("station:" + station.id(), x, y, 450, isAimed);
            if (!reserved || !labelled) {
                continue;
            }
            // Only a label that is actually drawn claims its box, so later labels steer clear of
            // it.
            taken.add(box);
            Ui.textCentered(graphics, name, Math.round(x), top, color, 1);
            Ui.textCentered(graphics, range, Math.round(x), top + 12, Ui.TEXT_DIM, 1);
            SkyLabels.badge(graphics, "station:" + station.id(),
                Math.round(x) + Ui.width(name, 1) / 2 + 3, top);
        }
    }

    /**
     * Pushes the fog out near a station so its far hull is not fogged away.
     *
     * Fog bounds only go out, never tightened.
     */
    public static void fog(final @Nullable ClientLevel level, final Camera camera, final FogData data) {
        // Leaves the fog unchanged when the sky is off, the level or fog data is missing, or the
        // dimension has no stations.
        if (level == null || data == null || !enabled || Stations.in(level.dimension()).isEmpty()) {
            return;
        }
        final Vec3 eye = camera.position();
        // Acts only when Stations.near finds a station within 900 blocks of the camera.
        if (Stations.near(level.dimension(), eye.x, eye.y, eye.z, 900.0) == null) {
            return;
        }

        // Math.max keeps a larger existing value, so bounds already past 4096 and 8192 are left
        // alone.
        data.renderDistanceStart = Math.max(data.renderDistanceStart, 4096.0f);
        data.renderDistanceEnd = Math.max(data.renderDistanceEnd, 8192.0f);
    }

    /**
     * Builds the sky mesh drawn by {@link #draw}.
     */
    public static void prepare(final @Nullable ClientLevel level) {
        // The finally block records the time and the frame even when build throws.
        final long t0 = System.nanoTime();
        try {
            build(level);
        } finally {
            cpuNanos += System.nanoTime() - t0;
            cpuFrames++;
        }
    }

    private static void build(final @Nullable ClientLevel level) {
        // Releases the previous buffer and parts first, so every early return below leaves nothing
        // to draw.
        closeMesh();
        lastQuads = 0;
        // Stations come from the space key that SpaceEye gives for this level, not from
        // level.dimension(); a null key turns the whole sky off.
        final ResourceKey<Level> space = SpaceEye.space(level);
        if (
            !enabled
                || level == null
                || space == null
        ) {
            return;
        }
        var stations = Stations.in(space);
        if (stations.isEmpty()) {
            return;
        }

        // Nothing to build unless some station is within glint reach.
        final Vec3 eye = SpaceEye.position();
        // 8.1e9 is GLINT_REACH squared, so this matches the per-station cut below without square
        // roots. The atlas lookup and buffer setup are skipped when nothing is in reach.
        boolean anyNear = false;
        for (int i = 0; i < stations.size(); i++) {
            anyNear |= stations.get(i).center().distanceToSqr(eye) < 8.1e9;
        }
        if (!anyNear) {
            return;
        }

        try {
            final TextureAtlasSprite canvas = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.CELESTIALS)
                .getSprite(ModCommon.id("canvas"));
            // Allocated once at 256 KiB and reused; a new BufferBuilder writes into it on each
            // build.
            if (bytes == null) {
                bytes = new ByteBufferBuilder(256 * 1024);
            }
            final BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // SkyMesh receives the centre UV of the canvas sprite from the celestial atlas, which
            // submit binds as Sampler0.
            final SkyMesh sky = new SkyMesh(builder, (canvas.getU0() + canvas.getU1()) / 2.0f, (canvas.getV0() + canvas.getV1()) / 2.0f);
            PARTS.clear();

            // The partial tick keeps animation smooth between game ticks; every time value below
            // is in ticks.
            final float delta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Animation time, frozen at zero when sky motion is off.
            final double spinTime = Quality.skyMotion() ? level.getGameTime() + delta : 0.0;
            // The eye fields must be set before any helper runs, since corner, point, lights and
            // rotors subtract them from world positions.
            eyeX = eye.x;
            eyeY = eye.y;
            eyeZ = eye.z;
            final Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            // Camera axes in space coordinates, for the screen aligned crosses.
            final Vector3f upLocal = SpaceEye.toSpace(new Vector3f(camera.upVector()));
            final Vector3f leftLocal = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
            final Vec3 up = new Vec3(upLocal.x(), upLocal.y(), upLocal.z());
            final Vec3 left = new Vec3(leftLocal.x(), leftLocal.y(), leftLocal.z());
            // inSpace decides both the world-drawn hull test and whether hull receives the level
            // for its per-cell skip.
            final boolean inSpace = SpaceMap.isSpace(level);
            // Render distance in blocks: 12 chunks give 192.
            final double renderDistance = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;

            // Farthest first, so nearer stations draw over farther ones.
            final List<Station> order = new ArrayList<>(stations);
            // Compares squared distances, largest first. A station emitted later lies over earlier
            // ones because parts draw in buffer order.
            order.sort((a, b) -> Double.compare(b.center().distanceToSqr(eye), a.center().distanceToSqr(eye)));

            for (final var station : order) {
                // This straight-line distance to the centre drives every range test for the
                // station.
                final double dist = station.center().distanceTo(eye);
                if (dist > GLINT_REACH || hidden(station, eye)) {
                    continue;
                }
                final var layout = station.layout();
                // A station without a layout shows as a glint at any distance up to GLINT_REACH. A
                // station with a layout shows as a glint only beyond GLINT_FROM.
                if (layout == null || dist > GLINT_FROM) {
                    glint(sky, station, eye, dist, up, left, spinTime);
                    beacon(sky, station, eye, dist, up, left, spinTime);
                    continue;
                }

                // Must run before every helper below, since they all read the origin and rotation
                // fields it sets for this station.
                frame(station);
                // When the station's real chunks are loaded and in view, the world draws the hull itself.
                final boolean gameVoxels = inSpace && level.getChunkSource()
                    .hasChunk((int) Math.floor(station.center().x) >> 4, (int) Math.floor(station.center().z) >> 4);
                // The world draws the hull when the centre chunk is loaded and either the whole
                // station plus 24 blocks lies inside render distance, or the eye is within 600
                // blocks and every footprint chunk is loaded. Example: with a 192-block render
                // distance and radius 40, the first case holds below 128 blocks.
                final boolean blended = gameVoxels
                    && (dist + station.radius() + 24.0 < renderDistance || dist < 600.0 && arrived(level, station));
                // When blended, only the aura, rotors and hull are skipped. Traffic, beams, lights
                // and the beacon still draw.
                if (!blended) {
                    aura(sky, station, eye, dist);
                    // Rotor dots farther than the station centre go under the hull, nearer ones over it.
                    if (!gameVoxels) {
                        rotors(sky, station, layout, eye, spinTime, dist, true);
                    }
                    // The level is passed only in space, which enables the per-cell skip for
                    // columns the world already renders.
                    hull(sky, station, layout, eye, dist, inSpace ? level : null, renderDistance);
                    if (!gameVoxels) {
                        rotors(sky, station, layout, eye, spinTime, dist, false);
                    }
                }
                traffic(sky, station, layout, eye, spinTime, dist, up, left);
                beams(sky, station, layout, eye, spinTime, dist);
                lights(sky, station, layout, eye, spinTime, dist, up, left);
                beacon(sky, station, eye, dist, up, left, spinTime);
            }
            // Order marks and race markers come after every station, so they lie over all hulls.
            orderMarks(sky, space, eye, up, left, spinTime);
            // RaceSky writes inside a glow part opened here, so everything it emits is drawn
            // additively.
            begin(sky, true);
            RaceSky.draw(sky, space, eye, up, left, spinTime);
            end(sky);
            lastQuads = sky.quads;
            // MeshData is closed once the buffer is created. A build with no quads creates no
            // buffer, and draw then returns on the null mesh.
            try (MeshData meshData = builder.build()) {
                if (meshData != null && sky.quads > 0) {
                    mesh = RenderSystem.getDevice().createBuffer(() -> "Station sky", 32, meshData.vertexBuffer());
                }
            }
        } catch (final RuntimeException exception) {
            // Any runtime failure is logged and the partial mesh and parts are released, so this
            // frame draws nothing rather than stale parts.
            ModCommon.LOGGER.warn("Station sky could not be built", exception);
            closeMesh();
        }
    }

    /** Draws the mesh built by {@link #prepare}. */
    public static void draw(final RenderPass pass, final @Nullable ClientLevel level, final RenderSystem.AutoStorageIndexBuffer shapeIndexBuffer) {
        if (mesh == null || PARTS.isEmpty() || level == null) {
            return;
        }
        // With a shader pack active, drawOver draws the mesh later instead.
        if (RenderCompat.shaderPack()) {
            return; // drawn later, over the rendered frame
        }

        final long t0 = System.nanoTime();
        try {
            submit(pass, shapeIndexBuffer);
        } finally {
            cpuNanos += System.nanoTime() - t0;
        }
    }

    private static void submit(final RenderPass pass, final RenderSystem.AutoStorageIndexBuffer shapeIndexBuffer) {
        final TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        // One transform serves every part: the model-view matrix reoriented by SpaceEye, with a
        // white colour modulator.
        final GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
            SpaceEye.orient(RenderSystem.getModelViewMatrixCopy()),
            new Vector4f(1.0f, 1.0f, 1.0f, 1.0f));

        pass.pushDebugGroup(() -> "Station sky");
        pass.setVertexBuffer(0, mesh.slice());
        // Holds the blend flag of the bound pipeline, null before the first part. The pipeline and
        // its uniforms are rebound only where that flag changes between parts.
        Boolean bound = null;
        for (final var part : PARTS) {
            if (part.quads() <= 0) {
                continue;
            }
            if (bound == null || bound != part.glow()) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(part.glow() ? GLOW : PIPELINE));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                bound = part.glow();
            }
            // Each quad is two triangles, six indices. The shared quad index buffer is sized to
            // the part's count, and a base vertex of from times four selects the part's vertices.
            // Example: a part from 120 with 30 quads draws 180 indices starting at vertex 480.
            pass.setIndexBuffer(
                shapeIndexBuffer.getBuffer(part.quads() * 6),
                shapeIndexBuffer.type());
            pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
        }
        pass.popDebugGroup();
    }

    /** With a shader pack, draws the mesh over the finished frame, behind the world's depth. */
    public static void drawOver(
        final @Nullable GpuTextureView color, final @Nullable GpuTextureView depth, final Matrix4f model, final float farPlane
    ) {
        // Runs only while a shader pack is active and both targets exist. Otherwise draw has
        // already handled the mesh, or there is nothing to draw.
        if (mesh == null || PARTS.isEmpty() || color == null || depth == null || !RenderCompat.shaderPack()) {
            return;
        }

        final long t0 = System.nanoTime();
        try {
            submitOver(color, depth, model, farPlane);
        } finally {
            cpuNanos += System.nanoTime() - t0;
        }
    }

    private static void submitOver(
        final GpuTextureView color, final GpuTextureView depth, final Matrix4f model, final float farPlane
    ) {
        // A separate pass on the finished colour and depth targets with no clears.
        // try-with-resources closes it.
        try (
            RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(
                    () -> "Station sky behind the world",
                    color, Optional.empty(),
                    depth, OptionalDouble.empty()
                )
        ) {
            final TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            // Scaled out towards the far plane so the world's depth hides what lies behind it.
            final Matrix4f planted = SpaceEye.orient(new Matrix4f(model))
                .scale(Math.max(1.0f, farPlane * BEHIND_REACH / 100.0f));
            final GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                planted,
                new Vector4f(1.0f, 1.0f, 1.0f, 1.0f));

            // The quad index buffer is fetched here because, unlike draw, no caller supplies one.
            final var shapeIndexBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.pushDebugGroup(() -> "Station sky behind the world");
            pass.setVertexBuffer(0, mesh.slice());
            Boolean bound = null;
            // Same part replay as submit, but with the depth-tested pipelines.
            for (final var part : PARTS) {
                if (part.quads() <= 0) {
                    continue;
                }
                if (bound == null || bound != part.glow()) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(part.glow() ? GLOW_BEHIND : BEHIND));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", transform);
                    pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                    bound = part.glow();
                }
                pass.setIndexBuffer(shapeIndexBuffer.getBuffer(part.quads() * 6), shapeIndexBuffer.type());
                pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
            }
            pass.popDebugGroup();
        } catch (final RuntimeException exception) {
            // On failure only this overlay is skipped; the mesh and parts are kept for the next
            // call.
            ModCommon.LOGGER.warn("Station sky could not be drawn over the shader pack frame", exception);
        }
    }

    /**
     * Releases the mesh and the reusable byte buffer; the next build recreates the byte buffer.
     */
    public static void close() {
        closeMesh();
        if (bytes != null) {
            bytes.close();
            bytes = null;
        }
    }

    private static void closeMesh() {
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        // Parts are cleared together with the mesh, so draw never replays parts against a released
        // buffer.
        PARTS.clear();
    }

    private static void begin(final SkyMesh sky, final boolean glow) {
        // Opens a part at the current quad count. Callers pair each begin with end before the next
        // begin.
        partFrom = sky.quads;
        partGlow = glow;
    }

    private static void end(final SkyMesh sky) {
        // Empty parts are dropped, so a helper that emits nothing adds no draw call.
        if (sky.quads > partFrom) {
            PARTS.add(new Part(partGlow, partFrom, sky.quads - partFrom));
        }
    }

    private static boolean hidden(final Station station, final Vec3 eye) {
        final var home = SpaceMap.byId(station.home());
        // An unknown home body never hides the station.
        if (home == null) {
            return false;
        }
        // While a moon sky is active, stations at its parent are hidden.
        if (MoonSky.active() && MoonSky.parent(home)) {
            return true;
        }
        // The home body between the eye and the station hides it.
        final Vec3 toStation = station.center().subtract(eye);
        final double distance = toStation.length();
        final Vec3 toBody = home.center().subtract(eye);
        // along is the body centre's projection onto the line to the station; the body can block
        // only when this falls strictly between eye and station. Example: station 1000 blocks away
        // along x, body at (500, 100, 0) with radius 150. along is 500, and the squared miss
        // distance is 260000 - 250000 = 10000, below 22500, so the station is hidden.
        final double along = toBody.dot(toStation) / distance;
        if (along <= 0.0 || along >= distance) {
            return false;
        }
        return toBody.lengthSqr() - along * along < home.radius() * home.radius();
    }

    /**
     * Sets the shared origin and rotation for one station. The +1 origin offsets keep local cell 0
     * on the same block after a flip: with xx = -1, local x from 0 to 1 maps to world c.x to c.x +
     * 1. Example for CLOCKWISE_90: local (3, 0) lands at world x c.x + 1, z c.z + 3.
     */
    private static void frame(final Station station) {
        final Vec3 c = station.center();
        final Rotation rotation = station.rotation();
        originY = c.y;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                originX = c.x + 1;
                originZ = c.z;
                xx = 0;
                xz = -1;
                zx = 1;
                zz = 0;
            }
            case CLOCKWISE_180 -> {
                originX = c.x + 1;
                originZ = c.z + 1;
                xx = -1;
                xz = 0;
                zx = 0;
                zz = -1;
            }
            case COUNTERCLOCKWISE_90 -> {
                originX = c.x;
                originZ = c.z + 1;
                xx = 0;
                xz = 1;
                zx = -1;
                zz = 0;
            }
            // NONE and any other value use the identity.
            default -> {
                originX = c.x;
                originZ = c.z;
                xx = 1;
                xz = 0;
                zx = 0;
                zz = 1;
            }
        }
    }

    /** A hull corner at local (lx, ly, lz), pushed out to the unit sphere around the eye. */
    private static void corner(final SkyMesh sky, final double lx, final double ly, final double lz, final int color) {
        final double x = originX + xx * lx + xz * lz - eyeX;
        final double y = originY + ly - eyeY;
        final double z = originZ + zx * lx + zz * lz - eyeZ;
        double len = Math.sqrt(x * x + y * y + z * z);
        // A corner exactly at the eye would divide by zero; the clamp keeps the vertex finite.
        if (len < 1.0e-6) {
            len = 1.0e-6;
        }
        sky.vertex(x / len, y / len, z / len, color);
    }

    /**
     * Same mapping as corner but without the eye offset or projection, giving world positions for
     * beams and traffic.
     */
    private static Vec3 world(final double lx, final double ly, final double lz) {
        return new Vec3(originX + xx * lx + xz * lz, originY + ly, originZ + zx * lx + zz * lz);
    }

    private static Grid[] grids(final Station station, final StationLayout layout) {
        // Built once per station id and cached in GRIDS; a changed layout needs forget first.
        return GRIDS.computeIfAbsent(station.id(), id -> {
            final var hull = layout.hull();
            final int cell = hull.cell();
            // Dimensions round the layout size up to whole cells: a size of 37 with cell 4 gives
            // 10 cells.
            final Grid finest = new Grid(cell,
                (layout.size()[0] + cell - 1) / cell,
                (layout.size()[1] + cell - 1) / cell,
                (layout.size()[2] + cell - 1) / cell);
            for (final int packed : hull.cells()) {
                // Each packed int holds x, y and z in its low three bytes and the colour index in
                // the top byte, read unsigned so it spans 0 to 255. Cells beyond the grid
                // dimensions are dropped.
                final int x = packed & 0xFF;
                final int y = packed >> 8 & 0xFF;
                final int z = packed >> 16 & 0xFF;
                if (x < finest.nx && y < finest.ny && z < finest.nz) {
                    finest.cells[(y * finest.nz + z) * finest.nx + x] = (short) (packed >>> 24);
                }
            }
            final List<Grid> levels = new ArrayList<>(List.of(finest));
            // Coarsens until a level's cell reaches 16 blocks: cell 2 yields levels of 2, 4, 8 and
            // 16, and a hull already at 16 or more keeps only its finest grid. This relies on a
            // positive cell size.
            while (levels.getLast().cell < 16) {
                levels.add(levels.getLast().coarser());
            }
            return levels.toArray(Grid[]::new);
        });
    }

    /** Cell indices 0..n-1 ordered far to near from the eye's cell coordinate. */
    private static void order(final int[] into, final int n, final double eye) {
        // Takes from whichever end lies farther from the eye, with ties going to the low end.
        // Example: n = 4 and eye 1.2 put cell centres 0.7, 0.3, 1.3 and 2.3 away, giving 3, 2, 0,
        // 1. into needs n slots, and the ORDER arrays hold 256.
        int lo = 0;
        int hi = n - 1;
        int i = 0;
        while (lo <= hi) {
            if (Math.abs(lo + 0.5 - eye) >= Math.abs(hi + 0.5 - eye)) {
                into[i++] = lo++;
            } else {
                into[i++] = hi--;
            }
        }
    }

    private static int shaded(final int rgb, final float factor) {
        // Scales each channel by factor, caps it at 255 and forces full alpha. Example: 0x808080
        // at 0.52 gives 67 per channel.
        return 0xFF000000
            | Math.min(255, Math.round((rgb >> 16 & 0xFF) * factor)) << 16
            | Math.min(255, Math.round((rgb >> 8 & 0xFF) * factor)) << 8
            | Math.min(255, Math.round((rgb & 0xFF) * factor));
    }

    /** Whether every chunk under the station's footprint is loaded. */
    private static boolean arrived(final ClientLevel level, final Station station) {
        // The range runs from the floored centre minus the rounded-up radius to the centre plus
        // it, shifted right by four, which also floors negative coordinates. Example: x 100.5 with
        // radius 40 covers chunks 3 to 8.
        final int reach = (int) Math.ceil(station.radius());
        final int lo = (int) Math.floor(station.center().x) - reach >> 4;
        final int hi = (int) Math.floor(station.center().x) + reach >> 4;
        final int lo2 = (int) Math.floor(station.center().z) - reach >> 4;
        final int hi2 = (int) Math.floor(station.center().z) + reach >> 4;
        for (int cx = lo; cx <= hi; cx++) {
            for (int cz = lo2; cz <= hi2; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Per frame chunk loading memo of the hull being built, byte 0 unknown, 1 loaded, 2 not. */
    private static final byte[] LOADED = new byte[32 * 32];
    /**
     * Chunk coordinates of the memo window's first entry, the station's chunk minus 16 on each
     * axis, set by hull.
     */
    private static int loadedX;
    private static int loadedZ;
    /**
     * Through seen, ordinary beams are full within 250 and gone past 650, while arcs and ladders
     * are full within 900 and gone past 2000.
     */
    private static final double BEAM_NEAR = 250.0;
    private static final double BEAM_FAR = 650.0;
    private static final double ARC_NEAR = 900.0;
    private static final double ARC_FAR = 2000.0;
    /**
     * Longest lens beam for a station that is not own; own stations reach 2600.
     */
    private static final double LENS_REACH = 420.0;
    /**
     * The beacon fades in over 150 blocks from 250, and fades out over the last 4000 before 12000.
     */
    private static final double BEACON_FROM = 250.0;
    private static final double BEACON_REACH = 12000.0;

    /**
     * Whether the chunk under the station local column (lx, lz) is loaded, memoised in a
     * 32 by 32 chunk window around the station.
     */
    private static boolean loaded(final @Nullable ClientLevel level, final double lx, final double lz) {
        if (level == null) {
            return false;
        }
        // Maps the local column to world chunk coordinates through the frame fields, so frame must
        // have run for this station. LOADED holds valid data only after hull has reset it for that
        // station.
        final int x = (int) Math.floor(originX + xx * lx + xz * lz) >> 4;
        final int z = (int) Math.floor(originZ + zx * lx + zz * lz) >> 4;
        final int dx = x - loadedX;
        final int dz = z - loadedZ;
        // Chunks outside the 32 by 32 window are queried on every call.
        if (dx < 0 || dz < 0 || dx >= 32 || dz >= 32) {
            return level.getChunkSource().hasChunk(x, z);
        }
        byte known = LOADED[dz * 32 + dx];
        if (known == 0) {
            known = (byte) (level.getChunkSource().hasChunk(x, z) ? 1 : 2);
            LOADED[dz * 32 + dx] = known;
        }
        return known == 1;
    }

    private static void hull(
        final SkyMesh sky, final Station station, final StationLayout layout, final Vec3 eye, final double dist, final @Nullable ClientLevel level, final double renderDistance
    ) {
        final Grid[] grids = grids(station, layout);
        // Finest grid whose cell size still suits this distance, else the coarsest.
        Grid use = grids[grids.length - 1];
        for (final var g : grids) {
            // The threshold is cell times 600 times the quality distance factor. With a factor of
            // 1 and cells of 2, 4, 8 and 16, the levels switch at 1200, 2400, 4800 and 9600
            // blocks.
            if (dist < g.cell * 600.0 * Quality.distance()) {
                use = g;
                break;
            }
        }
        final var hull = layout.hull();
        final int[] anchor = layout.anchor();
        final int cell = use.cell;
        // The eye in cell units, anchor folded in.
        final var local = station.toLocal(eye);
        final double rx = (local.x + anchor[0]) / cell;
        final double ry = (local.y + anchor[1]) / cell;
        final double rz = (local.z + anchor[2]) / cell;
        // Visiting cells far to near on every axis places nearer faces later in the buffer, so
        // they draw over farther ones.
        order(ORDER_X, use.nx, rx);
        order(ORDER_Y, use.ny, ry);
        order(ORDER_Z, use.nz, rz);

        // Side faces shaded by their world axis, tops lit, bottoms dark.
        final float side = Math.abs(xx) > 0.5 ? 0.52f : 0.74f;
        // Whichever local axis a face belongs to, faces pointing along world x get 0.52 and faces
        // along world z get 0.74, read from the rotation terms.
        final float fore = Math.abs(xz) > 0.5 ? 0.52f : 0.74f;
        final float top = 1.0f;
        final float bottom = 0.30f;
        // Close in, cells the loaded world already draws are skipped.
        final boolean overlap = level != null && dist < 1200.0;
        if (overlap) {
            // The memo is reset on every hull call because each station moves the window.
            Arrays.fill(LOADED, (byte) 0);
            loadedX = (int) Math.floor(station.center().x) >> 4;
            loadedZ = (int) Math.floor(station.center().z) >> 4;
            // Memo window centred on the station's chunk.
            loadedX -= 16;
            loadedZ -= 16;
        }
        final int glowFrom = hull.glow();
        final int[] colors = hull.colors();
        begin(sky, false);
        for (int y = 0; y < use.ny; y++) {
            final int cy = ORDER_Y[y];
            for (int z = 0; z < use.nz; z++) {
                final int cz = ORDER_Z[z];
                for (int x = 0; x < use.nx; x++) {
                    final int cx = ORDER_X[x];
                    final short voxel = use.cells[(cy * use.nz + cz) * use.nx + cx];
                    // Empty cells, and colour indices with no palette entry, are skipped.
                    if (voxel < 0 || voxel >= colors.length) {
                        continue;
                    }
                    final int color = colors[voxel];
                    // Palette entries from the hull's glow index onward are drawn at full colour
                    // and opacity on every face.
                    final boolean glow = voxel >= glowFrom;
                    // Cell corner in station-local blocks, with the anchor taken back out.
                    final double x0 = cx * cell - anchor[0];
                    final double y0 = cy * cell - anchor[1];
                    final double z0 = cz * cell - anchor[2];
                    // Cells over loaded chunks well inside render distance are drawn by the world itself.
                    if (overlap && loaded(level, x0 + cell * 0.5, z0 + cell * 0.5)) {
                        final double ox = originX + xx * (x0 + cell * 0.5) + xz * (z0 + cell * 0.5) - eyeX;
                        final double oz = originZ + zx * (x0 + cell * 0.5) + zz * (z0 + cell * 0.5) - eyeZ;
                        // The cell is skipped only when its centre lies within render distance
                        // less 40 blocks horizontally; 192 gives 152. Height is not tested.
                        if (ox * ox + oz * oz < (renderDistance - 40.0) * (renderDistance - 40.0)) {
                            continue;
                        }
                    }
                    final double x1 = x0 + cell;
                    final double y1 = y0 + cell;
                    final double z1 = z0 + cell;
                    // A face is emitted only when the eye lies beyond its plane and the
                    // neighbouring cell across it is empty. This drops back faces and buried
                    // faces, so each cell adds at most one face per axis. An eye inside the cell's
                    // x slab gets no x face at all.
                    if (rx > cx + 1 && use.at(cx + 1, cy, cz) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, side);
                        corner(sky, x1, y0, z0, c);
                        corner(sky, x1, y1, z0, c);
                        corner(sky, x1, y1, z1, c);
                        corner(sky, x1, y0, z1, c);
                        sky.quads++;
                    } else if (rx < cx && use.at(cx - 1, cy, cz) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, side);
                        corner(sky, x0, y0, z0, c);
                        corner(sky, x0, y1, z0, c);
                        corner(sky, x0, y1, z1, c);
                        corner(sky, x0, y0, z1, c);
                        sky.quads++;
                    }
                    // Up faces take the top factor and down faces the dark bottom factor.
                    if (ry > cy + 1 && use.at(cx, cy + 1, cz) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, top);
                        corner(sky, x0, y1, z0, c);
                        corner(sky, x1, y1, z0, c);
                        corner(sky, x1, y1, z1, c);
                        corner(sky, x0, y1, z1, c);
                        sky.quads++;
                    } else if (ry < cy && use.at(cx, cy - 1, cz) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, bottom);
                        corner(sky, x0, y0, z0, c);
                        corner(sky, x1, y0, z0, c);
                        corner(sky, x1, y0, z1, c);
                        corner(sky, x0, y0, z1, c);
                        sky.quads++;
                    }
                    // Both z faces share the fore factor.
                    if (rz > cz + 1 && use.at(cx, cy, cz + 1) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, fore);
                        corner(sky, x0, y0, z1, c);
                        corner(sky, x1, y0, z1, c);
                        corner(sky, x1, y1, z1, c);
                        corner(sky, x0, y1, z1, c);
                        sky.quads++;
                    } else if (rz < cz && use.at(cx, cy, cz - 1) < 0) {
                        final int c = glow ? 0xFF000000 | color : shaded(color, fore);
                        corner(sky, x0, y0, z0, c);
                        corner(sky, x1, y0, z0, c);
                        corner(sky, x1, y1, z0, c);
                        corner(sky, x0, y1, z0, c);
                        sky.quads++;
                    }
                }
            }
        }
        end(sky);
    }

    /** Turns a rotor local point about the rotor's axis and moves it to the rotor's pivot. */
    private static void spun(
        final StationLayout.Rotor rotor, final double angle, final double ax, final double ay, final double az,
        final double[] ref
    ) {
        // The angle is in radians. Axis 'x' turns y and z, 'z' turns x and y, and any other
        // character turns about y. The pivot is added after turning, so inputs are relative to the
        // rotor's middle.
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        switch (rotor.axis()) {
            case 'x' -> {
                ref[0] = ax;
                ref[1] = ay * cos - az * sin;
                ref[2] = ay * sin + az * cos;
            }
            case 'z' -> {
                ref[0] = ax * cos - ay * sin;
                ref[1] = ax * sin + ay * cos;
                ref[2] = az;
            }
            default -> {
                ref[0] = ax * cos + az * sin;
                ref[1] = ay;
                ref[2] = -ax * sin + az * cos;
            }
        }
        ref[0] += rotor.pivot().x;
        ref[1] += rotor.pivot().y;
        ref[2] += rotor.pivot().z;
    }

    /**
     * Spinning rotors, rendered as dots. {@code far} picks the dots beyond the station centre, otherwise the nearer ones.
     */
    private static void rotors(
        final SkyMesh sky, final Station station, final StationLayout layout, final Vec3 eye, final double time, final double distance,
        final boolean far
    ) {
        // Without rotors, returns before opening a part.
        if (layout.rotors().isEmpty()) {
            return;
        }
        final double[] ref = new double[3];
        begin(sky, false);
        for (final var rotor : layout.rotors()) {
            // Rotors whose scale is below 1 are skipped.
            if (rotor.scale() < 1.0f) {
                continue;
            }
            final var hull = rotor.hull();
            final double turn = rotor.angle(time);
            final int cell = hull.cell();
            // Every other cell when far away.
            final int skip = distance > 3000.0 ? 2 : 1;
            final int[] cells = hull.cells();
            for (int i = 0; i < cells.length; i += skip) {
                final int packed = cells[i];
                final int voxel = packed >>> 24;
                if (voxel >= hull.colors().length) {
                    continue;
                }
                // Cell centres relative to the rotor's middle: index 3 of a 16-wide rotor with
                // cell 2 sits at 7 - 8 = -1.
                spun(rotor, turn,
                    ((packed & 0xFF) + 0.5) * cell - rotor.size()[0] / 2.0,
                    ((packed >> 8 & 0xFF) + 0.5) * cell - rotor.size()[1] / 2.0,
                    ((packed >> 16 & 0xFF) + 0.5) * cell - rotor.size()[2] / 2.0,
                    ref);
                final double x = originX + xx * ref[0] + xz * ref[2] - eyeX;
                final double y = originY + ref[1] - eyeY;
                final double z = originZ + zx * ref[0] + zz * ref[2] - eyeZ;
                final double len = Math.sqrt(x * x + y * y + z * z);
                // Precedence makes this (len > distance) != far. The far pass keeps dots farther
                // than the station centre and the near pass keeps the rest. Dots within 1 block
                // are dropped in both passes.
                if (len < 1.0 || len > distance != far) {
                    continue;
                }
                final float factor = voxel >= hull.glow() ? 1.0f : 0.78f;
                // The dot radius is angular, cell times skip times 0.62 over distance: a 2-block
                // cell at 100 blocks gives 0.0124. Non-glow colours are darkened to 0.78.
                sky.dot(x / len, y / len, z / len, cell * skip * 0.62 / len, shaded(hull.colors()[voxel], factor));
            }
        }
        end(sky);
    }

    /** An RGB colour with the given alpha. */
    private static int argb(final int rgb, final float alpha) {
        // Alpha is clamped to 0..1 and rounded into the top byte, so 0.5 gives 128.
        return Math.round(Mth.clamp(alpha, 0.0f, 1.0f) * 255) << 24 | rgb & 0xFFFFFF;
    }

    private static int whiten(final int rgb, final float amount) {
        // Moves each channel toward 255; amount 0 keeps the colour and 1 gives white. Example:
        // 0x204080 at 0.5 gives 144, 160 and 192. No alpha byte is set.
        return Math.round(Mth.lerp(amount, rgb >> 16 & 0xFF, 255)) << 16
            | Math.round(Mth.lerp(amount, rgb >> 8 & 0xFF, 255)) << 8
            | Math.round(Mth.lerp(amount, rgb & 0xFF, 255));
    }

    /** 0..1 brightness of a light of the given kind at this time. */
    private static float glowing(final int kind, final int seed, final double time) {
        // seed is the light's list index, which puts neighbouring lights out of phase. In kind 1,
        // time 30 gives step 5, so indices 0, 5 and 10 shine and the rest sit at 0.22. Kind 3
        // swings between 0.24 and 1.0.
        return switch (kind) {
            // A strobe that steps along the lights.
            case 1 -> Math.floorMod((long) Math.floor(time / 6.0) - seed, 5) == 0 ? 1.0f : 0.22f;
            // A slow blink, dim most of the time.
            case 2 -> {
                // A 40-tick cycle, shifted 7 ticks per index: full for 3 ticks, then from 0.92
                // down to 0.12 over 5 ticks, then 0.12.
                final double cycle = (time + seed * 7.0) % 40.0;
                yield cycle < 3.0 ? 1.0f : cycle < 8.0 ? (float) (1.0 - (cycle - 3.0) / 5.0) * 0.8f + 0.12f : 0.12f;
            }
            // A slow, uneven flicker.
            case 3 -> 0.62f + 0.38f * (float) Math.sin(time * 0.07 + seed * 1.7);
            // Any other kind holds steady at 0.85.
            default -> 0.85f;
        };
    }

    private static void lights(
        final SkyMesh sky, final Station station, final StationLayout layout, final Vec3 eye, final double time, final double distance,
        final Vec3 up, final Vec3 left
    ) {
        final var lights = layout.lights();
        if (lights.isEmpty()) {
            return;
        }
        // With Quality.glow off, only each light's core is drawn, without the wide halo.
        final boolean additive = Quality.glow();
        // Small lights drop out with distance.
        final float floor = distance > 3000.0 ? 1.4f : distance > 1200.0 ? 0.75f : 0.55f;
        begin(sky, true);
        for (int i = 0; i < lights.size(); i++) {
            final var light = lights.get(i);
            // The thresholds are size 1.4 beyond 3000 blocks, 0.75 beyond 1200 and 0.55 closer.
            if (light.size() < floor) {
                continue;
            }
            final Vec3 at = light.pos();
            final double x = originX + xx * at.x + xz * at.z - eyeX;
            final double y = originY + at.y - eyeY;
            final double z = originZ + zx * at.x + zz * at.z - eyeZ;
            final double len = Math.sqrt(x * x + y * y + z * z);
            // Lights within 2 blocks are skipped before any geometry. fade is zero up to 5 blocks
            // and full from 35.
            if (len < 2.0) {
                continue;
            }
            final float seen = glowing(light.kind(), i, time);
            // Angular size is 0.70 times the light's size over distance, clamped to 0.0007..0.045:
            // size 1 at 100 blocks gives 0.007.
            final double size = Math.min(0.045, Math.max(0.0007, light.size() * 0.70 / len));
            final Vec3 dir = new Vec3(x / len, y / len, z / len);
            final Vec3[] plane = SkyMesh.basis(dir);
            final float fade = (float) Mth.clamp((len - 5.0) / 30.0, 0.0, 1.0);
            if (fade <= 0.0f) {
                continue;
            }
            final int hot = whiten(light.color(), 0.55f);
            sky.annulus(dir, plane[0], plane[1], 0.0, size * 1.1, argb(hot, 0.95f * seen * fade), argb(light.color(), 0.0f), 6);
            if (additive) {
                sky.annulus(dir, plane[0], plane[1], 0.0, size * 3.0, argb(light.color(), 0.32f * seen * fade), argb(light.color(), 0.0f), 8);
            }
            // A cross flare is added only for lights of size 1.5 or more while brighter than half.
            if (light.size() >= 1.5f && seen > 0.5f) {
                sky.cross(dir, up, left, size * 7.0, size * 0.5, argb(hot, 0.7f * seen * fade), argb(light.color(), 0.0f));
            }
        }
        end(sky);
    }

    // Where a station's beams point: its home body, except for a few stations with their own target.
    private static Vec3 aim(final Station station) {
        // Three station ids aim at a named body instead of their home. If that body is unknown the
        // home body is used, and with neither the beams point 1000 blocks straight up.
        final var home = SpaceMap.byId(switch (station.id()) {
            case "stillwatch" -> "earth";
            case "io_mast" -> "io";
            case "triton_anchor" -> "triton";
            default -> station.home();
        });
        return home == null ? SpaceMap.byId(station.home()) == null ? station.center().add(0.0, 1000.0, 0.0) : SpaceMap.byId(station.home()).center() : home.center();
    }

    /** A band between two points, widened across the view line and faded to its edges. */
    private static void ribbon(
        final SkyMesh sky, final Vec3 a0, final Vec3 b0, final double widthA, final double widthB, final int colorA, final int colorB
    ) {
        // Works in eye-relative coordinates. The side vector is the cross product of the segment
        // and the line from the eye to a, so the band lies across the view.
        final double ax = a0.x - eyeX;
        final double ay = a0.y - eyeY;
        final double az = a0.z - eyeZ;
        final double bx = b0.x - eyeX;
        final double by = b0.y - eyeY;
        final double bz = b0.z - eyeZ;
        final double dx = bx - ax;
        final double dy = by - ay;
        final double dz = bz - az;
        double sx = dy * az - dz * ay;
        double sy = dz * ax - dx * az;
        double sz = dx * ay - dy * ax;
        final double slen = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A segment of zero length, or one pointing along the view line, has no side direction and
        // adds nothing.
        if (slen < 1.0e-6) {
            return;
        }
        sx /= slen;
        sy /= slen;
        sz /= slen;
        // Edge vertices keep the colour with alpha zero, so each of the two quads fades from the
        // centre line to its edge. Widths are in blocks at a and at b.
        final int edgeA = colorA & 0xFFFFFF;
        final int edgeB = colorB & 0xFFFFFF;
        point(sky, ax - sx * widthA, ay - sy * widthA, az - sz * widthA, edgeA);
        point(sky, bx - sx * widthB, by - sy * widthB, bz - sz * widthB, edgeB);
        point(sky, bx, by, bz, colorB);
        point(sky, ax, ay, az, colorA);
        sky.quads++;
        point(sky, ax, ay, az, colorA);
        point(sky, bx, by, bz, colorB);
        point(sky, bx + sx * widthB, by + sy * widthB, bz + sz * widthB, edgeB);
        point(sky, ax + sx * widthA, ay + sy * widthA, az + sz * widthA, edgeA);
        sky.quads++;
    }

    private static void point(final SkyMesh sky, final double x, final double y, final double z, final int color) {
        // Same unit-sphere projection as corner, for points already relative to the eye.
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0e-6) {
            len = 1.0e-6;
        }
        sky.vertex(x / len, y / len, z / len, color);
    }

    private static double hash(final long x) {
        // Mixes the bits of x with xor-shift and multiply rounds and keeps the low 24 bits, scaled
        // to 0..1. Equal inputs give equal outputs, which holds an arc's shape steady within one
        // epoch.
        long v = (x ^ x >>> 33) * 0xFF51AFD7ED558CCDL;
        v = (v ^ v >>> 33) * 0xC4CEB9FE1A85EC53L;
        return ((v ^ v >>> 33) & 0xFFFFFFL) / (double) 0xFFFFFFL;
    }

    /** Smooth fade, full at or inside near, gone at or beyond far. */
    private static float seen(final double dist, final double near, final double far) {
        // Smoothstep between near and far: with near 250 and far 650, distance 450 gives 0.5 and
        // 350 gives about 0.84.
        final double t = Mth.clamp((far - dist) / (far - near), 0.0, 1.0);
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    /** The beams of a station's emitters, by kind. */
    private static void beams(
        final SkyMesh sky, final Station station, final StationLayout layout, final Vec3 eye, final double time, final double distance
    ) {
        final var beams = layout.beams();
        final boolean tether = station.own();
        // Own stations draw beams out to 6000 blocks with no distance fade; other stations stop at
        // 2000.
        if (beams.isEmpty() || distance > (tether ? 6000 : 2000)) {
            return;
        }
        final float near = tether ? 1.0f : seen(distance, BEAM_NEAR, BEAM_FAR);
        final float far = tether ? 1.0f : seen(distance, ARC_NEAR, ARC_FAR);
        final Vec3 toward = aim(station);
        // Decides whether the wider, fainter second layer is drawn for each beam kind.
        final int layers = Quality.layers(2);
        begin(sky, true);
        for (int i = 0; i < beams.size(); i++) {
            final var beam = beams.get(i);
            // Kinds 2 and 3 use the arc fade and every other kind uses the beam fade.
            final float seen = beam.kind() != 2 && beam.kind() != 3 ? near : far;
            if (seen <= 0.0f) {
                continue;
            }
            final Vec3 emit = world(beam.pos().x, beam.pos().y, beam.pos().z);
            final int color = beam.color();
            final int hot = whiten(color, 0.6f);
            switch (beam.kind()) {
                case 1 -> {
                    final Vec3 to = toward.subtract(emit);
                    final double len = to.length();
                    // The lens beam runs toward the aim point, clipped to 2600 for own stations
                    // and to LENS_REACH otherwise.
                    final double clip = Math.min(len, tether ? 2600.0 : LENS_REACH);
                    final Vec3 end = emit.add(to.scale(clip / len));
                    final float pulse = (0.75f + 0.25f * (float) Math.sin(time * 0.05 + i)) * near;
                    if (tether) {
                        ribbon(sky, emit, end, beam.width() * 0.6, beam.width() * 0.25, argb(hot, 0.7f * pulse), argb(color, 0.0f));
                        if (layers > 1) {
                            ribbon(sky, emit, end, beam.width() * 1.8, beam.width() * 0.6, argb(color, 0.22f * pulse), argb(color, 0.0f));
                        }
                    } else {
                        // Non-own beams bend at a third of the clipped length. The bright first
                        // stretch fades to 0.18, and the rest fades to nothing.
                        final Vec3 mid = emit.add(to.scale(clip / len / 3.0));
                        ribbon(sky, emit, mid, beam.width() * 0.6, beam.width() * 0.48, argb(hot, 0.7f * pulse), argb(color, 0.18f * pulse));
                        ribbon(sky, mid, end, beam.width() * 0.48, beam.width() * 0.25, argb(color, 0.18f * pulse), argb(color, 0.0f));
                        if (layers > 1) {
                            ribbon(sky, emit, mid, beam.width() * 1.8, beam.width() * 1.4, argb(color, 0.22f * pulse), argb(color, 0.06f * pulse));
                            ribbon(sky, mid, end, beam.width() * 1.4, beam.width() * 0.6, argb(color, 0.06f * pulse), argb(color, 0.0f));
                        }
                    }
                }
                case 2 -> {
                    // A jagged arc towards the target, reshuffled every few ticks.
                    final Vec3 to = toward.subtract(emit);
                    final double len = to.length();
                    final double clip = Math.min(len, beam.length());
                    final Vec3 chord = to.scale(1.0 / len);
                    final Vec3 across = chord.cross(new Vec3(0, 1, 0)).normalize();
                    final Vec3 third = chord.cross(across);
                    for (int layer = 0; layer < layers; layer++) {
                        // The epoch advances every 3 ticks, each extra layer reuses the previous
                        // epoch's shape as a ghost, and 131 per beam index keeps the beams'
                        // patterns apart.
                        final long epoch = (long) Math.floor(time / 3.0) - layer + i * 131L;
                        final float alpha = (layer == 0 ? 0.85f : 0.25f) * far;
                        Vec3 prev = emit;
                        final int segments = 14;
                        for (int s = 1; s <= segments; s++) {
                            final double t = s / (double) segments;
                            // Sag peaks mid-arc at 4.5 percent of the length, so a 200-block arc
                            // strays up to 9 blocks sideways.
                            final double sag = Math.sin(t * Math.PI) * clip * 0.045;
                            final Vec3 p = emit.add(chord.scale(clip * t))
                                .add(across.scale((hash(epoch * 31 + s) - 0.5) * 2.0 * sag))
                                .add(third.scale((hash(epoch * 57 + s) - 0.5) * 2.0 * sag));
                            // Alpha tapers toward the far end, down to 15 percent of its start.
                            final float taper = (float) (1.0 - t * 0.85);
                            ribbon(sky, prev, p, beam.width() * 0.45, beam.width() * 0.40,
                                argb(hot, alpha * taper), argb(layer == 0 ? hot : color, alpha * taper * 0.9f));
                            prev = p;
                        }
                    }
                }
                case 3 -> {
                    // Dashed rungs towards the target, fading along their length.
                    final Vec3 to = toward.subtract(emit);
                    final double len = to.length();
                    final double clip = Math.min(len, beam.length());
                    final Vec3 chord = to.scale(1.0 / len);
                    final double rung = 7.0;
                    // A rung every 7 blocks, with a 0.6-block gap at each end. A 70-block ladder
                    // has 10 rungs, alternating wide and narrow, with alpha falling as (1 -
                    // s/rungs)^1.4.
                    final int rungs = (int) (clip / rung);
                    for (int s = 0; s < rungs; s++) {
                        final Vec3 a = emit.add(chord.scale(s * rung + 0.6));
                        final Vec3 b = emit.add(chord.scale((s + 1) * rung - 0.6));
                        final float alpha = (float) Math.pow(1.0 - s / (double) rungs, 1.4) * far;
                        final double width = s % 2 == 0 ? beam.width() * 0.5 : beam.width() * 0.22;
                        ribbon(sky, a, b, width, width, argb(color, 0.5f * alpha), argb(color, 0.5f * alpha));
                    }
                }
                default -> {
                    // Other kinds point along the layout's beam direction, turned into world
                    // space.
                    final Vec3 dir = station.toWorldDirection(beam.direction());
                    final Vec3 seed = dir.cross(new Vec3(0, 1, 0));
                    // A vertical direction has no usable cross product with up, so world x is
                    // taken as the across axis instead.
                    final Vec3 across = seed.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : seed.normalize();
                    final Vec3 third = dir.cross(across);
                    final double phase = time * 0.021 + i * 2.1;
                    // Kind 4 stays still, the others sweep.
                    final double sweep = beam.kind() == 4 ? 0.0 : 1.0;
                    // Sweeping kinds tilt the aim up to 0.55 across and 0.35 along the third axis,
                    // at two different rates, before renormalising.
                    final Vec3 aim = dir.add(across.scale(Math.sin(phase) * 0.55 * sweep))
                        .add(third.scale(Math.cos(phase * 0.63) * 0.35 * sweep)).normalize();
                    final Vec3 to = emit.add(aim.scale(beam.length()));
                    // The beam starts 0.5 blocks wide and widens to the beam's width at its end
                    // while fading out.
                    ribbon(sky, emit, to, 0.5, beam.width(), argb(hot, 0.42f * near), argb(color, 0.0f));
                    if (layers > 1) {
                        ribbon(sky, emit, to, 1.2, beam.width() * 2.2, argb(color, 0.16f * near), argb(color, 0.0f));
                    }
                }
            }
        }
        end(sky);
    }

    /**
     * Ships moving along the station's lanes, drawn as engine glows with a burn trail.
     */
    private static void traffic(
        final SkyMesh sky, final Station station, final StationLayout layout, final Vec3 eye, final double time, final double distance,
        final Vec3 up, final Vec3 left
    ) {
        final var lanes = layout.lanes();
        // Traffic needs lanes, sky motion and a distance of at most 4000 blocks.
        if (lanes.isEmpty() || distance > 4000.0 || !Quality.skyMotion()) {
            return;
        }
        // Ships per lane from ships(); zero leaves the part empty, and end drops it.
        final int ships = ships();
        // Scratch filled by StationTraffic.pose. Entries 0-2 are read as a station-local point,
        // 3-5 as its heading and 6 as engine burn from 0 to 1.
        final double[] pose = new double[7];
        begin(sky, true);
        for (int lane = 0; lane < lanes.size(); lane++) {
            final var waypoints = lanes.get(lane);
            // Lanes with fewer than two waypoints are skipped.
            if (waypoints.size() < 2) {
                continue;
            }
            for (int i = 0; i < ships; i++) {
                StationTraffic.pose(waypoints, lane, i, ships, time, pose);
                final float lit = (float) pose[6];
                // 4.5 blocks behind the pose, in the station's frame.
                final Vec3 nose = world(pose[0] - pose[3] * 4.5, pose[1] - pose[4] * 4.5, pose[2] - pose[5] * 4.5);
                final double dist = nose.distanceTo(eye);
                // Ships within 8 blocks of the eye are skipped.
                if (dist < 8.0) {
                    continue;
                }
                final int tint = whiten(station.accent(), 0.50f);
                // Angular size is 0.80 over distance, never below 0.0008.
                final double size = Math.max(0.0008, 0.80 / dist);
                final Vec3 dir = nose.subtract(eye).scale(1.0 / dist);
                final Vec3[] plane = SkyMesh.basis(dir);
                final float glow = 0.35f + 0.65f * lit;
                sky.annulus(dir, plane[0], plane[1], 0.0, size, argb(0xFFFFFF, 0.95f * glow), argb(tint, 0.0f), 6);
                sky.annulus(dir, plane[0], plane[1], 0.0, size * 3.0, argb(tint, 0.40f * glow), argb(tint, 0.0f), 8);
                // Burn trail only while lit.
                if (lit <= 0.05f) {
                    continue;
                }
                // The trail grows from 6 blocks to 32 at full burn, starting at the nose and
                // running backwards along the heading.
                final double flame = 6.0 + 26.0 * lit;
                ribbon(
                    sky,
                    nose,
                    world(pose[0] - pose[3] * (4.5 + flame), pose[1] - pose[4] * (4.5 + flame), pose[2] - pose[5] * (4.5 + flame)),
                    0.60,
                    0.08,
                    argb(tint, 0.60f * lit),
                    argb(station.accent(), 0.0f)
                );
            }
        }
        end(sky);
    }

    /** Ships per lane, from the quality tier; none without traffic or sky motion. */
    public static int ships() {
        // When traffic is enabled there is at least one ship, whatever Quality.particles returns.
        return !traffic || !Quality.skyMotion() ? 0 : Math.max(1, Quality.particles(3));
    }

    /**
     * Soft accent glow around a station, faded in beyond two and a half radii.
     */
    private static void aura(final SkyMesh sky, final Station station, final Vec3 eye, final double distance) {
        // Needs Quality.glow and a distance of at least 2.5 radii.
        if (!Quality.glow() || distance < station.radius() * 2.5) {
            return;
        }
        final Vec3 dir = station.center().subtract(eye).scale(1.0 / distance);
        final Vec3[] plane = SkyMesh.basis(dir);
        // Angular size of the station, widened.
        final double size = Math.atan(Math.max(station.radius(), station.height()) * 1.7 / distance);
        // Fades in over 600 blocks past 2.5 radii: radius 100 at 400 blocks gives 0.25. The size
        // of that station at 1000 blocks is atan(0.17), about 0.168.
        final float fade = (float) Mth.clamp((distance - station.radius() * 2.5) / 600.0, 0.0, 1.0);
        begin(sky, true);
        sky.annulus(dir, plane[0], plane[1], 0.0, size, argb(station.accent(), 0.20f * fade), argb(station.accent(), 0.0f), 20);
        sky.annulus(dir, plane[0], plane[1], 0.0, size * 0.45, argb(whiten(station.accent(), 0.4f), 0.16f * fade), argb(station.accent(), 0.0f), 16);
        end(sky);
    }

    /**
     * The long range beacon: a four armed reticle with a periodic flash, diagonal rays and an expanding ring.
     */
    private static void beacon(
        final SkyMesh sky, final Station station, final Vec3 eye, final double distance, final Vec3 up, final Vec3 left, final double time
    ) {
        // Coverage is a fade-in over 250..400 multiplied by a fade-out over 8000..12000, so
        // distance 10000 gives 0.5.
        final float coverage = (float) (Mth.clamp((distance - BEACON_FROM) / 150.0, 0.0, 1.0) * Mth.clamp((BEACON_REACH - distance) / 4000.0, 0.0, 1.0));
        if (coverage <= 0.0f) {
            return;
        }
        final Vec3 dir = station.center().subtract(eye).scale(1.0 / distance);
        // Reticle axes from the camera up, projected onto the sky plane.
        final Vec3 lean = up.subtract(dir.scale(up.dot(dir)));
        // Looking straight along the camera up leaves no reticle axis, so the beacon is skipped.
        if (lean.lengthSqr() < 1.0e-8) {
            return;
        }
        final Vec3 x = lean.normalize();
        final Vec3 y = dir.cross(x).normalize();

        final double flashCycle = 32.0;
        // An 80-tick cycle shifted by 0..63 ticks from the id hash. The flash rises over 3 ticks,
        // falls to zero by tick 32 along (1-u)^1.4, then rests for 48 ticks.
        final double timer = (time + (station.id().hashCode() & 63)) % (flashCycle + 48.0);
        final float flash = timer < 3.0 ? (float) (timer / 3.0) : timer < flashCycle ? (float) Math.pow(
            1.0 - (timer - 3.0) / (flashCycle - 3.0), 1.4
        )
            : 0.0f;

        final int color = station.accent();
        final int hot = whiten(color, 0.60f);
        // Angular size of the station.
        final double tether = Math.atan(Math.max(station.radius(), station.height()) / distance);
        // Arms reach 1.45 times the station's angular size, at least 0.022.
        final double armLength = Math.max(tether * 1.45, 0.022);

        begin(sky, true);
        final int armColor = argb(whiten(color, 0.80f), 0.90f * coverage);
        final double bar = Math.max(0.0013, armLength * 0.06);
        // Four spokes at right angles. Each gets two barbs reaching 30 percent of the way toward
        // the neighbouring spoke tips, drawn as thin quads that fade to clear at the barb.
        for (int arm = 0; arm < 4; arm++) {
            final double heading = Math.PI / 2.0 * arm;
            final Vec3 spoke = SkyMesh.rotate(dir, x.scale(Math.cos(heading)).add(y.scale(Math.sin(heading))), armLength);
            for (int side = -1; side <= 1; side += 2) {
                final double n = heading + side * Math.PI / 2.0;
                final Vec3 barb = spoke.add(SkyMesh.rotate(dir, x.scale(Math.cos(n)).add(y.scale(Math.sin(n))), armLength)
                    .subtract(spoke).scale(0.30));
                // Perpendicular to both the view direction and the barb, scaled to half the bar
                // width on each side.
                final Vec3 edge = dir.cross(barb.subtract(spoke)).normalize().scale(bar);
                sky.vertex(spoke.x - edge.x, spoke.y - edge.y, spoke.z - edge.z, armColor);
                sky.vertex(barb.x - edge.x, barb.y - edge.y, barb.z - edge.z, armColor & 0xFFFFFF);
                sky.vertex(barb.x + edge.x, barb.y + edge.y, barb.z + edge.z, armColor & 0xFFFFFF);
                sky.vertex(spoke.x + edge.x, spoke.y + edge.y, spoke.z + edge.z, armColor);
                sky.quads++;
            }
        }
        // The bright centre point.
        sky.dot(dir, x, y, 0.0024 + 0.0036 * flash, argb(0xFFFFFF, coverage * (0.60f + 0.40f * flash)));

        // A cross through the centre, growing with the flash.
        sky.cross(dir, up, left, Math.max(0.02, tether * 0.9) + 0.070 * flash, 0.0013,
            argb(hot, coverage * (0.25f + 0.75f * flash)), argb(color, 0.0f));
        // The halo shows only while the flash is above zero.
        if (Quality.glow() && flash > 0.0f) {
            sky.annulus(dir, x, y, 0.0, 0.012 + 0.022 * flash,
                argb(color, 0.4f * flash * coverage),
                argb(color, 0.0f), 16);
        }
        // Diagonal rays while flashing.
        if (Quality.layers(2) > 1 && flash > 0.0f) {
            for (int arm = 0; arm < 4; arm++) {
                sky.ray(dir, x, y, Math.PI / 4.0 + Math.PI / 2.0 * arm,
                    0.0, Math.max(0.012, tether * 0.5) + 0.035 * flash, 0.0009, 0.0002,
                    argb(color, 0.6f * flash * coverage), argb(color, 0.0f));
            }
        }
        // An expanding ring after each flash, a band fading in and out across its width.
        if (Quality.glow() && timer >= 3.0 && timer < flashCycle + 12.0) {
            // The ring runs from tick 3 to tick 44, with timing going from 0 to 1 over those 41
            // ticks. Its radius grows from 0.5 to 2.7 arm lengths while it fades.
            final float timing = (float) ((timer - 3.0) / (flashCycle + 9.0));
            final double ringRadius = armLength * (0.5 + 2.2 * timing);
            sky.annulus(dir, x, y, ringRadius * 0.90, ringRadius, argb(color, 0.0f), argb(color, 0.50f * (1.0f - timing) * coverage), 28);
            sky.annulus(dir, x, y, ringRadius, ringRadius * 1.04, argb(color, 0.50f * (1.0f - timing) * coverage), argb(color, 0.0f), 28);
        }
        end(sky);
    }

    /**
     * Order marks in this space, drawn as small reticles in the mark's colour with a faint pulse.
     * Kind 2 marks also turn and show a charge cycle.
     */
    private static void orderMarks(
        final SkyMesh sky, final ResourceKey<Level> space, final Vec3 eye, final Vec3 up, final Vec3 left, final double time
    ) {
        // Marks come from OrderMarks.all and are kept only when their space matches the path of
        // this space's identifier.
        final var marks = OrderMarks.all();
        if (marks.isEmpty()) {
            return;
        }
        final String key = space.identifier().getPath();
        boolean open = false;
        for (final StationOrderMarksPayload.Mark mark : marks) {
            if (!mark.space().equals(key)) {
                continue;
            }
            final double x = mark.x() - eye.x;
            final double y = mark.y() - eye.y;
            final double z = mark.z() - eye.z;
            final double distance = Math.sqrt(x * x + y * y + z * z);
            // Marks within 12 blocks are skipped, and fade is full from 42 blocks.
            if (distance < 12.0) {
                continue;
            }
            final Vec3 dir = new Vec3(x / distance, y / distance, z / distance);
            // Reticle axes from the camera up, projected onto the sky plane.
            final Vec3 lean = up.subtract(dir.scale(up.dot(dir)));
            if (lean.lengthSqr() < 1.0e-8) {
                continue;
            }
            final Vec3 ux = lean.normalize();
            final Vec3 uy = dir.cross(ux).normalize();

            // The glow part opens only once a mark passes the filters.
            if (!open) {
                begin(sky, true);
                open = true;
            }
            final float fade = (float) Mth.clamp((distance - 12.0) / 30.0, 0.0, 1.0);
            final float pulse = 0.60f + 0.40f * (float) Math.sin(time * 0.25 + mark.kind());
            final int tier = mark.color();
            final double size = 0.020;
            final double thick = 0.0009;
            final int ring = argb(whiten(tier, 0.30f), 0.85f * fade);
            // Kind 2 marks turn.
            for (int arm = 0; arm < 4; arm++) {
                // Kind 2 turns 0.03 radians per tick.
                final double heading = Math.PI / 2.0 * arm + (mark.kind() == 2 ? time * 0.03 : 0.0);
                final Vec3 spoke = SkyMesh.rotate(dir, ux.scale(Math.cos(heading)).add(uy.scale(Math.sin(heading))), size);
                for (int side = -1; side <= 1; side += 2) {
                    final double n = heading + side * Math.PI / 2.0;
                    final Vec3 barb = spoke.add(SkyMesh.rotate(dir, ux.scale(Math.cos(n)).add(uy.scale(Math.sin(n))), size)
                        .subtract(spoke).scale(0.34));
                    final Vec3 edge = dir.cross(barb.subtract(spoke)).normalize().scale(thick);
                    sky.vertex(spoke.x - edge.x, spoke.y - edge.y, spoke.z - edge.z, ring);
                    sky.vertex(barb.x - edge.x, barb.y - edge.y, barb.z - edge.z, ring);
                    sky.vertex(barb.x + edge.x, barb.y + edge.y, barb.z + edge.z, ring);
                    sky.vertex(spoke.x + edge.x, spoke.y + edge.y, spoke.z + edge.z, ring);
                    sky.quads++;
                }
            }
            // Bright centre point, short cross, faint ring.
            sky.dot(dir, ux, uy, 0.0022 + 0.0012 * pulse, argb(0xFFFFFF, 0.90f * fade * pulse));
            sky.cross(dir, up, left, 0.012 + 0.008 * pulse, 0.0009, argb(tier, 0.80f * fade * pulse), argb(tier, 0.0f));
            if (Quality.glow()) {
                sky.annulus(dir, ux, uy, 0.0, 0.012, argb(tier, 0.30f * fade * pulse), argb(tier, 0.0f), 12);
            }
            if (mark.kind() == 2) {
                // Charge cycle: two bright flashes with a dim gap, then a fading discharge.
                final double charge = time % 50.0;
                // A 50-tick cycle: full over 0..4, 0.25 over 4..9, full again over 9..13, falling
                // from 0.5 to 0 over 13..22, then dark until 50.
                final float flash = charge < 4.0 || charge >= 9.0 && charge < 13.0 ? 1.0f
                    : charge < 9.0 ? 0.25f
                    : charge < 22.0 ? (float) (1.0 - (charge - 13.0) / 9.0) * 0.50f
                    : 0.0f;
                // Scaled down when close.
                final float reach = (float) Mth.clamp((distance - 30.0) / 150.0, 0.35, 1.0);
                // reach shrinks the flash to 0.35 at 30 blocks or closer and is full from 180
                // blocks.
                if (flash > 0.0f) {
                    sky.dot(dir, ux, uy, (0.006 + 0.004 * flash) * reach, argb(0xFFFFFF, flash));
                    sky.cross(dir, up, left, (0.05 + 0.11 * flash) * reach, 0.0020, argb(whiten(tier, 0.6f), flash), argb(tier, 0.0f));
                    for (int arm = 0; arm < 4; arm++) {
                        sky.ray(dir, ux, uy, Math.PI / 4.0 + Math.PI / 2.0 * arm, 0.0, (0.025 + 0.050 * flash) * reach, 0.0013, 0.0002, argb(whiten(tier, 0.3f), 0.80f * flash), argb(tier, 0.0f));
                    }
                    if (Quality.glow()) {
                        sky.annulus(dir, ux, uy, 0.0, (0.030 + 0.035 * flash) * reach, argb(tier, 0.55f * flash), argb(tier, 0.0f), 16);
                    }
                }
                // Two staggered rings expanding outward.
                if (Quality.glow() && charge < 34.0) {
                    for (int wave = 0; wave < 2; wave++) {
                        // Two waves 9 ticks apart, each growing for 25 ticks; a charge below 34
                        // covers the end of the second wave.
                        final double front = charge - wave * 9.0;
                        if (front < 0.0 || front >= 25.0) {
                            continue;
                        }
                        final float worn = (float) (front / 25.0);
                        final double r = (0.020 + 0.100 * worn) * reach;
                        final int ringColor = argb(whiten(tier, 0.2f), 0.60f * (1.0f - worn));
                        sky.annulus(dir, ux, uy, r * 0.9, r, argb(tier, 0.0f), ringColor, 28);
                        sky.annulus(dir, ux, uy, r, r * 1.05, ringColor, argb(tier, 0.0f), 28);
                    }
                }
            }
        }
        if (open) {
            end(sky);
        }
    }

    /**
     * Beyond hull range a station is only a blinking point.
     */
    private static void glint(
        final SkyMesh sky, final Station station, final Vec3 eye, final double distance, final Vec3 up, final Vec3 left, final double time
    ) {
        final Vec3 dir = station.center().subtract(eye).scale(1.0 / distance);
        final Vec3[] plane = SkyMesh.basis(dir);
        // fade is 1.15 minus distance over GLINT_REACH, capped at 1: full up to 13500 blocks and
        // 0.15 at the reach.
        final float fade = (float) Mth.clamp(1.15 - distance / GLINT_REACH, 0.0, 1.0);
        // Blink on a per station clock.
        final double timer = (time + station.id().hashCode() % 40) % 60.0;
        final float blip = timer < 4.0 ? 1.0f : timer < 14.0 ? (float) (1.0 - (timer - 4.0) / 10.0) * 0.6f + 0.4f : 0.4f;
        final int color = whiten(station.accent(), 0.4f);
        begin(sky, true);
        sky.dot(dir, plane[0], plane[1], 0.0011, argb(0xFFFFFF, 0.9f * fade * blip));
        sky.dot(dir, plane[0], plane[1], 0.0026, argb(color, 0.5f * fade * blip));
        // A faint cross, the same kind the beacons use.
        sky.cross(dir, up, left, 0.012 * blip, 0.0006, argb(color, 0.75f * fade * blip), argb(station.accent(), 0.0f));
        end(sky);
    }
}
