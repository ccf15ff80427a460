package me.welbevik.unbound.client.moment;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Every Moment in the world, drawn together in a single render pass: grounds and lights on the floor,
 * puffs, embers, patches, signs, rays and stars.
 *
 * <p>Quads are packed by hand into a direct buffer when the vertex layout allows it, and built with a
 * {@link BufferBuilder} otherwise. Sprites come from the {@code PARTICLES} atlas.</p>
 *
 * If anything throws, this switches itself off for the rest of the session and logs a warning.
 */
public final class MomentCanvas {

    /** Additive blending, for everything that glows. */
    private static final RenderPipeline ADD = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/moment_glow"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** Plain alpha blending, for smoke and mist. */
    private static final RenderPipeline SMOKE = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withLocation(ModCommon.id("pipeline/moment_smoke"))
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /**
     * Pattern sprites repeat every 16 blocks, with one sixteenth of the sprite per block.
     */
    private static final int TILE = 16;
    /** Growth budget handed to each ground that is not yet fully grown, per frame. */
    private static final int GROW = 900;

    private static @Nullable ByteBufferBuilder bytes;

    /** Whether packing a quad by hand lays bytes out the way the vanilla format does. */
    private static final boolean DIRECT = direct();
    /** Bytes per vertex. */
    private static final int STRIDE = 24;
    private static @Nullable ByteBuffer raw;

    private static final double COARSE = 14.0;
    private static @Nullable ByteBuffer floorRaw;
    private static @Nullable GpuBuffer floorBuffer;
    private static int floorQuads;
    /** Where the cached floor was built around: everything in it is anchored to that. */
    private static Vec3 floorAnchor = Vec3.ZERO;
    /** The game tick the cached floor was last built on. */
    private static long floorTick = Long.MIN_VALUE;
    /** Summary of what the cached floor was built from; a change forces a rebuild. */
    private static int floorSignature;
    /** Set while a cached floor is being built; read by {@link Paint#seen}. */
    private static boolean flooring;
    /** Read by {@link Paint#put} only: whether vertices go into the floor buffer rather than the frame one. */
    private static boolean toFloor;
    /** Reused between frames and only replaced when it has to grow. */
    private static @Nullable GpuBuffer buffer;

    /**
     * Set by the catch in draw(). Nothing in this class clears it.
     */
    private static boolean broken;

    /** When set, nothing is drawn. */
    public static boolean disabled;

    /*
     * Glow, light and tone per grid point of the ground being drawn, gathered once per ground per frame
     * so that corners shared by neighbouring quads take the same value.
     */
    private static float[] gridGlow = new float[0];
    /**
     * These arrays only grow and are shared by every ground. Entries past side * side hold values
     * from earlier grounds and are not read.
     */
    private static float[] gridLit = new float[0];
    private static int[] gridTone = new int[0];

    /** Bit mask of drawing stages to skip. */
    public static int skipped;
    /** Time spent building and submitting geometry, in nanoseconds. */
    public static long cpuNanos;
    /**
     * Counts the timed frames, for averaging cpuNanos.
     */
    public static int cpuFrames;

    /**
     * Keyed weakly, so an entry goes once its sprite contents are no longer held elsewhere.
     */
    private static final Map<SpriteContents, boolean[]> MASKS = new WeakHashMap<>();
    /** Quads drawn in the last frame, including the cached floor. */
    public static int drawn;

    private MomentCanvas() {
    }

