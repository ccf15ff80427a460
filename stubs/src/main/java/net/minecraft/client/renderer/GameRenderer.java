// Stand-in for Minecraft's GameRenderer: holds the main camera, the main render target and the fog renderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final Camera mainCamera;
    private final RenderTarget mainRenderTarget;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final List<Identifier> requestedPostEffects = new ArrayList<>();

    public GameRenderer(Camera mainCamera, RenderTarget mainRenderTarget) {
        this.mainCamera = mainCamera;
        this.mainRenderTarget = mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public boolean useImprovedTransparency() {
        return false;
    }
}
