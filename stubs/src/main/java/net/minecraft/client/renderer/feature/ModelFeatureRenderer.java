// Stand-in for Minecraft's ModelFeatureRenderer: holds the block-breaking overlay data passed to block entity renderers.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