    /**
     * Lay every live Moment down into the given colour and depth targets.
     */
    public static void draw(GpuTextureView view, @Nullable GpuTextureView depth, Matrix4f modelView, Vec3 anchor,
                            float a) {
        Minecraft mc = Minecraft.getInstance();
        if (broken || disabled || mc.level == null) {
            return;
        }
        Stage.Frame frame = Stage.frame(mc.level, anchor, a);
        drawn = 0;
        if (frame.grounds.isEmpty() && frame.lights.isEmpty() && frame.embers.isEmpty() && frame.stars.isEmpty()
            && frame.rays.isEmpty() && frame.signs.isEmpty() && frame.patches.isEmpty() && frame.puffs.isEmpty()) {
            return;
        }
        // Frames with nothing to draw return earlier and are not timed.
        long t0 = System.nanoTime();

        try {
            TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            /* Packed by hand into {@link #raw} when the layout allows it: see {@link #DIRECT}. */
            BufferBuilder builder = null;
            // Bit 0x40 forces the builder path, and that path also turns floor caching off.
            if (DIRECT && (skipped & 0x40) == 0) {
                if (raw == null) {
                    // 512 KiB holds 5461 quads of 96 bytes before put() has to grow it.
                    raw = ByteBuffer.allocateDirect(512 * 1024).order(ByteOrder.nativeOrder());
                }
                raw.clear();
            } else {
                if (bytes == null) {
                    bytes = new ByteBufferBuilder(512 * 1024);
                }
                builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            }

            Paint paint = new Paint(builder, atlas, anchor, mc);
            long now = mc.level.getGameTime();
            int knobs = skipped;
            /* The floor is cached in its own buffer when packing by hand, unless 0x200 is set. */
            boolean caching = builder == null && (knobs & 0x200) == 0;
            if (caching) {
                /* A ground whose front is still spreading, or that has a crest, changes from frame to frame. */
                boolean blurred = false;
                for (Stage.Ground ground : frame.grounds) {
                    blurred |= ground.front() < Math.min(40f, ground.radius()) - 0.25f || ground.crest() > 0.02f;
                }
                // For example, 2 grounds, 3 lights, no knobs and high quality give 262 + 21 + 0 +
                // 1 = 284.
                int signature = frame.grounds.size() * 131 + frame.lights.size() * 7 + (knobs & 0xFF) * 1009
                    + (Quality.high() ? 1 : Quality.low() ? 2 : 3);
                /* With 0x100 the floor is kept for up to 20 ticks; otherwise it is rebuilt every tick. */
                boolean rebuild = (knobs & 0x100) != 0 ? !(now < floorTick + 20L && now >= floorTick)
                    : now != floorTick;
                if (blurred || rebuild || floorRaw == null || signature != floorSignature) {
                    if (floorRaw == null) {
                        floorRaw = ByteBuffer.allocateDirect(512 * 1024).order(ByteOrder.nativeOrder());
                    }
                    floorRaw.clear();
                    // A floor built while a ground is still changing is rebuilt on the next frame
                    // that still changes it, so it keeps the normal view cone.
                    MomentCanvas.flooring = !blurred;
                    MomentCanvas.toFloor = true;
                    // The flags are reset even on a throw, so later frames never write into the
                    // floor buffer by mistake.
                    try {
                        floor(paint, frame, now, knobs);
                    } finally {
                        MomentCanvas.flooring = false;
                        MomentCanvas.toFloor = false;
                    }
                    // Frame quads are counted from zero again, so glow, smoke and solid below are
                    // quad positions in raw, which holds no floor quads while the floor is cached.
                    floorQuads = paint.quads;
                    paint.quads = 0;
                    floorRaw.flip();
                    // This local hides the static field of the same name for the rest of the
                    // block.
                    int bytes = floorRaw.remaining();
                    // With no bytes, the old buffer contents stay, but floorQuads is 0, so nothing
                    // is drawn from them.
                    if (bytes > 0) {
                        if (floorBuffer == null || floorBuffer.size() < bytes) {
                            if (floorBuffer != null) {
                                floorBuffer.close();
                            }
                            // The first buffer is at least 128 KiB. After that, each replacement
                            // is the larger of the need and twice the old size.
                            long size = Math.max(bytes, floorBuffer == null ? 128 * 1024L : floorBuffer.size() * 2L);
                            floorBuffer = RenderSystem.getDevice().createBuffer(() -> "Moments floor", 40, size);
                        }
                        RenderSystem.getDevice().createCommandEncoder()
                            .writeToBuffer(floorBuffer.slice(0, bytes), floorRaw);
                    }
                    // Floor vertices were written relative to this anchor.
                    floorAnchor = anchor;
                    floorTick = now;
                    floorSignature = signature;
                }
            } else {
                floorQuads = 0;
                floor(paint, frame, now, knobs);
            }

            MomentGround.sweep(now, 60);

            // Without floor caching, the floor quads sit at the start of raw and are drawn inside
            // this first additive range.
            int glow = paint.quads;
            if ((knobs & 8) == 0) {
                for (Stage.Puff puff : frame.puffs) {
                    puff(paint, puff);
                }
            }
            int smoke = paint.quads;
            if ((knobs & 8) == 0) {
                for (Stage.Embers embers : frame.embers) {
                    embers(paint, frame, embers);
                }
            }
            if ((knobs & 4) == 0) {
                for (Stage.Patch patch : frame.patches) {
                    patch(paint, patch);
                }
            }
            int solid = paint.quads;
            /* Everything after this point is sampled with a half-texel inset and drawn with linear filtering. */
            if ((knobs & 4) == 0) {
                paint.smooth = true;
                for (Stage.Sign sign : frame.signs) {
                    sign(paint, sign);
                }
                for (Stage.Ray ray : frame.rays) {
                    ray(paint, ray);
                }
                for (Stage.Star star : frame.stars) {
                    MomentCanvas.star(paint, star);
                }
                paint.smooth = false;
            }

            MomentCanvas.drawn = paint.quads + (caching ? floorQuads : 0);
            // The mesh is null when nothing was added to the builder.
            MeshData data = builder == null ? null : builder.build();
            try {
                ByteBuffer upload = null;
                int indices = 0;
                if (builder == null) {
                    // The static field is read here, after the build, because put() may have
                    // replaced it with a larger buffer.
                    upload = raw;
                    upload.flip();
                    indices = paint.quads * 6;
                } else if (data != null) {
                    upload = data.vertexBuffer();
                    indices = data.drawState().indexCount();
                }
                int length = upload == null ? 0 : upload.remaining();
                // If floorQuads is above zero, the floor upload had bytes, so floorBuffer exists.
                int floored = caching && floorBuffer != null ? floorQuads * 6 : 0;
                // Returning here still closes the mesh and adds the time, through the finally
                // blocks.
                if ((length <= 0 || indices <= 0) && floored <= 0) {
                    return;
                }

                GpuBuffer vertices = null;
                if (length > 0 && indices > 0) {
                    if (buffer == null || buffer.size() < length) {
                        if (buffer != null) {
                            buffer.close();
                        }
                        long size = Math.max(length, buffer == null ? 128 * 1024L : buffer.size() * 2L);
                        buffer = RenderSystem.getDevice().createBuffer(() -> "Moments", 40, size);
                    }
                    vertices = buffer;
                    RenderSystem.getDevice().createCommandEncoder().writeToBuffer(vertices.slice(0, length), upload);
                } else {
                    // Only the cached floor is drawn this frame. The index buffer is then sized by
                    // floored alone.
                    indices = 0;
                }
                // Nothing is cleared: there is no clear colour and no depth clear.
                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Moments", view, Optional.empty(), depth, OptionalDouble.empty())) {
                    RenderSystem.AutoStorageIndexBuffer shared = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                    pass.setPipeline(RenderSystem.getCompiledPipeline(ADD));
                    RenderSystem.bindDefaultUniforms(pass);
                    // The frame draws and the floor draw both index from zero in this one shared
                    // buffer, so it must cover whichever of the two is larger.
                    pass.setIndexBuffer(shared.getBuffer(Math.max(indices, floored)), shared.type());

                    int step = DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize();
                    if (floored > 0) {
                        /* The cached floor is relative to the anchor it was built around. */
                        Matrix4f view2 = new Matrix4f(modelView).translate(
                            (float) (MomentCanvas.floorAnchor.x - anchor.x),
                            (float) (MomentCanvas.floorAnchor.y - anchor.y),
                            (float) (MomentCanvas.floorAnchor.z - anchor.z));
                        // The translation moves the floor back into place. A floor built at x 100
                        // and drawn from x 102 is shifted by -2.
                        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                            .writeTransform(view2, new Vector4f(1f, 1f, 1f, 1f)));
                        pass.setUniform("Sampler0", atlas.getTextureView(),
                            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                        pass.setVertexBuffer(0, floorBuffer.slice(0, floorQuads * 4L * step));
                        pass.drawIndexed(floored, 1, 0, 0, 0);
                    }
                    if (indices > 0) {
                        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                            .writeTransform(modelView, new Vector4f(1f, 1f, 1f, 1f)));

                        /* The glow, then the smoke under its own pipeline, then the rest of the nearest-filtered
                         * quads; the smooth ones follow with linear filtering. */
                        int sprites = Math.min(indices, solid * 6);
                        // Without smoke there is no pipeline switch, so every nearest-filtered
                        // quad up to solid goes in one draw.
                        if (smoke > glow && sprites > 0) {
                            pass.setUniform("Sampler0", atlas.getTextureView(),
                                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                            MomentCanvas.piece(pass, vertices, 0, glow, step);
                            // After each pipeline switch, the default uniforms, the transform and
                            // the sampler are bound again, just as at the start of the pass.
                            pass.setPipeline(RenderSystem.getCompiledPipeline(SMOKE));
                            RenderSystem.bindDefaultUniforms(pass);
                            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                                .writeTransform(modelView, new Vector4f(1f, 1f, 1f, 1f)));
                            pass.setUniform("Sampler0", atlas.getTextureView(),
                                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                            MomentCanvas.piece(pass, vertices, glow, smoke, step);

                            pass.setPipeline(RenderSystem.getCompiledPipeline(ADD));
                            RenderSystem.bindDefaultUniforms(pass);
                            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                                .writeTransform(modelView, new Vector4f(1f, 1f, 1f, 1f)));
                            pass.setUniform("Sampler0", atlas.getTextureView(),
                                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                            MomentCanvas.piece(pass, vertices, smoke, solid, step);
                        } else if (sprites > 0) {
                            pass.setUniform("Sampler0", atlas.getTextureView(),
                                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                            pass.setVertexBuffer(0, vertices.slice(0, solid * 4L * step));
                            pass.drawIndexed(sprites, 1, 0, 0, 0);
                        }
                        // The linear-filtered quads run from solid to the end. Their slice starts
                        // at solid, so their indices again count from zero.
                        if (indices > sprites) {
                            pass.setUniform("Sampler0", atlas.getTextureView(),
                                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                            pass.setVertexBuffer(0, vertices.slice(
                                solid * 4L * step, length - solid * 4L * step));
                            pass.drawIndexed(indices - sprites, 1, 0, 0, 0);
                        }
                    }
                }
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        } catch (RuntimeException e) {
            broken = true;
            ModCommon.LOGGER.warn("Moments in the world are switched off: they could not be drawn", e);
        } finally {
            cpuNanos += System.nanoTime() - t0;
            cpuFrames++;
        }
    }

    /**
     * The circles on the ground and the light spilt across it.
     */
    private static void floor(Paint paint, Stage.Frame frame, long now, int knobs) {
        if ((knobs & 1) == 0) {
            for (Stage.Ground ground : frame.grounds) {
                ground(paint, frame, ground, now);
            }
        }
        if ((knobs & 2) == 0) {
            for (Stage.Light light : frame.lights) {
                light(paint, frame, light, now);
            }
        }
    }

    /**
     * Whether a quad can be packed here by hand and still mean what the vanilla layout would: little-endian,
     * position at 0, UV at 12 and colour at 20 of a 24-byte vertex.
     */
    private static boolean direct() {
        try {
            VertexFormat format = DefaultVertexFormat.POSITION_TEX_COLOR;
            return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                && format.getVertexSize() == STRIDE
                && format.getElements().size() == 3
                && format.getElement("Position").offset() == 0
                && format.getElement("UV0").offset() == 12
                && format.getElement("Color").offset() == 20;
        } catch (RuntimeException e) {
            // Any exception while inspecting the format counts as a mismatch, and the builder path
            // is used.
            return false;
        }
    }

    /**
     * Which cells of a 16x16 grid over the sprite hold any opaque texel. Cached per sprite; null for a
     * sprite that cannot be read.
     */
    private static boolean @Nullable [] mask(TextureAtlasSprite sprite) {
        SpriteContents contents = sprite.contents();
        boolean[] mask = MASKS.get(contents);
        if (mask == null) {
            try {
                int width = contents.width();
                int height = contents.height();
                mask = new boolean[TILE * TILE];
                for (int i = 0; i < mask.length; i++) {
                    // For a 32-texel sprite, cell column 3 covers texels 6 and 7. On a sprite
                    // narrower than 16 texels, some cells cover no texel and read as empty.
                    int u0 = i % TILE * width / TILE;
                    int u1 = (i % TILE + 1) * width / TILE;
                    int v0 = i / TILE * height / TILE;
                    int v1 = (i / TILE + 1) * height / TILE;
                    boolean drawn = false;
                    for (int y = v0; y < v1 && !drawn; y++) {
                        for (int x = u0; x < u1 && !drawn; x++) {
                            // Only animation frame 0 is read.
                            drawn = !contents.isTransparent(0, x, y);
                        }
                    }
                    mask[i] = drawn;
                }
            } catch (RuntimeException e) {
                // A failed read is cached as an empty mask, so it is not retried, and the sprite
                // is drawn uncarved.
                mask = new boolean[0];
            }
            MASKS.put(contents, mask);
        }
        return mask.length == 0 ? null : mask;
    }

    private static void ground(Paint paint, Stage.Frame frame, Stage.Ground ground, long now) {
        // Scaled to 70% on low quality, 85% on normal and 100% on high, and never above 40.
        float radius = Math.min(40f, ground.radius() * (Quality.low() ? 0.7f : Quality.high() ? 1f : 0.85f));
        MomentGround moment = MomentGround.of(frame.level, ground.origin(), radius, now);
        // Growth is spread over frames, at most GROW per ground per frame.
        if (!moment.done()) {
            moment.grow(frame.level, GROW);
        }

        TextureAtlasSprite pattern = paint.sprite("ground_" + ground.pattern());
        TextureAtlasSprite white = paint.sprite("white");
        TextureAtlasSprite sigil = ground.sigil() == null ? null : paint.sprite("sigil_" + ground.sigil());
        double cx = ground.origin().getX() + 0.5;
        double cz = ground.origin().getZ() + 0.5;
        float phase = (float) frame.time;
        int reach = moment.reach;
        // For example, front 10, band 3, light radius 6 and reach 20 give ceil(min(20, 14)) = 14.
        int extent = (int) Math.ceil(Math.min(reach, Math.max(ground.front() + ground.band(),
            ground.lightRadius()) + 1f));

        float[] g = new float[4];
        float[] l = new float[4];
        int[] t = new int[4];

        /* Evaluated once per grid point rather than per quad corner, so a corner shared by two quads is
         * one value. */
        float half = ground.sigilSize() * 0.5f;
        // There is one more point than cells on each axis. Cells run -extent..extent and their
        // corners run -extent..extent + 1, so extent 3 gives 7 cells and an 8x8 grid.
        int side = 2 * extent + 2;
        int cells = side * side;
        if (gridGlow.length < cells) {
            gridGlow = new float[cells];
            gridLit = new float[cells];
            gridTone = new int[cells];
        }
        float lightSpan = Math.max(1f, ground.lightRadius());
        // Points past this distance get no glow or light, only the base colour.
        float limit = reach + 1.5f;
        for (int ry = 0; ry < side; ry++) {
            int z = ground.origin().getZ() - extent + ry;
            for (int rx = 0; rx < side; rx++) {
                int x = ground.origin().getX() - extent + rx;
                int i = ry * side + rx;
                float pd = (float) Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                if (pd > limit) {
                    gridGlow[i] = 0f;
                    gridLit[i] = 0f;
                    gridTone[i] = ground.colour();
                    continue;
                }
                // This is a peak at the front, falling to zero one band away on either side. With
                // front 10 and band 2, a point at 11 gets 0.5, or 0.25 once squared.
                float band = Math.max(0f, 1f - Math.abs(pd - ground.front()) / ground.band());
                float front = band * band;
                float live = 1f - Num.rise(radius * 0.78f, radius, pd);
                float crest = 1f - Num.rise(ground.front() - 1.5f, ground.front() + 0.5f, pd);
                // The sine keeps the shimmer between 0.24 and 1.0. The hash gives each grid point
                // its own phase.
                float work = crest * ground.glow() <= 0f ? 0f : 0.62f + 0.38f
                    * Mth.sin(phase * 0.31f + Hashing.unit(ground.seed(), x * 31 + z * 17, 5) * Mth.TWO_PI);
                float glow = (ground.glow() * crest * work + ground.crest() * front) * live;
                gridGlow[i] = glow;
                // Falls linearly to zero at lightSpan and is then squared. The floor of 1 on
                // lightSpan keeps the division from blowing up.
                float lit = Math.max(0f, 1f - pd / lightSpan);
                gridLit[i] = ground.light() * lit * lit * 0.62f + ground.crest() * front * 0.42f * live;
                if (glow <= 0.004f) {
                    gridTone[i] = ground.colour();
                    continue;
                }
                // floorDiv groups blocks in threes on both sides of zero, e.g. -3..-1 together, so
                // 3x3 patches share one tint.
                float mottle = Hashing.unit(ground.seed(), Math.floorDiv(x, 3) * 131 + Math.floorDiv(z, 3) * 71, 6);
                int colour = Rgb.mix(ground.colour(), ground.accent(), mottle * 0.8f);
                // Never more than 75% white.
                float burn = Math.min(0.75f, front * ground.crest() * 0.8f);
                gridTone[i] = burn > 0.01f ? Rgb.mix(colour, 0xFFFFFF, burn) : colour;
            }
        }

        // Null means no carving, so every cell of the pattern is drawn.
        boolean[] carved = (skipped & 0x10) != 0 ? null : mask(pattern);
        boolean seen = (skipped & 0x20) == 0;
        boolean fine = (skipped & 0x80) == 0;

        for (int dz = -extent; dz <= extent; dz++) {
            for (int dx = -extent; dx <= extent; dx++) {
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                int index = moment.index(dx, dz);
                float y = moment.top[index];
                if (Float.isNaN(y)) {
                    continue;
                }
                int x = ground.origin().getX() + dx;
                int z = ground.origin().getZ() + dz;

                /* Far enough away, a level 2x2 cell is drawn as one quad from its even corner. */
                int step = 1;
                if (fine) {
                    // x & 1 is 1 for every odd x, negatives included, since -3 & 1 == 1. So ax and
                    // az always name the cell with even world x and z, and merges fall on the same
                    // world grid every frame.
                    int ax = dx - (x & 1);
                    int az = dz - (z & 1);
                    if (coarse(paint, moment, ground.origin(), ax, az, extent, reach)) {
                        // The other three cells of a merged 2x2 are covered by the even cell's
                        // quad.
                        if (ax != dx || az != dz) {
                            continue;
                        }
                        step = 2;
                    }
                }
                int at = (dz + extent) * side + dx + extent;
                float cornerGlow = 0f;
                float cornerLight = 0f;
                for (int c = 0; c < 4; c++) {
                    // Corners go (0,0), (step,0), (step,step), (0,step), which is the vertex order
                    // of Paint.flat.
                    int o = at + (c == 1 || c == 2 ? step : 0) + (c >= 2 ? side * step : 0);
                    g[c] = gridGlow[o];
                    l[c] = gridLit[o];
                    t[c] = gridTone[o];
                    cornerGlow = Math.max(cornerGlow, g[c]);
                    cornerLight = Math.max(cornerLight, l[c]);
                }
                if (cornerGlow <= 0.012f && cornerLight <= 0.012f) {
                    continue;
                }

                double mx = x + step * 0.5;
                double mz = z + step * 0.5;
                double range = Math.sqrt(paint.distanceSqr(mx, y, mz));
                // Walled cells get a larger size, so they pass the view test from wider angles.
                if (seen && !paint.seen(mx, y, mz, range, step == 1 && moment.walled(index) ? 7.0 : 2.5 + step)) {
                    continue;
                }
                /* Lifted off the block top by more the further away it is. */
                double lift = y + 0.02 + 0.0012 * range;

                if (cornerLight > 0.012f) {
                    int lamp = Rgb.mix(ground.colour(), 0xFFFFFF, 0.30f);
                    paint.flat(x, lift, z, step, white, 0f, 0f, 1f, 1f,
                        lamp, l[0], lamp, l[1], lamp, l[2], lamp, l[3]);
                    if (step == 1) {
                        walls(paint, moment, index, x, z, y, lamp, l);
                    }
                }
                int fx = Math.floorMod(x, TILE);
                int fz = Math.floorMod(z, TILE);
                /* Cells of the pattern with no opaque texel are skipped. */
                if (cornerGlow > 0.012f && (carved == null || carved[fz * TILE + fx]
                    || step == 2 && (carved[fz * TILE + fx + 1] || carved[(fz + 1) * TILE + fx]
                    || carved[(fz + 1) * TILE + fx + 1]))) {
                    float u = fx / (float) TILE;
                    float v = fz / (float) TILE;
                    paint.flat(x, lift + 0.004, z, step, pattern, u, v, u + step / (float) TILE, v + step / (float) TILE,
                        t[0], g[0], t[1], g[1], t[2], g[2], t[3], g[3]);
                }

                if (sigil != null && ground.sigilGlow() > 0.012f
                    && Math.abs(mx - cx) < half && Math.abs(mz - cz) < half) {
                    float u = (float) ((x - cx) / ground.sigilSize() + 0.5);
                    float v = (float) ((z - cz) / ground.sigilSize() + 0.5);
                    float u1 = u + step / ground.sigilSize();
                    float v1 = v + step / ground.sigilSize();
                    // Cells that cross the sigil's edge are dropped, not clipped.
                    if (u >= 0f && v >= 0f && u1 <= 1f && v1 <= 1f) {
                        int capstone = Rgb.mix(ground.colour(), 0xFFFFFF, 0.5f);
                        // Pulses between 60% and 100% of sigilGlow.
                        float alpha = ground.sigilGlow() * (0.8f + 0.2f * Mth.sin(phase * 0.4f));
                        paint.flat(x, lift + 0.008, z, step, sigil, u, v, u1, v1,
                            capstone, alpha, capstone, alpha, capstone, alpha, capstone, alpha);
                    }
                }
            }
        }
    }

    /**
     * Whether the 2x2 cell at (dx, dz) lies within reach, has four known and equal tops and no walls, and is
     * far enough from the camera to be drawn as one quad.
     */
    private static boolean coarse(Paint paint, MomentGround moment, BlockPos origin, int dx, int dz,
                                  int extent, int reach) {
        // Keeps the far corner dx + 2 within the grid of points -extent..extent + 1 that ground()
        // fills.
        if (dx < -extent || dz < -extent || dx + 1 > extent || dz + 1 > extent) {
            return false;
        }
        float y = Float.NaN;
        for (int c = 0; c < 4; c++) {
            int px = dx + (c & 1);
            int pz = dz + (c >> 1);
            if (px * px + pz * pz > reach * reach) {
                return false;
            }
            int i = moment.index(px, pz);
            float top = moment.top[i];
            if (Float.isNaN(top) || moment.walled(i)) {
                return false;
            }
            // Tops must be exactly equal, so only a level cell is merged.
            if (c > 0 && top != y) {
                return false;
            }
            y = top;
        }
        /* The distance beyond which cells are merged depends on the quality setting. */
        double reach2 = Quality.high() ? 14.0 : Quality.low() ? 5.0 : 8.0;
        // Corner (dx + 1, dz + 1) is the centre of the 2x2 cell. On high quality, cells are merged
        // only beyond 14 blocks.
        return paint.distanceSqr(origin.getX() + dx + 1.0, y, origin.getZ() + dz + 1.0) > reach2 * reach2;
    }

    /** Lamplight up the faces of the walls around a cell, fading from the floor to the top. */
    private static void walls(Paint paint, MomentGround moment, int i, int x, int z, float y, int lamp, float[] light) {
        // Skipped without the glow quality setting or beyond 48 blocks.
        if (!Quality.glow() || paint.distanceSqr(x + 0.5, y, z + 0.5) > 48.0 * 48.0) {
            return;
        }
        TextureAtlasSprite white = paint.white();
        for (int s = 0; s < 4; s++) {
            byte wall = moment.wall[i * 4 + s];
            if (wall <= 0) {
                continue;
            }
            /* The two floor corners the face stands on. */
            int from = s == 0 ? 1 : s == 1 ? 3 : s == 2 ? 0 : 0;
            int to = s == 0 ? 2 : s == 1 ? 2 : s == 2 ? 3 : 1;
            double ax = x + (from == 1 || from == 2 ? 1.0 : 0.0);
            double ac = z + (from >= 2 ? 1.0 : 0.0);
            double bx = x + (to == 1 || to == 2 ? 1.0 : 0.0);
            double bc = z + (to >= 2 ? 1.0 : 0.0);
            /* Pulled off the face by a hair so it does not fight the block face for depth. */
            double shove = 0.015;
            // Each face is pulled towards the inside of the cell, away from the block it lights.
            double ox = s == 0 ? -shove : s == 2 ? shove : 0.0;
            double oz = s == 1 ? -shove : s == 3 ? shove : 0.0;
            // Alpha is zero at the top corners, so the light fades upwards over at most 4.5
            // blocks.
            float rise = Math.min(wall, 4.5f);
            paint.quad(ax + ox, y, ac + oz, bx + ox, y, bc + oz, bx + ox, y + rise, bc + oz, ax + ox, y + rise, ac + oz,
                white, lamp, light[from] * 0.85f, light[to] * 0.85f, 0f, 0f);
        }
    }

    /**
     * Light spilt across the ground around a point, falling off with the distance to the light.
     */
    private static void light(Paint paint, Stage.Frame frame, Stage.Light light, long now) {
        float radius = Math.min(10f, light.radius());
        if (paint.distanceSqr(light.at().x, light.at().y, light.at().z) > Quality.far(72.0) * Quality.far(72.0)) {
            return;
        }
        BlockPos origin = BlockPos.containing(light.at());
        MomentGround moment = MomentGround.of(frame.level, origin, radius, now, 0);
        if (!moment.done()) {
            moment.grow(frame.level, GROW);
        }
        TextureAtlasSprite white = paint.white();
        int reach = moment.reach;
        float[] g = new float[4];
        int lamp = Rgb.mix(light.colour(), 0xFFFFFF, 0.25f);
        boolean seen = (skipped & 0x20) == 0;
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                int i = moment.index(dx, dz);
                float y = moment.top[i];
                if (Float.isNaN(y)) {
                    continue;
                }
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                double ddx = x + 0.5 - light.at().x;
                double ddz = z + 0.5 - light.at().z;
                // Tests the cell centre against the radius plus 0.75, so partly lit edge cells are
                // kept.
                if (ddx * ddx + ddz * ddz > (radius + 0.75) * (radius + 0.75)) {
                    continue;
                }
                double mx = x + 0.5;
                double mz = z + 0.5;
                double range = Math.sqrt(paint.distanceSqr(mx, y, mz));
                if (seen && !paint.seen(mx, y, mz, range, moment.walled(i) ? 7.0 : 2.5)) {
                    continue;
                }
                float peak = 0f;
                for (int c = 0; c < 4; c++) {
                    /* Distance from the corner to the light, with the height difference weighted by 0.6. */
                    double cx = x + (c == 1 || c == 2 ? 1.0 : 0.0) - light.at().x;
                    double cz = z + (c >= 2 ? 1.0 : 0.0) - light.at().z;
                    // With radius 8, a corner 4 blocks away on the level gets falloff 0.5, and a
                    // quarter of the strength once squared.
                    double cy = (y - light.at().y) * 0.6;
                    float dist = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    float falloff = Math.max(0f, 1f - dist / radius);
                    g[c] = light.strength() * falloff * falloff;
                    peak = Math.max(peak, g[c]);
                }
                if (peak > 0.012f) {
                    // At 0.018 this sits just under the ground lamp layer, which starts at 0.02.
                    paint.flat(x, y + 0.018 + 0.0012 * range, z, 1, white, 0f, 0f, 1f, 1f,
                        lamp, g[0], lamp, g[1], lamp, g[2], lamp, g[3]);
                    walls(paint, moment, i, x, z, y, lamp, g);
                }
            }
        }
    }

