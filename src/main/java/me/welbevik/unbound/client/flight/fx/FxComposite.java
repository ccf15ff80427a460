/*
 * Draws the flight effects with three full-screen passes on this class's own pipelines. A small
 * pass samples the main color and the previous streak texture into one half of a swapped pair. An
 * optional low-resolution cells pass follows, then an overlay pass composites the streaks, cells
 * and depth onto the main color target with premultiplied-alpha blending. draw() runs once per
 * pending request, creates pipelines, textures and buffers lazily and rebuilds them when sizes
 * change; any runtime failure sets broken, which makes usable() false. SamplerInfo blocks are
 * rewritten only when sizes or the depth mask change, FlightParams is uploaded from FxPost.PACKED
 * into a three-buffer ring, and optional GPU timestamps bracket the passes in a four-pool ring,
 * summed into totals that timing(boolean) returns.
 */
package me.welbevik.unbound.client.flight.fx;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalLong;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.cockpit.CockpitView;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * All state is static and outlives frames, so each lazily created GPU object stays in use until a
 * size change replaces it.
 */
final class FxComposite {
    /**
     * The three pipelines are built together on the first draw and then reused; a null in any of
     * them rebuilds all three.
     */
    private static @Nullable RenderPipeline small;
    private static @Nullable RenderPipeline overlay;
    private static @Nullable RenderPipeline cells;
    // The streak texture is a pair swapped each frame, so the pass can read the previous
    // frame while writing the next.
    private static @Nullable TextureTarget first;
    private static @Nullable TextureTarget second;
    // Low-resolution cell grid, three grid widths wide.
    private static @Nullable TextureTarget grid;
    /**
     * Toggled once per drawn frame: true writes first and reads second, false does the reverse.
     */
    private static boolean flip;
    // SamplerInfo buffer for each pipeline.
    private static @Nullable GpuBuffer smallInfo;
    private static @Nullable GpuBuffer overlayInfo;
    private static @Nullable GpuBuffer cellsInfo;
    /**
     * Set by the catch in draw; once true, draw returns at once and usable() is false, and nothing
     * shown here clears it.
     */
    static boolean broken;
    /**
     * draw clears this before any work, so one request gives at most one attempt, even when that
     * attempt fails or is skipped.
     */
    static boolean pending;
    // Whether the cells pass should run this frame.
    static boolean cellsWanted;
    // Use the post-process chain even when these passes work.
    static boolean forceChain;
    // Skip single passes, to measure what each one costs.
    static boolean skipSmall;
    static boolean skipOverlay;
    static boolean skipCells;
    /**
     * The sizes and mask the SamplerInfo buffers were last written with, compared in draw to skip
     * needless uploads.
     */
    private static int infoWidth;
    private static int infoHeight;
    private static int infoSmall;
    /**
     * Starts at -1, which depthMask never takes (it is only 0 or 8), so the first draw always
     * writes the infos.
     */
    private static float infoMask = -1f;
    // Whether GPU timestamps are recorded around the passes.
    static boolean timing;
    // How many params buffers the ring rotates through.
    private static final int PARAM_BUFFERS = 3;
    private static GpuBuffer @Nullable [] paramBuffers;
    /**
     * Advanced before use, so the first frame takes buffer 1, then 2, 0, 1 and so on.
     */
    private static int paramIndex;
    // Timestamp pools in a ring, so a pool is read back a few frames after it was written.
    private static final int TIMED_FRAMES = 4;
    private static GpuQueryPool @Nullable [] pools;
    /**
     * Marks pools that have been handed out before, so timer reads results only from a pool that
     * was stamped.
     */
    private static final boolean[] stamped = new boolean[TIMED_FRAMES];
    private static int timedIndex;
    // Frames measured, the small, cells and overlay times, then the frames whose stamps were
    // not ready.
    private static final long[] timed = new long[5];
    private FxComposite() {}

    // Whether this frame can use these passes instead of the post chain.
    static boolean usable() { return !broken && !forceChain; }
    

