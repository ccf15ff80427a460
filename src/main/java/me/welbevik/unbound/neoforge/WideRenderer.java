package me.welbevik.unbound.neoforge;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.client.render.ModelReach;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a block entity from being culled while its model reaches past its block.
 *
 * <p>Renderers that ask to render off screen are wrapped without a GeckoLib model
 * and get an infinite render box. GeckoLib block renderers are wrapped with their
 * model and get the widest box the model has been seen to reach, or an infinite
 * box before the first measurement. {@link ModelReach#probe} switches between
 * these answers and the plain block box.
 */
final class WideRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
        implements BlockEntityRenderer<T, S> {
    /**
     * Every call except getRenderBoundingBox delegates to inner unchanged, so only culling
     * differs.
     */
    private final BlockEntityRenderer<T, S> inner;
    /** The wrapped renderer as a GeckoLib renderer, or null when it is not one. */
    private final @Nullable GeoBlockRenderer<?, ?> geo;

    /** The widest the model has been seen to reach, or null before the first measurement. */
    private volatile @Nullable ModelReach reach;
    /**
     * This only paces measurement. Lost increments merely shift which submit measures.
     */
    private int submits;

    private WideRenderer(BlockEntityRenderer<T, S> inner, @Nullable GeoBlockRenderer<?, ?> geo) {
        this.inner = inner;
        this.geo = geo;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<T, S> of(
            BlockEntityRenderer<T, S> inner) {
        // Offscreen renderers are wrapped without a model, so their box is infinite.
        if (inner.shouldRenderOffScreen()) return new WideRenderer<>(inner, null);
        // GeoBlockRenderer is a BlockEntityRenderer, so every GeckoLib holder reaches this path.
        if (inner instanceof GeoBlockRenderer<?, ?> geo) return new WideRenderer<>(inner, geo);
        // Any other renderer is returned unwrapped and keeps its own box.
        return inner;
    }

    @Override
    public S createRenderState() {
        return inner.createRenderState();
    }

    @Override
    public void extractRenderState(T blockEntity, S state, float partialTicks,
            Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        inner.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Measure the reach from the render state on the first submit, then every 64th.
        if (geo != null && (reach == null || (++submits & 63) == 0)) learn(state);
        inner.submit(state, poseStack, collector, camera);
    }

    /** Widens the known reach by the baked model of the current render state. */
    private void learn(S state) {
        GeoModel<?> model = geo.getGeoModel();
        // This relies on the state from inner.createRenderState being a GeoRenderState whenever
        // geo is set.
        ModelReach frame = ModelReach.of(model.getBakedModel(
                model.getModelResource((GeoRenderState) state)));
        // Monotonic: the reach only ever grows.
        ModelReach max = reach;
        // reach is read once into max, so the null check and the merge use the same value.
        reach = max == null ? frame : max.max(frame);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return inner.shouldRenderOffScreen();
    }

    @Override
    public int getViewDistance() {
        return inner.getViewDistance();
    }

    @Override
    public boolean shouldRender(T blockEntity, Vec3 cameraPosition) {
        return inner.shouldRender(blockEntity, cameraPosition);
    }

    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        // Probe 3, or 1 for GeckoLib models, pins the box to the block itself.
        int lever = ModelReach.probe;
        // Probe 3 pins every wrapped renderer to its block, and probe 1 pins only GeckoLib ones.
        // Other values use the measured reach.
        if (lever == 3 || (lever == 1 && geo != null))
            return new AABB(blockEntity.getBlockPos());
        // reach is read once, so a concurrent learn cannot turn it null between the check and the
        // use.
        ModelReach bound = reach;
        // Probe 2, no GeckoLib model, or no measurement yet: never cull.
        if (geo == null || lever == 2 || bound == null) return AABB.INFINITE;
        return bound.block(blockEntity.getBlockPos());
    }
}