    /** A sigil, either lying flat and turned or facing the camera, with a soft glow behind it. */
    private static void sign(Paint paint, Stage.Sign sign) {
        TextureAtlasSprite sigil = paint.sprite(sign.sigil().equals("soft") ? "soft" : "sigil_" + sign.sigil());
        float half = sign.size() * 0.5f;
        // At turn 0, cos is half and sin is 0, so the corners are (-half,-half), (half,-half),
        // (half,half) and (-half,half).
        float cos = Mth.cos(sign.turn() * Mth.DEG_TO_RAD) * half;
        float sin = Mth.sin(sign.turn() * Mth.DEG_TO_RAD) * half;
        Vec3 at = sign.at();
        int colour = Rgb.mix(sign.colour(), 0xFFFFFF, 0.35f);
        if (sign.flat()) {
            paint.quad(
                at.x - cos + sin, at.y, at.z - sin - cos,
                at.x + cos + sin, at.y, at.z + sin - cos,
                at.x + cos - sin, at.y, at.z + sin + cos,
                at.x - cos - sin, at.y, at.z - sin + cos,
                sigil, colour, sign.alpha(), sign.alpha(), sign.alpha(), sign.alpha());
        } else {
            paint.billboard(at, sign.size(), sigil, colour, sign.alpha());
        }
        paint.billboard(at, sign.size() * 1.6f, paint.sprite("soft"), sign.colour(), sign.alpha() * 0.45f);
    }

