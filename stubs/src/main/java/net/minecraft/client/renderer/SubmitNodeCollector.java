// Stand-in for Minecraft's SubmitNodeCollector: where renderers submit geometry and models; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    /**
     * Drops the submission, while Minecraft's collector queues it to be drawn.
     */
    default void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType,
                                 int lightCoords, int overlayCoords, int outlineColor) {
    }

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
