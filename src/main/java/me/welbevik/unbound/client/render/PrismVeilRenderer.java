package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlock;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlockEntity;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.space.epilogue.Overlook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The veil standing over a prism threshold, rising once the Prism is slain.
 */
public final class PrismVeilRenderer implements BlockEntityRenderer<PrismThresholdBlockEntity, PrismVeilRenderer.State> {

    public static final class State extends BlockEntityRenderState {
        float open;
        boolean alongX = true;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    private static final float TILE = 2.0F;

    /**
     * How long the veil waits before it starts to rise.
     */
    private static final long DELAY = 2500;

    /**
     * How long it takes to open the veil completely.
     */
    private static final float RISE = 1800.0F;

    /**
     * When the Prism was first seen slain; 0 if it already was at the first look.
     */
    private static long since = -1;
    /**
     * since holds -1 while the Prism is not seen slain. It holds 0 when it was already slain at
     * the first look, and otherwise the time in milliseconds it was first seen slain.
     */
    private static boolean looked;

    /**
     * Whether the veil is drawn at all.
     */
    public static boolean enabled = true;

    /**
     * How open the veil is.
     *
     * <p>Once the Prism is slain the veil rises after a delay; someone who had already slain
     * it at the first look finds it open at once.
     */
    private static float open() {
        boolean slain = ClientProgress.get().has("epilogue/prism");

        // The first look decides whether the Prism was slain before.
        if (!looked) {
            looked = true;
            since = slain ? 0 : -1;
        }
        if (!slain) {
            // If progress is lost, the veil closes and the rise starts over.
            since = -1;
            return 0;
        }
        // The clock starts at the first call that sees the Prism slain, not at the moment of the
        // kill.
        if (since < 0) since = Util.getMillis();
        if (since == 0) return 1;
        // For example, 3,400 ms after the slaying, (3400 − 2500) / 1800 gives 0.5 open.
        return Mth.clamp((Util.getMillis() - since - DELAY) / RISE, 0, 1);
    }

    /**
     * The veil runs along X unless the threshold's axis says otherwise.
     */
    @Override
    public void extractRenderState(PrismThresholdBlockEntity block, State state,
                                   float partialTicks, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(block, state, breakProgress);
        var along = block.getBlockState();
        // A block without the axis property is treated as running along X.
        state.alongX = !along.hasProperty(PrismThresholdBlock.AXIS)
                || along.getValue(PrismThresholdBlock.AXIS) == Direction.Axis.X;

        // in the Overlook the veil is always fully open
        state.open = !along.hasProperty(PrismThresholdBlock.CORE)
                || along.getValue(PrismThresholdBlock.CORE)
                ? (block.getLevel() != null && Overlook.is(block.getLevel().dimension()) ? 1.0F : open())
                : 0;
    }

    @Override
    public void submit(State state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState cameraState) {
        if (state.open <= 0 || !enabled) return;

        var sprite = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(ModCommon.id("block/epilogue/prism_veil"));

        poseStack.pushPose();
        poseStack.translate(0.5F, 1.0F, 0.5F);
        if (!state.alongX) poseStack.rotateDegrees(Axis.YP, 90);

        // eases out up to 12 blocks high
        float height = 12 * (1 - (1 - state.open) * (1 - state.open));

        collector.submitCustomGeometry(poseStack,
                RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS),
                (pose, consumer) -> paint(pose, consumer, sprite, height));
        poseStack.popPose();
    }

    private static void paint(PoseStack.Pose pose, VertexConsumer consumer,
                              TextureAtlasSprite sprite, float height) {
        // 5 blocks wide, centred on the block
        float length = 2.5F;
        float width = 5F;
        for (float x = 0; x < width; x += TILE) {
            // With a 5-block width, the columns are 2, 2 and 1 blocks wide.
            float w = Math.min(TILE, width - x);
            for (float y = 0; y < height; y += TILE) {
                float h = Math.min(TILE, height - y);
                // one quad per face, each wound to be seen from its own side
                for (int side = -1; side <= 1; side += 2) {
                    // Mirroring x for the second side reverses the winding, so each face is seen
                    // from its own side.
                    float x0 = side * (-length + x), x1 = side * (-length + x + w);
                    // Each 2-block tile spans the whole sprite. A partial tile uses only the
                    // matching fraction: w / 2 across, and h / 2 from the bottom up.
                    float u0 = sprite.getU(0), u1 = sprite.getU(w / 2),
                          v0 = sprite.getV(1 - h / 2), v1 = sprite.getV(1);
                    BrightVertex.put(pose, consumer, x0, y, u0, v1);
                    BrightVertex.put(pose, consumer, x1, y, u1, v1);
                    BrightVertex.put(pose, consumer, x1, y + h, u1, v0);
                    BrightVertex.put(pose, consumer, x0, y + h, u0, v0);
                }
            }
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