    /**
     * A translucent square placed in space, faded out as the camera comes close.
     */
    private static void patch(Paint paint, Stage.Patch patch) {
        Vec3 at = patch.centre();
        float fade = Num.rise(3f, 8f, (float) Math.sqrt(paint.distanceSqr(at.x, at.y, at.z)));
        float alpha = patch.alpha() * fade;
        if (alpha <= 0.004f) {
            return;
        }
        paint.patch(at, patch.right(), patch.up(), paint.sprite(patch.sprite()),
            patch.colour(), alpha, patch.u0(), patch.v0(), patch.u1(), patch.v1());
    }

    /** Draws the quads from {@code from} up to {@code to} of the given vertex buffer. */
    private static void piece(RenderPass pass, GpuBuffer vertices, int from, int to, int step) {
        if (to > from) {
            pass.setVertexBuffer(0, vertices.slice(from * 4L * step, (to - from) * 4L * step));
            pass.drawIndexed((to - from) * 6, 1, 0, 0, 0);
        }
    }

    /** A puff of smoke, faded out as the camera comes close. */
    private static void puff(Paint paint, Stage.Puff puff) {
        Vec3 at = puff.at();
        float distance = (float) Math.sqrt(paint.distanceSqr(at.x, at.y, at.z));
        if (!paint.seen(at.x, at.y, at.z, distance, puff.size())) {
            return;
        }
        float fade = Num.rise(puff.size() * 0.45f, puff.size() * 1.4f + 2f, distance);
        paint.billboard(at, puff.size(), paint.sprite(puff.sprite()), puff.colour(), puff.alpha() * fade);
    }

