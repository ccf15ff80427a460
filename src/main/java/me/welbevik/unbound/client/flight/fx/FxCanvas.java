package me.welbevik.unbound.client.flight.fx;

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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.space.FxCraft;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The flight effects drawn into the WORLD: mote streaks around the camera, nozzle flames and exhaust trails on every craft,
 * and reentry plasma and landing cues on the craft the director fed us.
 *
 * <p>All of it is camera-facing quads collected into ONE {@link BufferBuilder} and drawn with a single additive
 * {@code position_tex_color} pass. Additive blending means every sprite is tinted at build time.
 */
final class FxCanvas {

    private FxCanvas() {}

    /**
     * Depth is tested but never written, and culling is off, so overlapping additive quads always
     * add up and show from either side.
     */
    private static final RenderPipeline ADD = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/flight_fx"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    // === The starfield ===
    //
    // 720 motes in a box around the camera, in camera-relative coordinates. They WRAP (leaving through any face re-enters
    // through the opposite one, with the other two axes re-rolled) and they MOVE against the camera's own travel plus the
    // flight speed, so the field streams past. The distance fade swallows every wrap, so re-rolls never pop.
    private static final int MOTES = 720;
    private static final float[] MX = new float[MOTES];
    private static final float[] MY = new float[MOTES];
    private static final float[] MZ = new float[MOTES];
    private static final float[] SEED = new float[MOTES];
    private static boolean seeded;
    private static float box = 26f;
    private static @Nullable Vec3 lastCamera;

    private static final RandomSource RANDOM = RandomSource.create(1234L);
    // Apparent speed and direction of the field, kept for frames without a time step.
    private static float lastSpeed;
    private static final Vector3f lastAlong = new Vector3f();

    // === The craft trails ===
    //
    // Every nozzle drags a short ribbon of its own recent positions. Points are stored in WORLD space so a ribbon hangs where
    // the burn was; they age out after TRAIL_LIFE seconds. A WeakHashMap means a despawned craft never leaks its trail.
    private static final Map<Entity, List<Trail>> TRAILS = new WeakHashMap<>();
    private static final float TRAIL_LIFE = 1.6f;

    // One grow-only GPU buffer for the quads, reused every frame.
    private static @Nullable ByteBufferBuilder bytes;
    private static @Nullable GpuBuffer previous;
    private static boolean broken;
    static boolean disabled;
    static int drawn;

    private record Dot(Vector3f at, float time) {}

    private static final class Trail {
        final ArrayList<Dot> dots = new ArrayList<>();
    }

