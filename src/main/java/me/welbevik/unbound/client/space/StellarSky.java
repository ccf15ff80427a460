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
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.epilogue.Overlook;
import me.welbevik.unbound.space.stellar.PlaceStars;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarField;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The sky of the star places: a nebula sphere, a baked backdrop of dim stars, and a live mesh of cloud puffs, field
 * bodies and bright stars that is rebuilt as the player moves.
 */
public final class StellarSky {
    private StellarSky() {}

    /**
     * Whether the stellar sky is built and drawn.
     */
    public static boolean enabled = true;

    /**
     * The radius the backdrop star sizes are measured against.
     */
    private static final float RADIUS = 100;

    private static final int AROUND = 72, ACROSS = 36;
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/stellar_sky"))
            .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false).build();

    /**
     * Like {@link #PIPELINE}, but blended as light.
     */
    private static final RenderPipeline GLOW = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(ModCommon.id("pipeline/stellar_sky_glow"))
            .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false).build();

    /**
     * The place whose sky is built.
     */
    private static @Nullable StarPlace builtPlace;

    /**
     * A soft cloud billboard, placed relative to the place's centre.
     *
     * @param local Its position relative to the place's centre.
     */
    record Puff(Vec3 local, float size, float stretch, float turn, int cell, int tint, float alpha,
                        boolean dark) {}

    /**
     * A range of the live mesh drawn with one pipeline and one texture.
     *
     * @param puffs If it samples the puff sheet rather than the celestials atlas.
     */
    record Part(int from, int quads, boolean glow, boolean puffs) {}

    private static int builtQuality = -1;

    /**
     * The canvas sprite the built meshes use.
     */
    private static @Nullable TextureAtlasSprite builtFor;

    /**
     * The nebula, built on a worker.
     */
    private static @Nullable CompletableFuture<int[]> pending;
    private static @Nullable StarPlace pendingPlace;
    private static int pendingWidth;

    /**
     * The finished nebula and the place it belongs to.
     */
    private static @Nullable DynamicTexture nebula;
    private static @Nullable StarPlace nebulaPlace;

    /**
     * The puff sheet, built once and kept until {@link #close()}.
     */
    private static @Nullable DynamicTexture puffSheet;

    private static @Nullable GpuBuffer sphere, backdrop, live;

    private static int sphereIndices, backdropIndices;
    private static @Nullable ByteBufferBuilder liveBytes;
    private static int liveAge;
    private static @Nullable StarPlace liveFor;
    /**
     * The ranges of the live mesh, in drawing order.
     */
    private static final List<Part> PARTS = new ArrayList<>();
    private static final List<Puff> PUFFS = new ArrayList<>();
    private static long shownAt;
    public static int liveQuads;
    public static long liveNanos;

    /**
     * The place whose sky shows, if any.
     *
     * @param level          The level whose sky is being asked for.
     */
    public static @Nullable StarPlace place(@Nullable ClientLevel level) {
        if (level == null) return null;
        if (Overlook.is(level.dimension())) return Overlook.PLACE;
        if (!StarPlaces.is(SpaceEye.space(level))) return null;
        Vec3 p = SpaceEye.position();
        return StarPlaces.at(p.x, p.z);
    }

    static {
        MomentScene.source(StellarSky::scene);
    }

    /**
     * Adds the jump charge grading and the place's light to the moment mix.
     */
    private static void scene(MomentScene.Mix mix, ClientLevel level, Vec3 eye, float dt) {
        SpaceMap.Body coming = ShipJumpClient.charging();

        if (StarPlaces.isTarget(coming)) {
            float charge = ShipJumpClient.charge();
            StarPlace into = StarPlaces.destination(coming);
            // When the destination is unknown, a fixed warm tint is used.
            mix.grade(0.4f * charge, 0.55f * charge, into == null ? 0xFFE8B0 : into.tint());
            // The rumble grows with the square of the charge; half charge gives 0.125.
            mix.rumble(charge * charge * 0.5f);
        }

        if (Overlook.is(level.dimension())) {
            mix.light(OverlookSky.LOOK.light(), OverlookSky.LOOK.lightTint());
            return;
        }

        if (!StarPlaces.is(level.dimension())) return;

        StarPlace place = StarPlaces.at(eye.x, eye.z);
        StellarLook look = StellarLook.of(place);

        if (look != null) {
            mix.light(look.light(), look.lightTint());
        } else if (place != null) {
            mix.light(place == StarPlaces.ORION ? 0.5f : 0.42f, place == StarPlaces.ORION ? 0xFFA0B4 : 0x9CC0FF);
        }
    }

    /**
     * Keeps every mesh, texture and worker job in step with what the player can see now.
     *
     * @param level The render level, if there is one.
     */
    public static void prepare(@Nullable ClientLevel level) {
        // A disabled sky is handled like having no place.
        StarPlace place = enabled ? place(level) : null;

        if (place == null) {
            closeLive();
            // A full close happens only on leaving star space. Between places, the textures and
            // the puff sheet are kept.
            if (builtPlace != null && level != null && !StarPlaces.is(SpaceEye.space(level))) close();
            return;
        }

        try {
            TextureAtlasSprite canvas = Minecraft.getInstance().getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.CELESTIALS).getSprite(ModCommon.id("canvas"));
            int quality = Quality.version();

            // Backdrop and live meshes bake the canvas sprite's UVs, so a different sprite
            // instance, for example after an atlas reload, forces a rebuild.
            if (place != builtPlace || quality != builtQuality || canvas != builtFor) {
                // closePlace() keeps the nebula, so going back to a place whose nebula is already
                // finished draws nothing new.
                closePlace();
                builtPlace = place;
                builtQuality = quality;
                builtFor = canvas;
                buildSphere();
                buildBackdrop(place, canvas);
                buildPuffs(place);
                request(place);
            }

            /*
             * Built once and kept until close().
             */
            if (puffSheet == null) puffSheet = SkyMesh.texture("stellar puffs", StellarNebula.puffs(), 512, 512);

            // The job is done, so join() does not block. Pending is cleared before any new
            // request, because request() starts nothing while a job is pending.
            if (pending != null && pending.isDone()) {
                CompletableFuture<int[]> done = pending;
                pending = null;
                int[] pixels = done.join();

                // Compared by identity. The nebula is only kept if it was drawn for the place
                // showing now.
                if (pendingPlace == place) {
                    if (nebula != null) nebula.close();
                    nebula = SkyMesh.texture("stellar nebula " + place.id(), pixels, pendingWidth, pendingWidth / 2);
                    nebulaPlace = place;
                    shownAt = Util.getMillis();
                } else {
                    /*
                     *  The place changed while the nebula was being drawn. Draw it for the place that is.
                     */
                    pendingPlace = null;
                    request(place);
                }
            }

            /*
             * Rebuilt every few frames (the quality setting, at most three), and at once on a new place.
             */
            if (live == null || place != liveFor || ++liveAge >= Math.min(Quality.skyEvery(), 3)) {
                long then = System.nanoTime();
                buildLive(place, canvas, level);
                liveNanos = System.nanoTime() - then;
                liveAge = 0;
                liveFor = place;
            } else {
                liveNanos = 0;
            }
        } catch (RuntimeException e) {
            ModCommon.LOGGER.warn("Stellar sky could not be built", e);
            closeLive();
        }
    }

    /**
     * Ask for this place's nebula, unless it is already there or another one is being drawn.
     *
     * @param place The sky that is wanted.
     */
    public static void request(StarPlace place) {
        // Only one nebula job runs at a time. A request for another place made meanwhile is picked
        // up when the running job finishes.
        if ((nebulaPlace == place && nebula != null) || pending != null) return;

        // The nebula is twice as wide as it is tall, which matches the sphere's 72 by 36 grid of
        // 5° cells.
        int width = Quality.high() ? 2048 : 1024;
        pendingPlace = place;
        pendingWidth = width;
        // The job captures place and width as locals, so later changes to the static fields do not
        // affect it.
        pending = CompletableFuture.supplyAsync(() -> {
            long then = System.currentTimeMillis();
            StellarLook look = StellarLook.of(place);
            int[] pixels = look != null ? look.nebula(width, width / 2)
                    : place == StarPlaces.ORION
                    ? StellarNebula.orion(width, width / 2, StarField.TRAPEZIUM.normalize())
                    : StellarNebula.pleiades(width, width / 2, StellarLooks.pleiadesLights());
            ModCommon.LOGGER.debug("Stellar sky of {} drawn in {} ms ({}x{})", place.id(), System.currentTimeMillis() - then, width, width / 2);
            return pixels;
        });
    }

    /**
     * The nebula sphere: a grid of quads, baked once per place.
     */
    private static void buildSphere() {
        // The sphere has 72 × 36 = 2592 quads of four vertices each.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                4 * AROUND * ACROSS * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder buffer = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

            for (int i = 0; i < ACROSS; i++) {
                for (int j = 0; j < AROUND; j++) {
                    // u runs once around the sphere and v from pole to pole.
                    float u0 = (float) j / AROUND, u1 = (j + 1f) / AROUND;
                    float v0 = (float) i / ACROSS, v1 = (i + 1f) / ACROSS;
                    SkyMesh.corner(buffer, u0, v0);
                    SkyMesh.corner(buffer, u0, v1);
                    SkyMesh.corner(buffer, u1, v1);
                    SkyMesh.corner(buffer, u1, v0);
                }
            }

            try (MeshData mesh = buffer.buildOrThrow()) {
                sphereIndices = mesh.drawState().indexCount();
                sphere = RenderSystem.getDevice().createBuffer(() -> "Stellar sky sphere", 32, mesh.vertexBuffer());
            }
        }
    }

    /**
     * The dim backdrop stars, as dots on the unit sphere, baked once per place.
     *
     * @param place          The place whose sky is built.
     * @param canvas         The sprite whose centre the dots sample.
     */
    private static void buildBackdrop(StarPlace place, TextureAtlasSprite canvas) {
        boolean orion = place == StarPlaces.ORION;
        StellarLook look = StellarLook.of(place);
        // Counts are scaled by the distance setting and rounded.
        int stars = Math.round((look != null ? look.backdropStars() : orion ? 1500 : 3400) * Quality.distance());
        int[] palette = orion
                ? new int[]{0xFFE8D8, 0xFFD0C0, 0xFFF4F0, 0xFFC0B0, 0xE8F0FF}
                : new int[]{0xFFFFFF, 0xDCE8FF, 0xBCD2FF, 0xA8C4FF, 0xE8F0FF, 0xFFF4E0};
        Vec3 gathering = orion ? StarField.TRAPEZIUM.normalize() : StellarLooks.PLEIADES_FRONT;
        // The seed comes from the place's index, so a rebuild gives the same stars.
        Random random = new Random(place.index() * 7919L + 13);
        float u = (canvas.getU0() + canvas.getU1()) / 2, v = (canvas.getV0() + canvas.getV1()) / 2;

        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(
                stars * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize())) {
            BufferBuilder buffer = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            SkyMesh mesh = new SkyMesh(buffer, u, v);
            if (look != null) look.backdrop(mesh, random, stars);
            // When the place has its own look, the look supplies the backdrop and this loop does
            // not run.
            for (int i = 0; look == null && i < stars; i++) {
                // Normalised Gaussian components give directions spread evenly over the sphere.
                Vector3f direction = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(),
                        (float) random.nextGaussian()).normalize();

                if (!orion && i % 3 != 0) {
                    /*
                     * Two thirds of the stars gather toward the front.
                     */
                    direction.lerp(new Vector3f((float) gathering.x, (float) gathering.y, (float) gathering.z),
                            0.35f + random.nextFloat() * 0.4f).normalize();
                }

                float r = random.nextFloat();
                // Squaring skews stars toward dim. Size runs from 0.05 to 0.16 and alpha from 0.32
                // to 1.
                float brightness = r * r;
                /*
                 *  Around Orion the stars dim toward the Trapezium.
                 */
                float stain = orion ? Mth.clamp(1 - (float) (direction.x * gathering.x + direction.y * gathering.y
                        + direction.z * gathering.z) * 1.2f, 0.12f, 1) : 1;
                double size = 0.05 + brightness * 0.11;

                // Sizes are divided by RADIUS because the dots sit on the unit sphere.
                mesh.dot(direction.x, direction.y, direction.z, size / RADIUS,
                        SkyMesh.argb(palette[random.nextInt(palette.length)], (0.32f + 0.68f * brightness) * stain));
            }

            try (MeshData mesh2 = buffer.buildOrThrow()) {
                backdropIndices = mesh2.drawState().indexCount();
                backdrop = RenderSystem.getDevice().createBuffer(() -> "Stellar sky stars", 32, mesh2.vertexBuffer());
            }
        }
    }

    /**
     * The cloud puffs, generated once per place from its index.
     *
     * @param place          The place whose sky is built.
     */
    private static void buildPuffs(StarPlace place) {
        PUFFS.clear();
        boolean orion = place == StarPlaces.ORION;
        Random random = new Random(place.index() * 104729L + 7);
        StellarLook look = StellarLook.of(place);

        if (look != null) {
            look.puffs(PUFFS, random);
            return;
        }

        int puffs = Quality.count(orion ? 46 : 34);
        Vec3 bars = orion ? StarField.TRAPEZIUM.normalize() : StellarLooks.PLEIADES_FRONT;

        for (int i = 0; i < puffs; i++) {
            // Scaling y by 0.55 flattens the cloud toward the horizontal.
            Vec3 direction = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.55, random.nextGaussian()).normalize();
            // Every second puff is pulled toward the front by adding 0.9 to 1.9 times that
            // direction.
            if (i % 2 == 0) direction = direction.add(bars.scale(0.9 + random.nextDouble())).normalize();
            // Distances run from 2600 to 9000; the product of two randoms favours nearer puffs.
            double distance = 2600 + random.nextDouble() * random.nextDouble() * 6400;
            Vec3 local = direction.scale(distance);
            float size = (float) (distance * (0.10 + random.nextDouble() * 0.17));

            if (orion) {
                boolean dark = i % 3 == 0;
                // Dark puffs use cells 8–11; the others use 0–3 or 12–15.
                int cell = dark ? 8 + random.nextInt(4) : i % 3 == 1 ? random.nextInt(4) : 12 + random.nextInt(4);
                int tint = dark ? 0x14070A : random.nextInt(4) == 0
                        ? 0x58D8C0 : random.nextBoolean() ? 0xFF6C8C : 0xE04468;
                // Dark puffs are never stretched.
                PUFFS.add(new Puff(local, size, dark ? 1 : 1 + random.nextFloat() * 0.6f,
                        random.nextFloat() * (float) Math.PI * 2,
                        cell, tint, dark ? 0.62f + random.nextFloat() * 0.3f : 0.1f + random.nextFloat() * 0.12f, dark));
            } else {
                // Every fourth puff uses cells 0–3, the rest 4–7.
                int cell = i % 4 == 0 ? random.nextInt(4) : 4 + random.nextInt(4);
                float turn = 0.32f + (random.nextFloat() - 0.5f) * 0.5f;
                PUFFS.add(new Puff(local, size * 1.2f, 1.5f + random.nextFloat() * 0.9f, turn, cell,
                        random.nextInt(5) == 0 ? 0xB4A0FF : 0x6C9CFF, 0.09f + random.nextFloat() * 0.11f, false));
            }
        }
    }

    /**
     * Rebuilds the live mesh: Orion's rays, the cloud puffs, the place's own overlay, the wisps, the field's bodies and
     * the bright stars, all as seen from where the player is now.
     */
    private static void buildLive(StarPlace place, TextureAtlasSprite canvas, ClientLevel level) {
        // Frees the previous buffer and clears PARTS before new ranges are added.
        closeLive();
        // The byte builder is reused across rebuilds and freed only in close().
        if (liveBytes == null) liveBytes = new ByteBufferBuilder(256 * 1024);
        BufferBuilder buffer = new BufferBuilder(liveBytes, PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        SkyMesh mesh = new SkyMesh(buffer, (canvas.getU0() + canvas.getU1()) / 2,
                (canvas.getV0() + canvas.getV1()) / 2);

        /*
         * The camera's axes, carried into space, so the spikes line up with the view.
         */
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3f upv = SpaceEye.toSpace(new Vector3f(camera.upVector()));
        Vector3f leftv = SpaceEye.toSpace(new Vector3f(camera.leftVector()));
        Vec3 up = new Vec3(upv.x(), upv.y(), upv.z());
        Vec3 left = new Vec3(leftv.x(), leftv.y(), leftv.z());

        Vec3 eye = SpaceEye.position();
        Vec3 center = place.center();

        /*
         * Seconds for the sky's motion, or zero while sky motion is off.
         */
        boolean animate = Quality.skyMotion();
        // Taking milliseconds modulo 100,000,000 keeps the time under 100,000 s, which keeps the
        // sine arguments precise. The motion jumps once each time the clock wraps.
        double time = animate ? (Util.getMillis() % 100_000_000L) / 1000.0 : 0;
        boolean orion = place == StarPlaces.ORION;
        StellarLooks.Star[] nearBy = StellarLooks.stars(place);
        StellarLook look = StellarLook.of(place);

        /*
         * Orion: faint rays around the Trapezium.
         */
        if (orion && Quality.glow()) {
            int from = mesh.quads;
            Vec3 toward = center.add(StarField.TRAPEZIUM).subtract(eye).normalize();
            Vec3[] basis = SkyMesh.basis(toward);
            int cones = Quality.count(34);
            // A fixed seed gives the rays the same layout on every rebuild; only time moves them.
            Random random = new Random(4242);

            for (int i = 0; i < cones; i++) {
                // Cones are spread evenly around the circle, each jittered by up to 0.8 of its
                // slot.
                double bearing = Math.PI * 2 * (i + random.nextDouble() * 0.8) / cones;
                double incline = Math.toRadians(26 + random.nextDouble() * 58);
                double length = Math.toRadians(1.2 + random.nextDouble() * 3.4);
                double phase = random.nextDouble() * Math.PI * 2;
                float breathe = (float) (0.55 + 0.45 * Math.sin(time * (0.12 + random.nextDouble() * 0.2) + phase));
                int tint = random.nextInt(3) == 0 ? 0xA8FFE8 : 0xFFE4C8;
                mesh.ray(toward, basis[0], basis[1], bearing + Math.sin(time * 0.021 + phase) * 0.04,
                        Math.toRadians(1.4), incline, length * 0.25, length,
                        SkyMesh.argb(tint, 0.12f * breathe), SkyMesh.argb(tint, 0));
            }

            PARTS.add(new Part(from, mesh.quads - from, true, false));
        }

        /*
         * The cloud: bright puffs first, as glow, then the dark ones. Puffs closer than 400 are skipped and fade in
         * over the next 1400.
         */
        for (int pass = 0; pass < 2; pass++) {
            int from = mesh.quads;

            for (Puff puff : PUFFS) {
                // Pass 0 takes only the bright puffs, pass 1 only the dark ones.
                if (puff.dark() != (pass == 1)) continue;
                Vec3 centre = center.add(puff.local()).subtract(eye);
                double gap = centre.length();
                // Depth is 0 at a distance of 400 and 1 at 1800; a puff 1100 away is drawn at half
                // alpha. Because puffs closer than 400 are skipped, the division below never
                // divides by zero.
                if (gap < 400) continue;

                Vec3 direction = centre.scale(1 / gap);
                double angular = Math.min(0.5, puff.size() / gap);
                float depth = (float) Mth.clamp((gap - 400) / 1400, 0, 1);
                /*
                 * Rocks slowly while sky motion is on.
                 */
                double spin = puff.turn();
                if (animate) spin += Math.sin(time * 0.01 + puff.cell()) * 0.03;
                puff(mesh, direction, angular * puff.stretch(), angular, spin, puff.cell(),
                        SkyMesh.argb(puff.tint(), puff.alpha() * depth));
            }

            // Bright puffs are drawn with glow blending, dark ones with translucent blending; both
            // sample the puff sheet.
            if (mesh.quads > from) PARTS.add(new Part(from, mesh.quads - from, pass == 0, true));
        }

        /*
         * Places with their own look add to the mesh themselves.
         */
        if (look != null) {
            // The look appends its own ranges to PARTS. The game time includes the partial tick,
            // and the render distance is passed in blocks.
            look.over(new StellarLook.Frame(mesh, eye, center, up, left, time,
                    level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false),
                    animate, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0, PARTS));
        }

        /*
         * The field's wisps, as puffs stretched along their axis, fading out as the player gets close.
         */
        if (look == null && Quality.glow()) {
        int from = mesh.quads;
        int wisp = 0;

        for (StarField.Body body : StarField.of(place).bodies()) {
            if (body.kind != StarField.Kind.WISP) continue;
            // The counter also counts wisps that are skipped by fading, so each wisp keeps its
            // sheet cell as the player moves.
            int which = ++wisp;
            Vec3 gap = new Vec3(body.x - eye.x, body.y - eye.y, body.z - eye.z);
            double distance = gap.length();

            // With size 100, a wisp is hidden within 80 blocks and fully shown beyond 240.
            float later = (float) Mth.clamp((distance - body.size * 0.8) / (body.size * 1.6), 0, 1);
            if (later <= 0) continue;

            Vec3 direction = gap.scale(1 / distance);
            /*
             * Wide along the axis as far as it crosses the view, never thinner than its second size.
             */
            Vec3[] basis = SkyMesh.basis(direction);
            // This is zero when the axis points along the view, so the wisp then falls back to its
            // second size.
            double across = body.axis().cross(direction).length();
            // Both half-sizes are capped at 0.5 rad.
            double rx = Math.min(0.5, Math.max(body.size * across, body.second) * 1.35 / distance);
            double ry = Math.min(0.5, body.second * 1.6 / distance);
            double turn = around(direction, basis, body.axis());

            puff(mesh, direction, rx, ry, turn, (orion ? 12 : 4) + which % 4,
                    SkyMesh.argb(orion ? 0xFF7CA0 : 0x78A8FF, (orion ? 0.15f : 0.19f) * later));
        }

            if (mesh.quads > from) PARTS.add(new Part(from, mesh.quads - from, true, true));
        }

        /*
         * The field's bodies, faded in from four fifths of the render distance outward.
         */
        int namedFrom = mesh.quads;
        double beyond = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        long tick = level.getGameTime();

        for (StarField.Body body : StarField.of(place).bodies()) {
            Vec3 gap = new Vec3(body.x - eye.x, body.y - eye.y, body.z - eye.z);
            double distance = gap.length();
            // With 12 chunks of render distance (192 blocks), a body is hidden inside 153.6 blocks
            // and fully shown beyond 201.6.
            float near = (float) Mth.clamp((distance - beyond * 0.8) / (beyond * 0.25), 0, 1);
            // The floor of 1 avoids dividing by zero when the eye sits on a body.
            Vec3 direction = gap.scale(1 / Math.max(1, distance));
            Vec3[] frame = SkyMesh.basis(direction);
            double radius = Math.atan2(body.size, Math.max(1, distance));

            switch (body.kind) {
                case PROPLYD -> {
                    // continue here skips to the next body, not out of the switch.
                    if (near <= 0) continue;
                    /*
                     * A bright head, and a tail along the body's axis.
                     */
                    double bearing = around(direction, frame, body.axis());
                    double length = Math.atan2(body.second, distance);

                    mesh.annulus(direction, frame[0], frame[1], 0, Math.max(radius, 0.0035) * 1.5,
                            SkyMesh.argb(0xFFC89C, 0.85f * near), SkyMesh.argb(0xFF6C70, 0), 10);
                    mesh.ray(direction, frame[0], frame[1], bearing, 0, Math.max(length, 0.01),
                            Math.max(radius, 0.003) * 0.8, 0, SkyMesh.argb(0xFF8C8C, 0.5f * near),
                            SkyMesh.argb(0xFF5C78, 0));
                }

                case COCOON -> {
                    /*
                     * Two jets along the axis, bright while the jet is firing and faint otherwise, drawn at any
                     * distance; the glowing core only when faded in.
                     */
                    double pole = around(direction, frame, body.axis());
                    // The jet length is a fixed 240 blocks, whatever the body's size.
                    double length = Math.atan2(240, distance);
                    double throat = Math.max(0.0012, Math.atan2(2.6, distance));
                    float lit = StarDrive.jetFiring(tick) ? 0.75f + 0.25f * (float) Math.sin(time * 9) : 0.12f;

                    for (int side = 0; side < 2; side++) {
                        // The second jet points the opposite way.
                        double a = pole + side * Math.PI;
                        mesh.ray(direction, frame[0], frame[1], a, radius * 0.6, length, throat * 2.6, throat * 5.0,
                                SkyMesh.argb(0x8CE8FF, 0.34f * lit), SkyMesh.argb(0x4C9CFF, 0));
                        mesh.ray(direction, frame[0], frame[1], a, radius * 0.6, length * 0.92, throat, throat * 0.6,
                                SkyMesh.argb(0xF4FFFF, 0.95f * lit), SkyMesh.argb(0xA8E8FF, 0.25f * lit));
                    }

                    if (near > 0) mesh.annulus(direction, frame[0], frame[1], 0, Math.max(radius, 0.003) * 1.4,
                            SkyMesh.argb(0xFFA070, 0.7f * near), SkyMesh.argb(0xFF5040, 0), 10);
                }

                case SISTER -> {
                    if (near <= 0) continue;
                    mesh.annulus(direction, frame[0], frame[1], 0, Math.max(radius, 0.0025) * 1.2,
                            SkyMesh.argb(0xC8607C, 0.5f * near), SkyMesh.argb(0x8040A0, 0), 10);
                }

                case ROCK, ORB -> {
                    // Rocks and orbs smaller than 12 are never drawn.
                    if (near <= 0 || body.size < 12) continue;
                    mesh.dot(direction, frame[0], frame[1], Math.max(radius, 0.0016) * 0.6,
                            SkyMesh.argb(body.kind != StarField.Kind.ORB && !orion ? 0xA8C4EC : 0x5C4038, 0.55f * near));
                }
                default -> {}
            }
        }

        for (StellarLooks.Star star : nearBy) {
            /*
             * The star's position relative to the eye.
             */
            Vec3 gap = center.add(star.local()).subtract(eye);
            Vec3 direction = gap.normalize();
            Vec3[] frame = SkyMesh.basis(direction);
            float brilliance = star.power();
            /*
             * A slight twinkle while sky motion is on.
             */
            float breath = animate ? 0.94f + 0.06f * (float) Math.sin(time * (1.3 + brilliance * 2.0) + brilliance * 40.0) : 1;
            double glare = Math.toRadians(orion ? 5.0 + brilliance * 6.0 : 3.5 + brilliance * 7.5);
            int colour = star.tint();
            int corona = look != null ? look.glowTint(star) : orion ? 0xBFF4E8 : 0x5C8CFF;
            double star_ = PlaceStars.radius(place, star.id());
            double distance = gap.length();
            // Nothing is drawn while the eye is within 2% of the star's surface.
            if (star_ > 0 && distance < star_ * 1.02) continue;

            // The star shows a disc only within 80 of its radii. The asin argument is capped below
            // 1 so it never yields NaN; at ten radii the disc is about 0.1 rad across.
            if (star_ > 0 && distance < star_ * 80) {
                /*
                 * Close enough to show a disc: the filled face, the limb going toward the corona tint, and a halo.
                 */
                double radiusAngle = Math.asin(Math.min(0.999, star_ / distance));

                int edging = Quality.high() ? 48 : 32;

                // -1 is opaque white in ARGB, so the centre of the face is white.
                mesh.annulus(direction, frame[0], frame[1], 0, radiusAngle * 0.8, -1,
                        SkyMesh.argb(colour, 1), edging);
                mesh.annulus(direction, frame[0], frame[1], radiusAngle * 0.8, radiusAngle,
                        SkyMesh.argb(colour, 1), SkyMesh.argb(corona, 0.8f), edging);
                mesh.annulus(direction, frame[0], frame[1], radiusAngle, radiusAngle * 1.8,
                        SkyMesh.argb(corona, 0.45f), SkyMesh.argb(corona, 0), edging);
            }

            if (Quality.glow()) {
                /*
                 * The soft glow around the star.
                 */
                float coreA = orion ? 0.24f : 0.42f;
                float coreB = orion ? 0.09f : 0.16f;

                mesh.annulus(direction, frame[0], frame[1], 0, glare * 0.3,
                        SkyMesh.argb(corona, coreA * brilliance * breath), SkyMesh.argb(corona, coreB * brilliance), 20);
                mesh.annulus(direction, frame[0], frame[1], glare * 0.3, glare,
                        SkyMesh.argb(corona, coreB * brilliance), SkyMesh.argb(corona, 0), 20);

                if (Quality.high()) mesh.annulus(direction, frame[0], frame[1], 0, glare * 2.2,
                        SkyMesh.argb(corona, 0.07f * brilliance), SkyMesh.argb(corona, 0), 20);
            }

            /*
             * The core.
             */
            double core = Math.toRadians(0.2 + brilliance * 0.42);

            mesh.annulus(direction, frame[0], frame[1], 0, core, -1, SkyMesh.argb(colour, 0.9f), 12);
            mesh.annulus(direction, frame[0], frame[1], core, core * 2.4,
                    SkyMesh.argb(colour, 0.75f * breath), SkyMesh.argb(colour, 0), 12);

            /*
             * Spikes along the camera's up and left axes, and fainter ones on the diagonals.
             */
            double spike = Math.toRadians(orion ? 7.0 + brilliance * 13.0 : 5.0 + brilliance * 11.0) * breath;
            double shaft = Math.toRadians(0.10 + brilliance * 0.14);

            // up and left come from the camera, so the spikes stay aligned with the screen.
            mesh.cross(direction, up, left, spike, shaft, SkyMesh.argb(colour, 0.85f), SkyMesh.argb(colour, 0));

            // up plus left has length √2, so the diagonals are normalised.
            if (Quality.glow()) mesh.cross(direction, up.add(left).normalize(), up.subtract(left).normalize(),
                    spike * 0.34, Math.toRadians(0.07 + brilliance * 0.08), SkyMesh.argb(colour, 0.5f),
                    SkyMesh.argb(colour, 0));
        }

        // Field bodies and bright stars share one glow range that samples the atlas.
        if (mesh.quads > namedFrom) PARTS.add(new Part(namedFrom, mesh.quads - namedFrom, true, false));
        liveQuads = mesh.quads;

        // build() gives null for an empty mesh; live then stays null and draw() skips it.
        try (MeshData mesh2 = buffer.build()) {
            if (mesh2 != null) live = RenderSystem.getDevice().createBuffer(() -> "Stellar sky live", 32,
                    mesh2.vertexBuffer());
        }
    }

    /**
     * The angle of an axis, projected onto the plane across a direction, in that direction's frame.
     *
     * @param direction The direction looked along.
     * @param frame      The two axes across the direction.
     * @param axis       The axis to measure.
     */
    private static double around(Vec3 direction, Vec3[] frame, Vec3 axis) {
        // Removes the axis's component along the direction, leaving its projection onto the plane
        // across it.
        Vec3 across = axis.subtract(direction.scale(axis.dot(direction)));
        // The angle is measured from frame[0] toward frame[1].
        return Math.atan2(across.dot(frame[1]), across.dot(frame[0]));
    }

    /**
     * One puff quad on the unit sphere, textured with one cell of the 4x4 puff sheet.
     *
     * @param direction The direction of the puff's centre.
     * @param apparent   Its angular half-width.
     * @param maximum    Its angular half-height.
     * @param turn       Its rotation around the direction.
     * @param cell       The sheet cell to sample.
     * @param colour      Its tint.
     */
    private static void puff(SkyMesh mesh, Vec3 direction, double apparent, double maximum, double turn, int cell, int colour) {
        Vec3[] frame = SkyMesh.basis(direction);
        // These lines rotate the frame's two axes by turn around the direction.
        double spin_x = Math.cos(turn), spin_y = Math.sin(turn);
        Vec3 x = frame[0].scale(spin_x).add(frame[1].scale(spin_y));
        Vec3 y = frame[1].scale(spin_x).subtract(frame[0].scale(spin_y));
        float step = 0.25f;
        // Cells count row by row across the 4x4 sheet; cell 9 starts at u 0.25, v 0.5.
        float u = (cell % 4) * step, v = (cell / 4) * step;
        // Offsets lie on the tangent plane at distance 1, so half-angles become tangents. The 1.2
        // rad cap keeps the tangent finite.
        double across = Math.tan(Math.min(1.2, apparent)), tall = Math.tan(Math.min(1.2, maximum));

        corner(mesh, direction, x, y, -across, -tall, u, v, colour);
        corner(mesh, direction, x, y, across, -tall, u + step, v, colour);
        corner(mesh, direction, x, y, across, tall, u + step, v + step, colour);
        corner(mesh, direction, x, y, -across, tall, u, v + step, colour);
        // Corners are written through mesh.vertex, which does not count quads, so the count is
        // raised here by hand.
        mesh.quads++;
    }

    /**
     * One corner of a puff: the tangent-plane offset projected back onto the unit sphere.
     */
    private static void corner(SkyMesh mesh, Vec3 direction, Vec3 x, Vec3 y, double u, double v, float texU, float texV, int colour) {
        double px = direction.x + x.x * u + y.x * v;
        double py = direction.y + x.y * u + y.y * v;
        double pz = direction.z + x.z * u + y.z * v;
        // Normalising pulls the corner back onto the unit sphere.
        double length = Math.sqrt(px * px + py * py + pz * pz);
        mesh.vertex(px / length, py / length, pz / length, texU, texV, colour);
    }

    /**
     * Draws the nebula sphere, the backdrop stars and the live mesh, if the built place is the one showing.
     */
    public static void draw(RenderPass pass, @Nullable ClientLevel level, RenderSystem.AutoStorageIndexBuffer sequential) {
        // Nothing is drawn unless the baked meshes belong to the place showing now.
        if (!enabled || builtPlace == null || place(level) != builtPlace) return;

        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        /*
         * The nebula fades in over two seconds once it is shown.
         */
        float fade = nebula != null && nebulaPlace == builtPlace
                ? Mth.clamp((Util.getMillis() - shownAt) / 2000f, 0, 1) : 0;
        /*
         * The view, turned into space.
         */
        Matrix4f view = SpaceEye.orient(RenderSystem.getModelViewMatrixCopy());
        GpuBufferSlice slice = RenderSystem.getDynamicUniforms().writeTransform(view, new Vector4f(1, 1, 1, 1));
        GpuBufferSlice fading = RenderSystem.getDynamicUniforms().writeTransform(view, new Vector4f(fade, fade, fade, 1));

        pass.pushDebugGroup(() -> "Stellar sky");

        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        RenderSystem.bindDefaultUniforms(pass);
        if (nebula != null && nebulaPlace == builtPlace && sphere != null && sphereIndices > 0) {
            pass.setUniform("DynamicTransforms", fading);
            // A repeating sampler lets u wrap across the sphere's seam.
            pass.setUniform("Sampler0", nebula.getTextureView(), RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
            pass.setVertexBuffer(0, sphere.slice());
            pass.setIndexBuffer(sequential.getBuffer(sphereIndices), sequential.type());
            pass.drawIndexed(sphereIndices, 1, 0, 0, 0);
        }

        pass.setPipeline(RenderSystem.getCompiledPipeline(GLOW));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", slice);

        // Matches the GLOW pipeline bound just above.
        boolean glow = true;
        if (backdrop != null && backdropIndices > 0) {
            pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
            pass.setVertexBuffer(0, backdrop.slice());
            pass.setIndexBuffer(sequential.getBuffer(backdropIndices), sequential.type());
            pass.drawIndexed(backdropIndices, 1, 0, 0, 0);
        }

        /*
         * The live mesh, part by part, switching pipeline only where a part's blending changes.
         */
        if (live != null) {
            pass.setVertexBuffer(0, live.slice());

            for (Part part : PARTS) {
                // Puff ranges are skipped while the puff sheet does not exist yet.
                if (part.quads() <= 0 || part.puffs() && puffSheet == null) continue;

                // Starts from the GLOW pipeline set above, so the pipeline and its default
                // uniforms are rebound only when a part's blending differs from the previous one.
                if (part.glow() != glow) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(part.glow() ? GLOW : PIPELINE));
                    RenderSystem.bindDefaultUniforms(pass);
                    glow = part.glow();
                }

                /*
                 * Puffs fade in with the nebula.
                 */
                pass.setUniform("DynamicTransforms", part.puffs() ? RenderSystem.getDynamicUniforms()
                        .writeTransform(view, new Vector4f(part.glow() ? fade : 1, part.glow() ? fade : 1,
                                part.glow() ? fade : 1, part.glow() ? 1 : fade)) : slice);
                if (part.puffs()) pass.setUniform("Sampler0", puffSheet.getTextureView(),
                        RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
                else pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                pass.setIndexBuffer(sequential.getBuffer(part.quads() * 6), sequential.type());
                // Each quad is four vertices and six indices, and the shared sequential index
                // buffer always counts from zero, so a part is reached by shifting the base
                // vertex. A part with from 10 and 5 quads draws 30 indices starting at vertex 40.
                pass.drawIndexed(part.quads() * 6, 1, 0, part.from() * 4, 0);
            }
        }

        pass.popDebugGroup();
    }

    /**
     * The bright stars of the showing place: id, position, power and tint.
     *
     * @param level The level whose sky is asked for.
     */
    public static List<Object[]> named(@Nullable ClientLevel level) {
        StarPlace place = place(level);
        List<Object[]> out = new ArrayList<>();
        if (place == null) return out;
        Vec3 centre = place.center();
        for (StellarLooks.Star star : StellarLooks.stars(place)) {
            out.add(new Object[]{star.id(), centre.add(star.local()), star.power(), star.tint()});
        }
        return out;
    }

    /**
     * What has to rebuild as the player moves.
     */
    private static void closeLive() {
        if (live != null) {
            live.close();
            live = null;
        }
        PARTS.clear();
    }

    /**
     * What is specific to this place.
     */
    private static void closePlace() {
        closeLive();
        if (sphere != null) {
            sphere.close();
            sphere = null;
        }
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
        // Zero counts keep draw() from using the freed buffers.
        sphereIndices = backdropIndices = 0;
        builtPlace = null;
        PUFFS.clear();
    }

    /**
     * Everything.
     */
    public static void close() {
        closePlace();
        if (nebula != null) {
            nebula.close();
            nebula = null;
        }
        nebulaPlace = null;
        if (puffSheet != null) {
            puffSheet.close();
            puffSheet = null;
        }
        if (liveBytes != null) {
            liveBytes.close();
            liveBytes = null;
        }
        // The running job is not cancelled; its result is simply never read.
        pending = null;
        pendingPlace = null;
    }
}