    /** A glint, with a soft core under it when glow is enabled. */
    private static void star(Paint paint, Stage.Star star) {
        paint.billboard(star.at(), star.size(), paint.sprite("glint"), star.colour(), star.alpha());
        if (Quality.glow()) {
            paint.billboard(star.at(), star.size() * 0.8f, paint.sprite("soft"), star.colour(), star.alpha() * 0.55f);
        }
    }

    /** A beam between two points, faded by the camera's distance to the nearest point on it. */
    private static void ray(Paint paint, Stage.Ray ray) {
        double near = Math.sqrt(paint.distanceSqr(ray.from().x, ray.from().y, ray.from().z));
        double far = Math.sqrt(paint.distanceSqr(ray.to().x, ray.to().y, ray.to().z));
        Vec3 along = ray.to().subtract(ray.from());
        // sq holds the length itself. Dividing the dot product by its square gives the fraction of
        // the way along the beam.
        double sq = along.length();
        double off = Math.min(near, far);
        if (sq > 0.001) {
            double t = Mth.clamp(paint.camera.subtract(ray.from()).dot(along) / (sq * sq), 0.0, 1.0);
            off = paint.camera.distanceTo(ray.from().add(along.scale(t)));
        }
        float fade = Num.rise(5f, 12f, (float) off);
        /* Each end is at most a tenth of its distance from the camera wide. */
        paint.ribbon(ray.from(), ray.to(), (float) Math.min(ray.widthFrom(), near * 0.1),
            (float) Math.min(ray.widthTo(), far * 0.1), paint.sprite("ray"), ray.colour(),
            ray.alpha() * 0.55f * fade, ray.alpha() * fade);
    }