    /**
     * Builds a screen-quad post pipeline whose bind group holds one combined image sampler per
     * given name with "Sampler" appended (In becomes InSampler), then the SamplerInfo and
     * FlightParams uniform buffers. The name picks both the location and the fragment shader; a
     * null blend keeps the default color target state.
     */
    private static RenderPipeline pipeline(String name,
                                           com.mojang.renderpearl.api.pipeline.@Nullable BlendFunction blend,
                                           String... samplers) {
        var builder = BindGroupLayout.builder();
        for (String sampler : samplers) {
            builder.withUniform(sampler + "Sampler", UniformType.COMBINED_IMAGE_SAMPLER);
        }
        builder.withUniform("SamplerInfo", UniformType.UNIFORM_BUFFER);
        builder.withUniform("FlightParams", UniformType.UNIFORM_BUFFER);
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ModCommon.id("pipeline/" + name))
                .withFragmentShader(ModCommon.id("post/" + name))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withBindGroupLayout(builder.build())
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT
                        : new ColorTargetState(blend))
                .build();
    }

    // Draws the small streak pass and the cells pass, then composites both onto the main
    // target.
    static void draw(RenderTarget main) {
        // Returns without touching pending while broken; otherwise pending is consumed here,
        // before anything can fail.
        if (!pending || broken) return;
        pending = false;
        // Everything down to the final stamp runs under the catch at the end, so a failed compile,
        // allocation or pass disables the effect instead of propagating.
        try {

        // Build the pipelines on first use.
        if (small == null || overlay == null || cells == null) {
            small = pipeline("flight_small", null, "In", "Prev");
            overlay = pipeline("flight_overlay", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA,
                    "Small", "Cells", "Depth");
            cells = pipeline("flight_cells", null);
        }
        // Checked on every draw; a null compiled pipeline throws into the catch, which sets
        // broken.
        if (RenderSystem.getCompiledPipelineNullable(small) == null
                || RenderSystem.getCompiledPipelineNullable(overlay) == null
                || RenderSystem.getCompiledPipelineNullable(cells) == null) {
            throw new IllegalStateException("flight effect pipelines did not compile");
        }
        GpuTextureView color = main.getColorTextureView();
        // With no color view the frame is dropped, and since pending is already false a new
        // request is needed.
        if (color == null) return;

        // A post scale below 0.75 halves the streak texture.
        final boolean downscale = Quality.postScale() < 0.75f;
        // Sizes are 960x540, or 480x270 when downscaled; a quality change destroys both halves of
        // the pair and builds new ones, so the streak history starts over.
        final int textureWidth = downscale ? 480 : 960;
        final int textureHeight = downscale ? 270 : 540;
        if (first == null || second == null
                || first.width != textureWidth || first.height != textureHeight) {
            if (first != null) first.destroyBuffers();
            if (second != null) second.destroyBuffers();
            first = new TextureTarget("Flight effects A", textureWidth, textureHeight,
                    GpuFormat.RGBA8_UNORM, null);
            second = new TextureTarget("Flight effects B", textureWidth, textureHeight,
                    GpuFormat.RGBA8_UNORM, null);
        }
        // One grid cell covers scaleFactor screen pixels, at least two.
        final int scaleFactor = Math.max(2, (int) Math.floor(main.height / 270.0 + 0.5));
        // Ceiling division so the grid covers every pixel: width 1366 at scale 3 gives 456 cells,
        // spanning 1368 pixels.
        final int gridWidth = (main.width + scaleFactor - 1) / scaleFactor;
        final int gridHeight = (main.height + scaleFactor - 1) / scaleFactor;
        // The grid texture is three grid widths wide, so its width is compared against gridWidth *
        // 3, not gridWidth.
        if (grid == null || grid.width != gridWidth * 3 || grid.height != gridHeight) {
            if (grid != null) grid.destroyBuffers();
            grid = new TextureTarget("Flight effects cells", gridWidth * 3, gridHeight,
                    GpuFormat.RGBA8_UNORM, null);
        }

        // Flipped before choosing, so out is the texture not written last frame and prev is the
        // one that was.
        flip = !flip;
        TextureTarget out = flip ? first : second;
        TextureTarget prev = flip ? second : first;
        // The three SamplerInfo buffers are created together once and never resized, since each
        // block is a fixed four vec2s.
        if (smallInfo == null || overlayInfo == null || cellsInfo == null) {
            smallInfo = RenderSystem.getDevice().createBuffer(
                    () -> "Flight effects small info", 136, 64L);
            overlayInfo = RenderSystem.getDevice().createBuffer(
                    () -> "Flight effects overlay info", 136, 64L);
            cellsInfo = RenderSystem.getDevice().createBuffer(
                    () -> "Flight effects cells info", 136, 64L);
        }
        // The depth mask is set only with a depth texture and an active cockpit view; the
        // infos are rewritten when it or a size changes.
        GpuTextureView depth = main.getDepthTextureView();
        float depthMask = depth != null && CockpitView.current() != null ? 8f : 0f;
        if (infoWidth != main.width || infoHeight != main.height || infoSmall != textureWidth
                || infoMask != depthMask) {
            // Arguments are input size then output size: the small pass maps the streak texture to
            // the screen, the overlay maps the screen to the streak texture, and the cells pass
            // uses the triple-wide grid. Only the overlay carries depthMask; the other two always
            // get 0.
            info(smallInfo, textureWidth, textureHeight, main.width, main.height,
                    gridWidth, scaleFactor, 0f);
            info(overlayInfo, main.width, main.height, textureWidth, textureHeight,
                    gridWidth, scaleFactor, depthMask);
            info(cellsInfo, gridWidth * 3, gridHeight, main.width, main.height,
                    gridWidth, scaleFactor, 0f);
            // infoSmall records only the width, which is enough because the height follows it (270
            // with 480, 540 with 960).
            infoWidth = main.width;
            infoHeight = main.height;
            infoSmall = textureWidth;
            infoMask = depthMask;
        }
        // Linear filtering for the screen and streak textures; the cell grid and depth are sampled
        // with nearest.
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuBuffer params = params();

        // timer() may switch timing off and return null, after which every stamp call does
        // nothing.
        GpuQueryPool timeQuery = timing ? timer() : null;
        // Stamps 0 to 3 bracket the small, cells and overlay passes in turn; timer later subtracts
        // neighbouring stamps.
        stamp(timeQuery, 0);
        // A skipped pass still keeps its surrounding stamps, so the slots in the totals stay
        // aligned.
        if (!skipSmall) try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Flight effects small", out.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(small));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", smallInfo);
            pass.setUniform("InSampler", color, linear);
            pass.setUniform("PrevSampler", prev.getColorTextureView(), linear);
            pass.setUniform("FlightParams", params);
            // Three vertices, one instance, with no vertex buffer set here; positions come from
            // the screenquad vertex shader.
            pass.draw(3, 1, 0, 0);
        }

        stamp(timeQuery, 1);
        // When this pass does not run, the overlay below still samples grid, which holds whatever
        // an earlier cells pass or the allocation left there.
        if (cellsWanted && !skipCells) try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Flight effects cells", grid.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(cells));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", cellsInfo);
            pass.setUniform("FlightParams", params);
            pass.draw(3, 1, 0, 0);
        }

        stamp(timeQuery, 2);
        if (!skipOverlay) try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Flight effects overlay", color, Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(overlay));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", overlayInfo);
            pass.setUniform("SmallSampler", out.getColorTextureView(), linear);
            pass.setUniform("CellsSampler", grid.getColorTextureView(), nearest);
            // Without a depth texture the streak texture stands in, so the sampler stays bound.
            pass.setUniform("DepthSampler", depth != null ? depth : out.getColorTextureView(),
                    nearest);
            pass.setUniform("FlightParams", params);
            pass.draw(3, 1, 0, 0);
        }
        stamp(timeQuery, 3);
        } catch (RuntimeException e) {
            // Stop using these passes; the post chain takes over.
            broken = true;
            ModCommon.LOGGER.warn("Flight effects fall back to the post chain: "
                    + "their own passes could not be drawn", e);
        }
    }

    // One std140 block of FlightParams: twelve vec4s.
    private static final int PARAM_STRIDE = 192;


    // Next buffer of the ring, filled with this frame's FlightParams unless the upload is
    // skipped.
    private static GpuBuffer params() {
        // The ring is allocated once, all at PARAM_STRIDE bytes.
        if (paramBuffers == null) {
            GpuBuffer[] buffers = new GpuBuffer[PARAM_BUFFERS];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = RenderSystem.getDevice().createBuffer(
                        () -> "Flight effects params", 136, PARAM_STRIDE);
            }
            paramBuffers = buffers;
        }
        // Rotating means each buffer is rewritten only every third frame.
        paramIndex = (paramIndex + 1) % PARAM_BUFFERS;
        GpuBuffer buffer = paramBuffers[paramIndex];
        // With the upload skipped, the buffer keeps whatever it last held.
        if (FxPost.skipUpload) return buffer;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder block = Std140Builder.onStack(stack, PARAM_STRIDE);
            float[] p = FxPost.PACKED;
            // PARAM_STRIDE / 16 gives 12 vec4s, reading PACKED[0] through PACKED[47], so PACKED
            // must hold at least 48 floats.
            for (int i = 0; i < PARAM_STRIDE / 16; i++) {
                block.putVec4(p[i * 4], p[i * 4 + 1], p[i * 4 + 2], p[i * 4 + 3]);
            }
            ByteBuffer data = block.get();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(0, data.remaining()), data);
        }
        return buffer;
    }

    // The pool for this frame's four stamps, or null when timestamps are unavailable. The
    // results the pool held from its previous use are added to the totals first.
    private static @Nullable GpuQueryPool timer() {
        // Any runtime failure in creating or reading pools turns timing off for good.
        try {
            if (pools == null) {
                GpuQueryPool[] queryPools = new GpuQueryPool[TIMED_FRAMES];
                for (int i = 0; i < TIMED_FRAMES; i++) {
                    // Four queries per pool, one for each stamp point in draw.
                    queryPools[i] = RenderSystem.getDevice().createTimestampQueryPool(4);
                }
                pools = queryPools;
            }
            // A pool is reused four frames after it was last handed out, and that is when its old
            // stamps are read.
            timedIndex = (timedIndex + 1) % TIMED_FRAMES;
            GpuQueryPool pool = pools[timedIndex];
            if (stamped[timedIndex]) {
                OptionalLong[] values = pool.getValues(0, 4);
                // If any stamp is missing, the frame counts in timed[4] instead. Stamps 100, 250,
                // 260 and 400 add 1 frame plus 150 to small, 10 to cells and 140 to overlay.
                if (values[0].isPresent() && values[1].isPresent() && values[2].isPresent()
                    && values[3].isPresent()) {
                    timed[0]++;
                    timed[1] += values[1].getAsLong() - values[0].getAsLong();
                    timed[2] += values[2].getAsLong() - values[1].getAsLong();
                    timed[3] += values[3].getAsLong() - values[2].getAsLong();
                } else {
                    timed[4]++;
                }
            }
            stamped[timedIndex] = true;
            return pool;
        } catch (RuntimeException e) {
            // Cleared so draw stops requesting pools; a later timing(true) call turns measuring
            // back on.
            timing = false;
            ModCommon.LOGGER.warn("Flight effects: GPU timestamps are not available", e);
            return null;
        }
    }

    private static void stamp(@Nullable GpuQueryPool pool, int point) {
        if (pool != null) RenderSystem.getDevice().createCommandEncoder()
                .writeTimestamp(pool, point);
    }

    // Returns and clears the accumulated timings, and turns measuring on or off.
    static long[] timing(boolean on) {
        // The caller gets a copy taken before the reset, so the average small time is out[1] /
        // out[0] over the frames counted in out[0].
        long[] out = timed.clone();
        Arrays.fill(timed, 0);
        timing = on;
        return out;
    }

    private static void info(GpuBuffer buffer, int inW, int inH, int outW, int outH,
                             int gridW, int scale, float depthMask) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Four vec2s in this order: input size, output size, grid width with scale, and the
            // depth mask padded with 0.
            ByteBuffer data = Std140Builder.onStack(stack, 64)
                .putVec2(inW, inH)
                .putVec2(outW, outH)
                .putVec2(gridW, scale)
                .putVec2(depthMask, 0)
                .get();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(0, data.remaining()), data);
        }
    }

}