    static void draw(GpuTextureView view, @Nullable GpuTextureView depth, Matrix4f view3d, Vec3 camera) {
        if (broken || disabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            TextureAtlas particles = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            // The CPU-side vertex store is made once at 256 KiB and reused. Only the GPU buffer
            // below is resized.
            if (bytes == null) bytes = new ByteBufferBuilder(1 << 18);
            BufferBuilder b = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            var paint = new Paint(b, particles, camera, mc);
            // This counts the quads emitted this frame.
            drawn = 0;
            motes(paint, camera);
            crafts(paint, mc);
            // This must come after motes(), which reads the previous frame's camera to work out
            // the travel.
            lastCamera = camera;

            try (MeshData mesh = b.build()) {
                // With no quads there is no mesh, and the pass is skipped.
                if (mesh == null) return;
                int indices = mesh.drawState().indexCount();
                ByteBuffer data = mesh.vertexBuffer();
                int size = data.remaining();
                if (previous == null || previous.size() < size) {
                    if (previous != null) previous.close();
                    // Grow-only: the first buffer is at least 64 KiB, and after that each one at
                    // least doubles. For example, 65536 bytes held and 70000 needed gives
                    // max(70000, 131072) = 131072.
                    long fit = Math.max(size, previous == null ? 1L << 16 : previous.size() * 2L);
                    previous = RenderSystem.getDevice().createBuffer(() -> "Flight effects", 40, fit);
                }
                GpuBuffer buffer = previous;
                // Only the bytes built this frame are uploaded. The rest of the larger buffer is
                // left as it was.
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, size), data);

                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Flight effects", view, Optional.empty(), depth, OptionalDouble.empty())) {
                    RenderSystem.AutoStorageIndexBuffer shape = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                    pass.setPipeline(RenderSystem.getCompiledPipeline(ADD));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                            .writeTransform(view3d, new Vector4f(1, 1, 1, 1)));
                    pass.setUniform("Sampler0", particles.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                    pass.setVertexBuffer(0, buffer.slice());
                    // Quads use a shared sequential index buffer that is sized to this frame's
                    // index count.
                    pass.setIndexBuffer(shape.getBuffer(indices), shape.type());
                    pass.drawIndexed(indices, 1, 0, 0, 0);
                }
            }
        } catch (RuntimeException e) {
            // This flag is only ever set here, so one failed frame turns the world effects off for
            // the rest of the session instead of throwing every frame.
            broken = true;
            ModCommon.LOGGER.warn("Flight effects in the world are switched off: they could not be drawn", e);
        }
    }

    private static void motes(Paint paint, Vec3 camera) {
        float alive = FxDirector.alive;
        if (alive < 0.01f) { lastCamera = null; return; }

        // With no atmosphere at all, the field is treated as full space whatever the director's
        // space value says.
        float space = Math.max(FxDirector.space, FxDirector.atmosphere == 0 ? 1f : 0f);
        float tunnel = FxDirector.tunnel;

        // Atmosphere tightens the box; space opens it out.
        float want = Mth.lerp(space, 14f, 18f);
        // Re-seeding happens on the first call and after that only when the wanted box is more
        // than 3 units from the current one. The lerp spans 14 to 18, so a small drift in space
        // never re-rolls the whole field.
        if (!seeded || Math.abs(want - box) > 3f) {
            box = want;
            for (int i = 0; i < MOTES; i++) {
                MX[i] = (RANDOM.nextFloat() * 2 - 1) * box;
                MY[i] = (RANDOM.nextFloat() * 2 - 1) * box;
                MZ[i] = (RANDOM.nextFloat() * 2 - 1) * box;
                SEED[i] = RANDOM.nextFloat();
            }
            seeded = true;
        }

        // === Integrate travel ===
        float dt = FxDirector.dt;
        Vector3f along = paint.forward;
        Vector3f move = new Vector3f();
        if (lastCamera != null) {
            Vec3 delta = camera.subtract(lastCamera);
            // A teleport or dimension hop must not fling every star across the sky at once.
            if (delta.lengthSqr() < 3600.0) move.set((float) delta.x, (float) delta.y, (float) delta.z);
        }
        float aboard = 0f;
        if (FlightFx.manualOn()) aboard += FxDirector.speed;
        float pull = aboard + tunnel * 520f;
        move.add(new Vector3f(along).mul(pull * dt));
        float displacement = move.length();

        // How fast the field moves past the camera this frame.
        float observed;
        // On frames without a time step, the last speed is kept so the streaks don't snap back to
        // points. lastAlong is only updated when the field moved enough to normalise the step.
        if (dt > 0.0001f) {
            observed = displacement / dt;
            lastSpeed = observed;
            if (displacement > 1.0e-4f) lastAlong.set(move).div(displacement);
        } else {
            observed = lastSpeed;
        }

        for (int i = 0; i < MOTES; i++) {
            // All 720 motes are moved, not only the ones drawn, so raising the star count shows
            // motes that are already in place. A wrap on X re-rolls Y and Z before they are moved,
            // so a re-rolled axis still gets this frame's travel.
            MX[i] = wrap(MX[i] - move.x, i, 0);
            MY[i] = wrap(MY[i] - move.y, i, 1);
            MZ[i] = wrap(MZ[i] - move.z, i, 2);
        }

        // With space at 1, no tunnel and a quality factor of 1, this gives 300 stars. A full
        // tunnel adds 420, which reaches the cap of 720.
        int stars = Math.min(MOTES, Math.round((Mth.lerp(space, 260f * (Num.smoothstep(0.3f, 1f, FxDirector.cruise) * (0.5f + 0.5f * FxDirector.boost)), 300f) + tunnel * 420f) * Quality.particles()));
        if (stars <= 0) return;

        Vector3f trail = new Vector3f(lastAlong);
        // Streak length grows with the apparent speed, up to a cap.
        float streak = Math.min(observed * (Mth.lerp(space, 0.14f, 0.045f) + tunnel * 0.06f), 12f + tunnel * 30f);

        FlightFx.Road road = FxDirector.road;
        TextureAtlasSprite m0 = paint.sprite("mote_0");
        TextureAtlasSprite m1 = paint.sprite("mote_1");
        TextureAtlasSprite m2 = paint.sprite("mote_2");
        TextureAtlasSprite streakSprite = paint.sprite("streak");
        Vector3f c = paint.at;
        Vector3f head = paint.tail;
        for (int i = 0; i < stars; i++) {
            c.set(MX[i], MY[i], MZ[i]);
            float d = c.length();
            // Fade in just ahead (no popping at the camera) and out toward the rim (so wraps are invisible).
            float fade = Num.smoothstep(0.9f, 2.6f, d) * (1f - Num.smoothstep(box * 0.7f, box, d));
            if (fade <= 0.01f) continue;
            float r = SEED[i];
            int tint = moteColor(road, space, r);
            float brightness = (0.55f + 0.45f * r) * fade * alive * Mth.lerp(space, 0.75f, 1f);

            // Below this the head and tail land on top of each other and the quad spins to a sliver.
            if (streak < 0.3f) {
                // Too short to streak: draw a round point.
                boolean dust = r >= 0.9f;
                // The size is held at no less than about four pixels at this depth, so far motes
                // don't shrink below a pixel and flicker.
                paint.billboard(c, Math.max(0.05f + 0.07f * r, paint.pixel * d * 4f) * (dust ? 2.2f : 1f),
                        dust ? m2 : r < 0.7f ? m0 : m1, tint, brightness);
            } else {
                head.set(trail).mul(streak * (0.6f + 0.4f * r)).add(c);
                float width = 2.0f + r * 1.5f + tunnel * 1.5f;
                paint.ribbon(c, head, Math.max(0.025f, paint.pixel * d * width), Math.max(0.025f, paint.pixel * head.length() * width),
                        streakSprite, true, tint, tint, brightness, brightness * 0.8f);
            }
        }
    }

    /** Wrap one coordinate back into the box from the opposite face, re-rolling the other two axes. */
    private static float wrap(float value, int i, int axis) {
        boolean escaped = false;
        if (value > box) { value -= 2 * box; escaped = true; }
        else if (value < -box) { value += 2 * box; escaped = true; }

        if (escaped) {
            float a = (RANDOM.nextFloat() * 2 - 1) * box;
            float b = (RANDOM.nextFloat() * 2 - 1) * box;
            switch (axis) {
                case 0 -> { MY[i] = a; MZ[i] = b; }
                case 1 -> { MX[i] = a; MZ[i] = b; }
                default -> { MX[i] = a; MY[i] = b; }
            }
            SEED[i] = RANDOM.nextFloat();
        }
        return value;
    }

    private static int moteColor(FlightFx.Road road, float space, float r) {
        if (space < 0.5f && FxDirector.tunnel < 0.1f && FxDirector.atmosphere != 0) {
            // Pale dust while still in the atmosphere.
            return 0xFFF4FAFF;
        }

        // This switch expression has no default, so any new road constant needs a case here before
        // it compiles.
        return switch (road) {
            case RIFTS -> r < 0.55f ? 0xFFB8FFDC : r < 0.9f ? 0xFFC8A0FF : 0xFFFFFFFF;
            case VENTS -> r < 0.5f ? 0xFFFFB050 : r < 0.85f ? 0xFFFFE08A : 0xFFFF6A3A;
            case PLANETS -> r < 0.6f ? 0xFFEAF6FF : r < 0.88f ? 0xFF86F2FF : 0xFFFFD584;
        };
    }

    private static void crafts(Paint paint, Minecraft mc) {
        float partial = FlightFx.framePartial();
        float now = FxDirector.seconds;
        FlightFx.Feed source = FlightFx.source();

        for (Entity entity : mc.level.entitiesForRendering()) {
            // Crafts more than 192 blocks from the camera are skipped entirely, and so are their
            // trails.
            if (!(entity instanceof FxCraft fx) || entity.distanceToSqr(paint.camera) > 192.0 * 192.0) continue;
            boolean mine = source != null && source.craft == entity;
            int engine = fx.fxEngine();
            // While we fly it by hand, the engine state comes from the feed.
            if (mine && FlightFx.manualOn()) engine = source.boosting ? 2 : (source.speed > 0.5 || !source.landed) ? 1 : 0;

            Quaternionf rot = fx.fxOrientation(partial, new Quaternionf());
            // The craft's interpolated position, relative to the camera.
            Vector3f world = new Vector3f(
                    (float) (Mth.lerp(partial, entity.xo, entity.getX()) - paint.camera.x),
                    (float) (Mth.lerp(partial, entity.yo, entity.getY()) - paint.camera.y),
                    (float) (Mth.lerp(partial, entity.zo, entity.getZ()) - paint.camera.z));
            // A craft rotated about a raised pivot: shift the anchor by the same arm so the effects stay on the body.
            float pivotY = fx.fxPivot();
            // The pivot arm is added back and its rotated copy taken away. A zero pivot skips
            // this, which is the same as leaving the anchor unchanged.
            if (pivotY != 0f) world.add(0f, pivotY, 0f).sub(rot.transform(new Vector3f(0f, pivotY, 0f)));
            float scale = fx.fxSize();
            int flameTint = 0xFF000000 | fx.fxFlameColor();
            Vector3f aft = rot.transform(new Vector3f(0, 0, -1));

            // === Trails and flames, one per nozzle. ===
            List<Vec3> nozzles = fx.fxNozzles();
            // A trail list only grows. If a craft reports fewer nozzles later, the extra trails
            // stay stored but are no longer drawn.
            List<Trail> trails = TRAILS.computeIfAbsent(entity, e -> new ArrayList<>());
            while (trails.size() < nozzles.size()) trails.add(new Trail());
            for (int n = 0; n < nozzles.size(); n++) {
                Vec3 offset = nozzles.get(n);
                Vector3f nozzle = rot.transform(new Vector3f((float) offset.x, (float) offset.y, (float) offset.z)).add(world);
                trail(paint, trails.get(n), nozzle, aft, engine, scale, flameTint, now, mine);
                // Each nozzle's clock is offset by 0.37 s so that several flames don't flicker in
                // step. Only our own craft gets the charge term.
                if (engine > 0) flame(paint, nozzle, aft, engine, scale, flameTint, now + n * 0.37f, mine ? FxDirector.charge : 0f);
            }

            // === The reentry plasma — only on our own craft. ===
            if (mine && FxDirector.heat > 0.01f) plasma(paint, world, rot, scale, now);

            // === Near the ground: our own craft uses the feed's altitude, others with a running engine the heightmap. ===
            if (mine && source != null && !source.space && source.altitude < 14f) {
                landing(paint, world, rot, fx, scale, engine, (float) source.altitude, source.landed, now);
            } else if (!mine && engine > 0) {
                int surface = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
                float above = (float) (entity.getY() - surface);
                // Only between 1 block under and 14 blocks over the heightmap surface. Less than
                // 0.3 counts as on the ground, which hides the plumes.
                if (above < 14f && above > -1f) {
                    landing(paint, world, rot, fx, scale, engine, Math.max(0f, above), above < 0.3f, now);
                }
            }
        }
    }

    // ====================================================================================================================
    // The nozzle flame — a flame-colour body, a hot inner column and a soft glow at the throat.
    // ====================================================================================================================
    private static void flame(Paint paint, Vector3f nozzle, Vector3f aft, int engine, float scale, int tint, float now, float charge) {
        boolean afterburn = engine == 2;
        // A waver under a faster shimmer. The {@code charge} term makes the flame longer, wider, faster and whiter.
        float flicker = 1f + (0.12f + 0.10f * charge) * Mth.sin(now * (41f + 40f * charge)) + 0.08f * Mth.sin(now * 67f + 1.3f);
        float length = scale * (afterburn ? 2.7f : 1.15f) * flicker * (1f + 0.7f * charge);
        float breadth = scale * (afterburn ? 0.62f : 0.5f) * (1f + 0.25f * charge);

        int bright = mixColor(tint, 0xFFFFFFFF, 0.45f * charge);
        // The frame cycles with time; the time passed in is staggered per nozzle.
        TextureAtlasSprite frame = paint.sprite("flame_" + ((int) (now * 18f) & 3));
        // Outer body and inner column, both rooted at the throat and pointing aft.
        paint.ribbon(nozzle, new Vector3f(aft).mul(length).add(nozzle), breadth, breadth * 0.4f, frame, false, bright, bright, afterburn ? 0.95f : 0.8f, 0f);
        Vector3f crop = new Vector3f(aft).mul(length * 0.55f).add(nozzle);
        int heart = afterburn ? 0xFFE8FBFF : 0xFFFFF4D8;
        paint.ribbon(nozzle, crop, breadth * 0.45f, breadth * 0.2f, frame, false, heart, heart, 0.9f, 0f);

        // The soft glow around the nozzle.
        paint.billboard(nozzle, scale * (afterburn ? 1.5f : 1.0f) * flicker, paint.sprite("glow"), bright, afterburn ? 0.75f : 0.55f);
    }

    // ====================================================================================================================
    // Exhaust trail — a strip of camera-facing ribbons through a list of world-space points. Bright at the nozzle,
    // cooling and fading astern.
    // ====================================================================================================================
    private static void trail(Paint paint, Trail trail, Vector3f nozzle, Vector3f aft, int engine, float scale, int tint, float now, boolean mine) {
        List<Dot> dots = trail.dots;
        // For example, TRAIL_LIFE 1.6 s becomes 2.4 s while boosting and 0.64 s deep in the
        // atmosphere (space 0).
        float life = TRAIL_LIFE * (engine == 2 ? 1.5f : 1f) * Mth.lerp(FxDirector.space, 0.4f, 1f);
        // Into world space: once dropped, the exhaust stays where it was made while the ship leaves it.
        Vector3f world = new Vector3f(nozzle).add((float) paint.camera.x, (float) paint.camera.y, (float) paint.camera.z);

        // Own craft under manual flight: push the points aft with the flight speed.
        if (mine && FlightFx.manualOn() && FxDirector.speed > 0.5f) {
            Vector3f shift = new Vector3f(aft).mul(FxDirector.speed * FxDirector.dt);
            // Dot vectors are changed in place here, so a Dot's position must never be shared with
            // another vector.
            for (Dot d : dots) d.at().add(shift);
        }

        // Age out.
        dots.removeIf(d -> now - d.time() > life || d.time() > now + 1f);
        // Lay a new point only when the nozzle has actually moved on.
        float gap = 0.20f / Math.max(0.25f, Quality.particles());
        if (engine > 0 && (dots.isEmpty() || dots.getLast().at().distanceSquared(world) > gap * gap)) {
            dots.add(new Dot(world, now));
            // At most 96 points are kept, and the oldest is dropped first.
            if (dots.size() > 96) dots.removeFirst();
        }
        if (dots.size() < 2) return;

        TextureAtlasSprite sprite = paint.sprite("trail");
        Vector3f camera = new Vector3f((float) paint.camera.x, (float) paint.camera.y, (float) paint.camera.z);

        // The loop walks from the newest point to the oldest. Each segment gets its own age at
        // both ends, so the taper and fade run smoothly along the ribbon.
        for (int i = dots.size() - 1; i > 0; i--) {
            Dot a = dots.get(i);
            Dot b = dots.get(i - 1);
            float ta = Mth.clamp((now - a.time()) / life, 0f, 1f);
            float tb = Mth.clamp((now - b.time()) / life, 0f, 1f);
            // Points are world-stored; the ribbon API wants camera-relative.
            Vector3f pa = new Vector3f(a.at()).sub(camera);
            Vector3f pb = new Vector3f(b.at()).sub(camera);
            // Tapers as it ages.
            float start = scale * 0.20f * (1f - ta * 0.6f);
            float end = scale * 0.20f * (1f - tb * 0.6f);
            // Fade out close to the camera.
            float fade = Num.smoothstep(4f, 14f, pa.length());
            float fadeB = Num.smoothstep(4f, 14f, pb.length());
            paint.ribbon(pa, pb, start, end, sprite, true,
                    mixColor(mixColor(0xFFFFFFFF, tint, 0.45f), tint, Math.min(1f, ta * 4f)),
                    mixColor(mixColor(0xFFFFFFFF, tint, 0.45f), tint, Math.min(1f, tb * 4f)),
                    (1f - ta) * (1f - ta) * 0.45f * fade, (1f - tb) * (1f - tb) * 0.45f * fadeB);
        }
    }

    // ====================================================================================================================
    // Reentry plasma — glow shells at the nose and a ring of plasma ribbons streaming aft around the hull, all driven by
    // the director's heat and anchored to the hull so they follow the ship as it rolls.
    // ====================================================================================================================
    private static void plasma(Paint paint, Vector3f center, Quaternionf rot, float scale, float now) {
        float heat = FxDirector.heat * FxDirector.alive;
        // The colours depend on the road the heat comes from.
        int core, halo, ember, deep;
        switch (FxDirector.heatRoad) {
            case RIFTS -> {
                // Rifts use the sampled heat colour when there is one.
                int flow = FxDirector.heatColor != 0 ? FxDirector.heatColor : 0xFFA070FF;
                core = flow;
                halo = mixColor(flow, 0xFFFFFFFF, 0.6f);
                ember = flow;
                deep = mixColor(flow, 0xFF000000, 0.4f);
            }
            case VENTS -> { core = 0xFFFF6A20; halo = 0xFFFFD890; ember = 0xFFFF7A28; deep = 0xFFB02008; }
            case PLANETS -> { core = 0xFFFF9A40; halo = 0xFFFFF4D0; ember = 0xFFFFA040; deep = 0xFFFF4A10; }
            // Any other heat road throws, and draw() catches it and switches every world effect
            // off.
            default -> throw new IllegalStateException();
        }
        // The glow shells ahead of the nose.
        Vector3f nose = rot.transform(new Vector3f(0, scale * 0.5f, scale * 1.8f)).add(center);
        float shell = scale * (4.5f + 2.5f * heat);
        paint.billboard(nose, shell, paint.sprite("glow"), core, 0.42f * heat);
        paint.billboard(nose, scale * 2.2f, paint.sprite("glow"), halo, 0.75f * heat);

        // Sixteen plasma ribbons circling the hull, driven by the shared clock.
        Vector3f aft = rot.transform(new Vector3f(0, 0, -1));
        for (int i = 0; i < 16; i++) {
            float phase = (i / 16f) * (float) Math.PI * 2f + now * 0.7f;
            float ring = scale * (1.0f + 0.35f * Mth.sin(now * 9f + i));
            // Even ribbons start further forward along the hull than odd ones.
            float longitudinal = ((i & 1) == 0 ? scale * 1.4f : scale * 0.4f);
            Vector3f anchor = rot.transform(new Vector3f(Mth.cos(phase) * ring, scale * 0.5f + Mth.sin(phase) * ring * 0.6f, longitudinal)).add(center);
            float length = scale * (3.0f + 3.0f * heat) * (0.75f + 0.5f * Mth.sin(now * 13f + i * 2.1f));
            paint.ribbon(anchor, new Vector3f(aft).mul(length).add(anchor), scale * 1.2f, scale * 0.4f,
                    paint.sprite("plasma_" + ((int) (now * 16f) + i & 3)), false,
                    (i % 3) == 0 ? halo : ember, deep, 0.9f * heat, 0f);
        }
    }

    // ====================================================================================================================
    // Landing cues — retro plumes under the hull that grow as the ground comes closer, and blinking hull lights.
    // ====================================================================================================================
    private static void landing(Paint paint, Vector3f center, Quaternionf rot, FxCraft fx, float scale, int engine, float above, boolean grounded, float now) {
        // 0 at 14 blocks up or more, 1 on the ground. At 7 blocks it is 0.5.
        float close = 1f - Mth.clamp(above / 14f, 0f, 1f);

        // Retro plumes — a downward ribbon and glow at each of four corners under the hull.
        if (engine > 0 && !grounded) {
            Vector3f down = new Vector3f(0, -1, 0);
            for (int g = 0; g < 4; g++) {
                float gx = ((g & 1) == 0 ? -0.8f : 0.8f) * scale;
                float gz = ((g & 2) == 0 ? -0.8f : 0.8f) * scale;
                Vector3f foot = rot.transform(new Vector3f(gx, 0.15f, gz)).add(center);
                // The length is capped at the height above ground plus 0.4, so a plume never
                // reaches far below the surface.
                float length = Math.min(above + 0.4f, scale * (0.8f + 0.6f * close));
                paint.ribbon(foot, new Vector3f(down).mul(length).add(foot), scale * 0.45f, scale * 0.3f,
                        paint.sprite("flame_" + ((int) (now * 20f) + g & 3)), false,
                        0xFF9EE8FF, 0xFF5AB0FF, 0.75f * close, 0f);
                paint.billboard(foot, scale * 0.8f, paint.sprite("glow"), 0xFFB8F0FF, 0.5f * close);
            }
        }

        // The hull lights. No authored lights means a default triangle.
        List<Vec3> lights = fx.fxLights();
        if (lights.isEmpty()) lights = List.of(new Vec3(scale * 1.2, 0.3, 0), new Vec3(-scale * 1.2, 0.3, 0), new Vec3(0, 0.5, -scale * 1.3));

        // One blink cycle lasts 1 / 1.2, about 0.83 s.
        float blink = (now * 1.2f) % 1f;
        for (int i = 0; i < lights.size(); i++) {
            Vector3f at = rot.transform(new Vector3f((float) lights.get(i).x, (float) lights.get(i).y, (float) lights.get(i).z)).add(center);
            int colour = i == 0 ? 0xFFFF4040 : i == 1 ? 0xFF40FF70 : 0xFFFFFFFF;
            // The first two lights are bright for half the cycle; the rest flash briefly at its end.
            float strength = i >= 2 ? (blink > 0.85f ? 1f : 0.15f) : (blink < 0.5f ? 1f : 0.25f);
            // Fade lights out close to the camera.
            float fade = Mth.clamp((at.length() - 1.5f) / 2.5f, 0f, 1f);
            paint.billboard(at, 0.9f, paint.sprite("glow"), colour, strength * 0.9f * fade);
        }
    }

    private static int mixColor(int a, int b, float toB) {
        int r = Math.round(Mth.lerp(toB, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(toB, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(toB, a & 0xFF, b & 0xFF));
        // The alpha of both inputs is dropped, and the result is always opaque.
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    // ====================================================================================================================
    // Paint — camera-basis quad emission. Everything downstream of here is pure geometry + colour.
    // ====================================================================================================================
    private static final class Paint {
        final BufferBuilder builder;
        final TextureAtlas atlas;
        final Vec3 camera;
        final Vector3f forward;
        final Vector3f right;
        final Vector3f up;
        /** World units spanned by one screen pixel at unit depth. */
        final float pixel;
        /** Scratch vectors reused between quads. */
        final Vector3f at = new Vector3f();
        final Vector3f tail = new Vector3f();
        private final Vector3f axis = new Vector3f();
        private final Vector3f middle = new Vector3f();
        private final Vector3f side = new Vector3f();
        private final Map<String, TextureAtlasSprite> sprites = new HashMap<>();

        Paint(BufferBuilder builder, TextureAtlas atlas, Vec3 camera, Minecraft mc) {
            this.builder = builder;
            this.atlas = atlas;
            this.camera = camera;
            Quaternionf view = mc.gameRenderer.mainCamera().rotation();
            forward = view.transform(new Vector3f(0, 0, -1));
            right = view.transform(new Vector3f(1, 0, 0));
            up = view.transform(new Vector3f(0, 1, 0));
            float fov = mc.gameRenderer.mainCamera().getFov();
            int height = Math.max(1, mc.getWindow().getHeight());
            // For example, a 70° field of view on a 1080-pixel-high window gives 2 * tan(35°) /
            // 1080, about 0.0013 units per pixel at unit depth.
            pixel = 2f * (float) Math.tan(fov * ((float) Math.PI / 180f) / 2f) / height;
        }

        TextureAtlasSprite sprite(String name) {
            // Sprites are looked up once per frame, because a new Paint is built for each draw.
            return sprites.computeIfAbsent(name, n -> atlas.getSprite(ModCommon.id("flight/" + n)));
        }

        /** Screen-facing quad: motes, glows, indicator lights. */
        void billboard(Vector3f at, float size, TextureAtlasSprite sprite, int tint, float alpha) {
            // Quads under about one step of 8-bit alpha are skipped because they would add
            // nothing.
            if (alpha <= 0.004f) return;
            float h = size / 2f;
            int color = withAlpha(tint, alpha);
            vertex(at.x - right.x * h - up.x * h, at.y - right.y * h - up.y * h, at.z - right.z * h - up.z * h, sprite.getU0(), sprite.getV1(), color);
            vertex(at.x + right.x * h - up.x * h, at.y + right.y * h - up.y * h, at.z + right.z * h - up.z * h, sprite.getU1(), sprite.getV1(), color);
            vertex(at.x + right.x * h + up.x * h, at.y + right.y * h + up.y * h, at.z + right.z * h + up.z * h, sprite.getU1(), sprite.getV0(), color);
            vertex(at.x - right.x * h + up.x * h, at.y - right.y * h + up.y * h, at.z - right.z * h + up.z * h, sprite.getU0(), sprite.getV0(), color);
            drawn++;
        }

        /** Quad between two points, spread across the view direction; {@code mirror} swaps the texture's axes. */
        void ribbon(Vector3f a, Vector3f b, float widthA, float widthB, TextureAtlasSprite sprite, boolean mirror, int colorA, int colorB, float alphaA, float alphaB) {
            if (alphaA <= 0.004f && alphaB <= 0.004f) return;
            // The side vector is the segment crossed with its midpoint, and the midpoint is the
            // camera-relative line of sight, so the width lies across both the segment and the
            // view. A segment pointing straight at the camera gives a near-zero cross product and
            // is skipped below.
            Vector3f view = axis.set(b).sub(a).cross(middle.set(a).add(b).mul(0.5f), side);
            float length = view.length();
            if (length < 1.0e-6f) return;
            view.div(length);
            float ha = widthA / 2f;
            float hb = widthB / 2f;
            int ca = withAlpha(colorA, alphaA);
            int cb = withAlpha(colorB, alphaB);
            if (mirror) {
                vertex(a.x - view.x * ha, a.y - view.y * ha, a.z - view.z * ha, sprite.getU1(), sprite.getV0(), ca);
                vertex(a.x + view.x * ha, a.y + view.y * ha, a.z + view.z * ha, sprite.getU1(), sprite.getV1(), ca);
                vertex(b.x + view.x * hb, b.y + view.y * hb, b.z + view.z * hb, sprite.getU0(), sprite.getV1(), cb);
                vertex(b.x - view.x * hb, b.y - view.y * hb, b.z - view.z * hb, sprite.getU0(), sprite.getV0(), cb);
            } else {
                vertex(a.x - view.x * ha, a.y - view.y * ha, a.z - view.z * ha, sprite.getU0(), sprite.getV0(), ca);
                vertex(a.x + view.x * ha, a.y + view.y * ha, a.z + view.z * ha, sprite.getU1(), sprite.getV0(), ca);
                vertex(b.x + view.x * hb, b.y + view.y * hb, b.z + view.z * hb, sprite.getU1(), sprite.getV1(), cb);
                vertex(b.x - view.x * hb, b.y - view.y * hb, b.z - view.z * hb, sprite.getU0(), sprite.getV1(), cb);
            }
            drawn++;
        }

        private void vertex(float x, float y, float z, float u, float v, int color) {
            builder.addVertex(x, y, z).setUv(u, v).setColor(color);
        }

        private static int withAlpha(int tint, float alpha) {
            // The tint's own alpha is replaced, and alpha is clamped to 0..1 before it is scaled
            // to 0..255.
            return Math.round(Mth.clamp(alpha, 0f, 1f) * 255f) << 24 | (tint & 0xFFFFFF);
        }
    }
}