    /**
     * Motes rising around a centre. Each one's place is worked out from the time and its index, so
     * nothing is simulated between frames.
     */
    private static void embers(Paint paint, Stage.Frame frame, Stage.Embers embers) {
        int count = Quality.particles(embers.count());
        if (count <= 0) {
            return;
        }

        TextureAtlasSprite smoke = paint.sprite(embers.sprite());
        float period = 46f;
        Vector3f scratch = new Vector3f();
        for (int i = 0; i < count; i++) {
            // The time is reduced modulo 100000 before the float cast. At that size a float still
            // resolves steps of about 0.008.
            float each = (float) (frame.time % 100000.0) + Hashing.unit(embers.seed(), i, 7) * period;
            int cycle = (int) Math.floor(each / period);
            float life = each / period - cycle;

            // The seed changes with every cycle, so each new life of a mote starts somewhere else.
            float around = Hashing.unit(embers.seed() + cycle, i, 8) * Mth.TWO_PI;
            float out = embers.radius() * (float) Math.sqrt(Hashing.unit(embers.seed() + cycle, i, 9));
            float start = Hashing.unit(embers.seed() + cycle, i, 10) * embers.height();
            float weave = Mth.sin(life * 5f + i) * 0.5f;
            double x = embers.centre().x + Mth.cos(around) * out + weave;
            // A falling mote starts at height minus start, so it begins high.
            double y = embers.centre().y + (embers.rise() >= 0 ? start : embers.height() - start)
                + embers.rise() * period * life;
            double z = embers.centre().z + Mth.sin(around) * out + Mth.cos(life * 4f + i) * 0.5f;

            float sq = (float) paint.distanceSqr(x, y, z);
            if (sq > 96f * 96f) {
                continue;
            }
            float fade = Num.rise(2f, 5.5f, (float) Math.sqrt(sq));
            /* Fades in over the first 15% of its life and out over the rest. */
            float life2 = (life < 0.15f ? life / 0.15f : 1f - (life - 0.15f) / 0.85f) * embers.alpha() * fade;
            if (life2 <= 0.02f) {
                continue;
            }
            int tint = Hashing.unit(embers.seed(), i, 11) < 0.4f ? embers.accent() : embers.colour();

            float shrink = 1f - 0.35f * life;
            float size = embers.size() * (0.7f + 0.6f * Hashing.unit(embers.seed(), i, 12)) * shrink;
            /* Kept between 3 and 22 pixels on screen. */
            float px = (float) Math.sqrt(sq) * paint.pixel;
            // With pixel about 0.0013, as for a 70-degree view 1080 pixels high, 3 pixels at 20
            // blocks is about 0.078 blocks.
            size = Mth.clamp(size, px * 3f, px * 22f);
            scratch.set((float) (x - paint.camera.x), (float) (y - paint.camera.y), (float) (z - paint.camera.z));
            paint.billboard(scratch, size, smoke, tint, life2);
        }
    }

