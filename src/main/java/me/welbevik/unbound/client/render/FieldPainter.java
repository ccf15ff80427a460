/*
 * Tracks one FieldState per block position for the current level and turns it into draw calls.
 * collect takes a block entity and partial tick, creates or updates its state, flushes everything
 * on a level change, prunes stale entries and returns the state only while it has something to
 * show. submit later takes that state and picks detail and fog fade from the camera's distance to
 * the field's sphere. It then hands the state to FieldCanvas when usable, or submits glow and tint
 * geometry itself.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Iterator;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.render.field.FieldArt;
import me.welbevik.unbound.client.render.field.FieldCanvas;
import me.welbevik.unbound.client.render.field.FieldMesh;
import me.welbevik.unbound.client.render.field.FieldState;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.mixin.client.RenderTypeInvoker;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side drawing of device fields: keeps a {@link FieldState} per block
 * position, updates it from the device each frame and submits its geometry.
 * Field mechanics live in {@link me.welbevik.unbound.machine.Field}.
 */
public final class FieldPainter {
    public static final DataTicket<FieldState> FIELD =
        DataTicket.create(ModCommon.id("field").toString(), FieldState.class);

    /**
     * Field texture, bound as Sampler0 by both the glow and tint render types.
     */
    private static final Identifier ATLAS = ModCommon.id("textures/machine/fields.png");

    // Entity vertices, emissive and without cardinal lighting or overlay,
    // additive blending, alpha cutout, no depth write and no culling.
    private static final RenderPipeline GLOW = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withLocation(ModCommon.id("pipeline/field_glow"))
        .withVertexShader("core/entity").withFragmentShader("core/entity")
        .withShaderDefine("ALPHA_CUTOUT", 0.02f)
        .withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withVertexBinding(0, DefaultVertexFormat.ENTITY)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withCull(false).build();

    // Same as GLOW but with translucent blending, for the tint pass.
    private static final RenderPipeline TINT = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withLocation(ModCommon.id("pipeline/field_tint"))
        .withVertexShader("core/entity").withFragmentShader("core/entity")
        .withShaderDefine("ALPHA_CUTOUT", 0.004f)
        .withShaderDefine("EMISSIVE").withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withVertexBinding(0, DefaultVertexFormat.ENTITY)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withCull(false).build();

    /**
     * Built on first use by glow() and tint() and reused afterwards.
     */
    private static @Nullable RenderType glowType;
    private static @Nullable RenderType tintType;

    /**
     * States keyed by BlockPos.asLong, all belonging to the level held in known.
     */
    private static final Long2ObjectOpenHashMap<FieldState> STATES = new Long2ObjectOpenHashMap<>();
    private static @Nullable Level known;
    /**
     * Game time of the last prune sweep, reset on a level change so the first sweep there waits
     * 100 ticks.
     */
    private static long pruned;

    // While set, no field is collected or drawn.
    public static boolean suspended;

    /**
     * Returns null without touching the map when suspended, when the level is null, or unless the
     * block entity is both a Field.Host and a DeviceBlockEntity. Otherwise the state is always
     * updated and kept, even when it is neither visible, rippling nor flashing and null is
     * returned.
     */
    public static @Nullable FieldState collect(final BlockEntity blockEntity, final float partialTick) {
        final Level level = blockEntity.getLevel();
        if (suspended || level == null
            || !(blockEntity instanceof Field.Host)
            || !(blockEntity instanceof DeviceBlockEntity)) return null;
        if (known != level) {
            // New level: release every state's meshes before forgetting it.
            known = level;
            pruned = level.getGameTime();
            for (final FieldState state : STATES.values()) state.closeMeshes();
            STATES.clear();
        }
        // Fractional tick time shared by update and the visibility checks; tick 1000 with partial
        // tick 0.25 gives 1000.25.
        final double frame = (double) level.getGameTime() + partialTick;
        final long position = blockEntity.getBlockPos().asLong();
        FieldState state = STATES.get(position);
        if (state == null) {
            state = new FieldState(blockEntity.getBlockPos());
            STATES.put(position, state);
        }
        // Level and frame are stored after the update so that submit, which receives neither, can
        // read them later.
        state.update(level, (DeviceBlockEntity) blockEntity, (Field.Host) blockEntity, frame);
        state.level = level;
        state.frame = frame;
        // Runs on every collect but sweeps at most once per 100 game ticks.
        prune(level);
        return state.visible(frame) > 0 || state.rippling(frame) || state.flash(frame) > 0
            ? state : null;
    }

