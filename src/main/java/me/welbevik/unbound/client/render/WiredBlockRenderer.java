/*
 * Renders GeckoLib-animated block entities with two changes to the base renderer: solid blocks
 * take their light from the brightest of their six neighbours, and blocks facing up or down are
 * rotated about a point half a block higher.
 */
package me.welbevik.unbound.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WiredBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState> extends GeoBlockRenderer<T, R> {

    public WiredBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }

    @Override
    public void extractRenderState(T blockEntity, R state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The base state is extracted first so that the light set below replaces the light it
        // wrote.
        super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
        Level level = blockEntity.getLevel();
        if (level != null && blockEntity.getBlockState().isSolidRender()) {
            // A solid block is dark inside, so light it from its brightest neighbour.
            int neighbor = 0;

            // Starting from 0, each of the six directions is folded in with LightCoordsUtil.max,
            // so the result is no darker than any neighbour.
            for (Direction direction : Direction.values()) {
                neighbor = LightCoordsUtil.max(neighbor, LightCoordsUtil.getLightCoords(level, blockEntity.getBlockPos().relative(direction)));
            }

            state.lightCoords = neighbor;
        }
    }

    @Override
    protected void tryRotateByBlockstate(RenderPassInfo<R> renderPassInfo, PoseStack poseStack) {
        // Without facing data this falls back to north, which takes no extra shift.
        Direction facing = renderPassInfo.getOrDefaultGeckolibData(DIRECTION_FACING, Direction.NORTH);
        boolean translate = facing.getAxis() == Direction.Axis.Y;
        // Only up and down facings are raised 0.5 before the base rotation and lowered after it,
        // so their pivot sits half a block higher; horizontal facings rotate unchanged.
        if (translate) poseStack.translate(0, 0.5f, 0);
        super.tryRotateByBlockstate(renderPassInfo, poseStack);
        if (translate) poseStack.translate(0, -0.5f, 0);
    }

}