    /**
     * A build in flight: the output, the atlas, the camera anchor, and the view's axes so that billboards
     * can be drawn from a point rather than a matrix. Vertices are written relative to the camera anchor.
     */
    private static final class Paint {

        final @Nullable BufferBuilder builder;
        final TextureAtlas atlas;
        final Vec3 camera;
        final Vector3f right;
        final Vector3f up;
        /** Blocks per pixel at distance 1. */
        final float pixel;
        final Vector3f forward;
        /** Cosine of a widened half-angle of the view, used by {@link #seen}. */
        final float cone;
        /**
         * In the hand-packed path, quad k takes bytes k*96 up to (k+1)*96 of its buffer.
         */
        int quads;

        private final Map<String, TextureAtlasSprite> sprites = new HashMap<>();
        private final Vector3f scratch = new Vector3f();

        /** Whether to sample sprites with half a texel shaved off every edge. */
        boolean smooth;

        private @Nullable TextureAtlasSprite white;

        Paint(@Nullable BufferBuilder builder, TextureAtlas atlas, Vec3 camera, Minecraft mc) {
            this.builder = builder;
            this.atlas = atlas;
            this.camera = camera;
            Quaternionf rotation = mc.gameRenderer.mainCamera().rotation();
            this.right = rotation.transform(new Vector3f(1f, 0f, 0f));
            this.up = rotation.transform(new Vector3f(0f, 1f, 0f));
            float tan = (float) Math.tan(mc.gameRenderer.mainCamera().getFov() * Mth.DEG_TO_RAD / 2f);
            // A 70-degree view gives tan about 0.700. Over 1080 rows that is about 0.0013 blocks
            // per pixel.
            this.pixel = 2f * tan / Math.max(1, mc.getWindow().getHeight());
            this.forward = rotation.transform(new Vector3f(0f, 0f, -1f));
            /* The diagonal half-angle of the view, widened by a quarter. */
            float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
            // The quarter is applied to the tangent. With 70 degrees and 16:9, half is about 1.785
            // and cone about 0.489. While flooring, the test uses about 0.232.
            float half = tan * (float) Math.sqrt(1f + aspect * aspect) * 1.25f;
            this.cone = 1f / (float) Math.sqrt(1f + half * half);
        }

        TextureAtlasSprite sprite(String name) {
            return sprites.computeIfAbsent(name, n -> atlas.getSprite(ModCommon.id("moment/" + n)));
        }

        /* Sprite edges, pulled in by half a texel when {@link #smooth} is set. */
        float u0(TextureAtlasSprite sprite) {
            // For a 16-texel sprite spanning 0.1..0.2 in U, the inset is 0.003125.
            return smooth ? sprite.getU0() + (sprite.getU1() - sprite.getU0()) * 0.5f / sprite.contents().width()
                : sprite.getU0();
        }

        float u1(TextureAtlasSprite sprite) {
            return smooth ? sprite.getU1() - (sprite.getU1() - sprite.getU0()) * 0.5f / sprite.contents().width()
                : sprite.getU1();
        }

        float v0(TextureAtlasSprite sprite) {
            return smooth ? sprite.getV0() + (sprite.getV1() - sprite.getV0()) * 0.5f / sprite.contents().height()
                : sprite.getV0();
        }

        float v1(TextureAtlasSprite sprite) {
            return smooth ? sprite.getV1() - (sprite.getV1() - sprite.getV0()) * 0.5f / sprite.contents().height()
                : sprite.getV1();
        }

        TextureAtlasSprite white() {
            if (white == null) {
                white = sprite("white");
            }
            return white;
        }

        /**
         * Whether something of the given size at this point may be on screen: always when close, otherwise
         * when it lies within the widened view cone.
         */
        boolean seen(double x, double y, double z, double distance, double size) {
            // Anything closer than twice its size always counts as seen.
            if (distance < size * 2.0) {
                return true;
            }
            double ahead = (x - camera.x) * forward.x + (y - camera.y) * forward.y + (z - camera.z) * forward.z;
            /* A looser cone while a cached floor is built, since it is seen from other angles later. */
            return ahead >= (MomentCanvas.flooring ? cone * 0.72f - 0.12f : cone) * distance - size;
        }