    // Every 100 ticks, drops states not seen for more than 400 ticks.
    private static void prune(final Level level) {
        // At tick 1050 after a sweep at 950, a state seen at tick 640 (410 ago) is dropped while
        // one seen at 650 (exactly 400 ago) stays.
        final long now = level.getGameTime();
        if (now - pruned < 100) return;
        pruned = now;
        final Iterator<FieldState> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            final FieldState state = iterator.next();
            if (now - state.seen > 400) {
                // Meshes are closed before the entry leaves the map, so removal also releases
                // them.
                state.closeMeshes();
                iterator.remove();
            }
        }
    }

    /**
     * Ignored for any other level or when nothing is tracked; otherwise each tracked state is told
     * the position and decides for itself whether it matters.
     */
    public static void blockChanged(final Level level, final BlockPos position) {
        if (level != known || STATES.isEmpty()) return;
        for (final FieldState field : STATES.values()) field.touched(position);
    }

    public static int known() {
        return STATES.size();
    }

    /**
     * Plain lookup that creates and updates nothing; null for an untracked position.
     */
    public static @Nullable FieldState at(final BlockPos position) {
        return STATES.get(position.asLong());
    }

    public static void submit(
        final @Nullable FieldState state, final PoseStack matrices,
        final SubmitNodeCollector collector, final CameraRenderState camera
    ) {
        // Nothing is drawn during a shadow pass or while suspended.
        if (state == null || suspended || RenderCompat.shadowPass()) return;
        final BlockPos position = state.pos;
        final double frame = state.frame;
        // Span is clamped at zero, so a negative span collapses the radius to 0 rather than
        // flipping it.
        final float radius = state.radius(frame) * Math.max(state.span(frame), 0);
        final double centreX = position.getX() + 0.5;
        final double centreY = position.getY() + 0.5;
        final double centreZ = position.getZ() + 0.5;
        final double dx = camera.pos.x - centreX;
        final double dy = camera.pos.y - centreY;
        final double dz = camera.pos.z - centreZ;
        final float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Frustum culling only applies when the camera is more than two blocks outside the sphere;
        // from inside or near it the field is always submitted.
        if (distance > radius + 2 && !camera.cullFrustum.isVisible(state.bounds())) return;
        // Distance from the camera to the sphere surface on either side; with radius 20 and the
        // camera 5 blocks from the centre it is 15.
        final float flight = Math.max(0, Math.abs(distance - radius));
        final FieldArt.Detail detail = state.detail;
        final int base = Quality.high() ? 12 : Quality.low() ? 6 : 9;
        // Sized from the larger of the scaled radius and state.radius, with a base of 12, 9 or 6
        // by quality.
        final int frequency = FieldMesh.frequencyFor(Math.max(radius, state.radius), base);
        int frequencyValue = frequency;
        // Far away the frequency drops but never below 3: 12 beyond both thresholds becomes
        // round(8.4) = 8, then 4.
        if (flight > Quality.far(40)) frequencyValue = Math.max(3, Math.round(frequency * 0.7f));
        if (flight > Quality.far(80)) frequencyValue = Math.max(3, frequencyValue / 2);
        detail.frequency = frequencyValue;
        // Particles stop beyond far(48) and glow beyond far(72), both measured from the sphere
        // surface.
        detail.particles = flight > Quality.far(48) ? 0 : Quality.particles();
        detail.glow = Quality.glow() && flight < Quality.far(72);
        detail.lines = Quality.high() ? 10 : Quality.low() ? 6 : 8;
        detail.pack = RenderCompat.shaderPack();
        // Fog fade uses only the distance outside the sphere, which is 0 with the camera inside.
        detail.fade = fade(camera.fogData, Math.max(0, distance - radius));
        // A fully faded field submits nothing and keeps the eye and facing values from the last
        // drawn frame.
        if (detail.fade <= 0) return;
        // Eye position is relative to the block's corner, not the centre used above.
        state.eyeX = (float) (camera.pos.x - position.getX());
        state.eyeY = (float) (camera.pos.y - position.getY());
        state.eyeZ = (float) (camera.pos.z - position.getZ());
        state.facing.set(camera.orientation);
        if (FieldCanvas.usable()) {
            // The canvas draws the field when available; otherwise submit directly.
            FieldCanvas.add(state, camera);
            return;
        }
        collector.submitCustomGeometry(matrices, glow(), state.painter);
        // The tint pass needs some daylight and a visible or rippling field, so a flash alone
        // draws only the glow.
        if (state.daylight > 0.05f && (state.visible(frame) > 0 || state.rippling(frame))) {
            collector.submitCustomGeometry(matrices, tint(), state.tinter);
        }
    }

    /**
     * Takes the smallest of up to three fades; each fog range counts only when its end is past its
     * start. At 12 chunks the loaded edge is 192 blocks, so 184 blocks outside the sphere gives
     * (192 - 184) / 16 = 0.5.
     */
    private static float fade(final FogData fog, final float outsideDistance) {
        float fade = 1;
        if (fog.environmentalEnd > fog.environmentalStart) {
            fade = Math.min(fade, 1 - Num.smoothstep(
                fog.environmentalStart, fog.environmentalEnd, outsideDistance));
        }
        if (fog.renderDistanceEnd > fog.renderDistanceStart) {
            fade = Math.min(fade, 1 - Num.smoothstep(
                fog.renderDistanceStart, fog.renderDistanceEnd, outsideDistance));
        }
        // Fade out over the last 16 blocks before the render distance edge.
        final float loadedFade = Mth.clamp(
            (Minecraft.getInstance().options.getEffectiveRenderDistance() * 16
                - outsideDistance) / 16,
            0, 1);
        return Math.min(fade, loadedFade);
    }

    /**
     * Glow render type with the OIT_ENERGY_SWIRL pipelines, created once through
     * RenderTypeInvoker.
     */
    private static RenderType glow() {
        if (glowType == null) {
            final RenderType type = RenderTypeInvoker.unbound$create(
                "unbound_field_glow",
                RenderSetup.builder(GLOW)
                    .setOitPipelines(RenderPipelines.OIT_ENERGY_SWIRL)
                    .withTexture("Sampler0", ATLAS)
                    .createRenderSetup()
            );
            glowType = type;
        }
        return glowType;
    }

    /**
     * Tint render type, made like glow() but from TINT with the OIT_EYES pipelines.
     */
    private static RenderType tint() {
        if (tintType == null) {
            final RenderType type = RenderTypeInvoker.unbound$create(
                "unbound_field_tint",
                RenderSetup.builder(TINT)
                    .setOitPipelines(RenderPipelines.OIT_EYES)
                    .withTexture("Sampler0", ATLAS)
                    .createRenderSetup()
            );
            tintType = type;
        }
        return tintType;
    }

    private FieldPainter() {}
}
