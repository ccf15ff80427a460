// Stand-in for Minecraft's FeatureRenderDispatcher: the prepared frame it hands to the level renderer.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    public static final class PreparedFrame {
    }
}