        double distanceSqr(double x, double y, double z) {
            double dx = x - camera.x;
            double dy = y - camera.y;
            double dz = z - camera.z;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * A horizontal square {@code span} blocks wide at (x, y, z), showing the given part of the sprite,
         * with its own colour and alpha at each corner.
         */
        void flat(int x, double y, int z, int span, TextureAtlasSprite sprite,
                  float u0, float v0, float u1, float v1,
                  int tint0, float alpha0, int tint1, float alpha1,
                  int tint2, float alpha2, int tint3, float alpha3) {
            float du = sprite.getU1() - sprite.getU0();
            float dv = sprite.getV1() - sprite.getV0();
            /* Inset slightly from the edges of the sampled part. */
            float m = 0.0008f;
            float qu0 = sprite.getU0() + du * (u0 + m);
            float qu1 = sprite.getU0() + du * (u1 - m);
            float qv0 = sprite.getV0() + dv * (v0 + m);
            float qv1 = sprite.getV0() + dv * (v1 - m);
            vertex(x, y, z, qu0, qv0, tint0, alpha0);
            vertex(x + span, y, z, qu1, qv0, tint1, alpha1);
            vertex(x + span, y, z + span, qu1, qv1, tint2, alpha2);
            vertex(x, y, z + span, qu0, qv1, tint3, alpha3);
            quads++;
        }

        void quad(double ax, double ay, double az, double bx, double by, double bz,
                  double cx, double cy, double cz, double dx, double dy, double dz,
                  TextureAtlasSprite sprite, int colour, float a, float b, float c, float d) {
            vertex(ax, ay, az, u0(sprite), v0(sprite), colour, a);
            vertex(bx, by, bz, u1(sprite), v0(sprite), colour, b);
            vertex(cx, cy, cz, u1(sprite), v1(sprite), colour, c);
            vertex(dx, dy, dz, u0(sprite), v1(sprite), colour, d);
            quads++;
        }

        /**
         * A square around {@code centre} spanned by {@code right} and {@code up}, showing the part
         * {@code (u0,v0)-(u1,v1)} of the sprite.
         */
        void patch(Vec3 centre, Vec3 right, Vec3 up, TextureAtlasSprite sprite, int colour, float alpha,
                   float u0, float v0, float u1, float v1) {
            /* Inset slightly from the edges, in whichever direction the UVs run. */
            float du = sprite.getU1() - sprite.getU0();
            float dv = sprite.getV1() - sprite.getV0();
            // The inset flips sign with the UV direction, so it always moves inwards.
            float hu = u1 >= u0 ? 0.0008f : -0.0008f;
            float hv = v1 >= v0 ? 0.0008f : -0.0008f;
            float pu0 = sprite.getU0() + du * (u0 + hu);
            float pu1 = sprite.getU0() + du * (u1 - hu);
            float pv0 = sprite.getV0() + dv * (v0 + hv);
            float pv1 = sprite.getV0() + dv * (v1 - hv);
            vertex(centre.x - right.x + up.x, centre.y - right.y + up.y, centre.z - right.z + up.z,
                pu0, pv0, colour, alpha);
            vertex(centre.x + right.x + up.x, centre.y + right.y + up.y, centre.z + right.z + up.z,
                pu1, pv0, colour, alpha);
            vertex(centre.x + right.x - up.x, centre.y + right.y - up.y, centre.z + right.z - up.z,
                pu1, pv1, colour, alpha);
            vertex(centre.x - right.x - up.x, centre.y - right.y - up.y, centre.z - right.z - up.z,
                pu0, pv1, colour, alpha);
            quads++;
        }

        /** A sprite quad that always faces the camera, at a point measured from the anchor. */
        void billboard(Vec3 at, float size, TextureAtlasSprite sprite, int colour, float alpha) {
            billboard(scratch.set((float) (at.x - camera.x), (float) (at.y - camera.y), (float) (at.z - camera.z)),
                size, sprite, colour, alpha);
        }

        /** A sprite quad that always faces the camera, at a point already relative to the camera. */
        void billboard(Vector3f at, float size, TextureAtlasSprite sprite, int colour, float alpha) {
            if (alpha <= 0.004f) {
                return;
            }
            float half = size / 2f;
            int argb = argb(colour, alpha);
            // The lower corners take v1, so the sprite stands upright on screen.
            put(at.x - right.x * half - up.x * half, at.y - right.y * half - up.y * half,
                at.z - right.z * half - up.z * half, u0(sprite), v1(sprite), argb);
            put(at.x + right.x * half - up.x * half, at.y + right.y * half - up.y * half,
                at.z + right.z * half - up.z * half, u1(sprite), v1(sprite), argb);
            put(at.x + right.x * half + up.x * half, at.y + right.y * half + up.y * half,
                at.z + right.z * half + up.z * half, u1(sprite), v0(sprite), argb);
            put(at.x - right.x * half + up.x * half, at.y - right.y * half + up.y * half,
                at.z - right.z * half + up.z * half, u0(sprite), v0(sprite), argb);
            quads++;
        }

        /**
         * A quad stretched from {@code from} to {@code to} and turned towards the camera, with its own
         * width and alpha at each end.
         */
        void ribbon(Vec3 from, Vec3 to, float widthFrom, float widthTo, TextureAtlasSprite sprite,
                    int colour, float alphaFrom, float alphaTo) {
            Vector3f a = new Vector3f((float) (from.x - camera.x), (float) (from.y - camera.y),
                (float) (from.z - camera.z));
            Vector3f b = new Vector3f((float) (to.x - camera.x), (float) (to.y - camera.y),
                (float) (to.z - camera.z));
            Vector3f along = new Vector3f(b).sub(a);
            Vector3f toward = new Vector3f(a).add(b).mul(0.5f);
            // Perpendicular to the beam and to the line of sight to its middle, so the ribbon
            // faces the camera.
            Vector3f across = along.cross(toward, new Vector3f());
            float length = across.length();
            // Nothing is drawn when looking straight along the beam or when the beam has no
            // length.
            if (length < 1e-6f) {
                return;
            }
            across.div(length);
            float wa = widthFrom / 2f;
            float wb = widthTo / 2f;
            int argbA = argb(colour, alphaFrom);
            int argbB = argb(colour, alphaTo);
            put(a.x - across.x * wa, a.y - across.y * wa, a.z - across.z * wa, u0(sprite), v0(sprite), argbA);
            put(a.x + across.x * wa, a.y + across.y * wa, a.z + across.z * wa, u1(sprite), v0(sprite), argbA);
            put(b.x + across.x * wb, b.y + across.y * wb, b.z + across.z * wb, u1(sprite), v1(sprite), argbB);
            put(b.x - across.x * wb, b.y - across.y * wb, b.z - across.z * wb, u0(sprite), v1(sprite), argbB);
            quads++;
        }

        private void vertex(double x, double y, double z, float u, float v, int colour, float alpha) {
            // The subtraction is done in double before the cast, so coordinates far from the world
            // origin keep their precision.
            put((float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z), u, v, argb(colour, alpha));
        }

        private void put(float x, float y, float z, float u, float v, int argb) {
            if (builder != null) {
                builder.addVertex(x, y, z).setUv(u, v).setColor(argb);
                return;
            }
            boolean floor = MomentCanvas.toFloor;
            ByteBuffer out = floor ? floorRaw : raw;
            if (out.remaining() < STRIDE) {
                /* Grown rather than failing in the middle of a build. */
                ByteBuffer bigger = ByteBuffer.allocateDirect(out.capacity() * 2).order(ByteOrder.nativeOrder());
                out.flip();
                bigger.put(out);
                // The grown buffer has to be stored back in the static field, because draw() reads
                // raw and floorRaw again after the build to flip and upload them.
                if (floor) {
                    floorRaw = bigger;
                } else {
                    raw = bigger;
                }
                out = bigger;
            }
            /* Position, UV, then the colour as ABGR. */
            out.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v).putInt(ARGB.toABGR(argb));
        }

        private static int argb(int colour, float alpha) {
            // Alpha is clamped to 0..1 and rounded, so 0.5 gives 128. The colour's own top byte is
            // dropped.
            int a = Math.round(Mth.clamp(alpha, 0f, 1f) * 255f);
            return a << 24 | colour & 0xFFFFFF;
        }
    }

}
