// Stand-in for Minecraft's GameRenderer: holds the main camera, the main render target and the fog renderer; a frame extracts the GUI and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final List<Identifier> requestedPostEffects = new ArrayList<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = minecraft.getMainRenderTarget();
    }

    /// One frame, as the window loop runs it: the frame's state is updated, then the GUI (HUD, toasts) extracted.
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        update(deltaTracker);
        Window window = minecraft.getWindow();
        GuiGraphicsExtractor graphics = window == null ? new GuiGraphicsExtractor(0, 0)
                : new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (minecraft.level != null && minecraft.player != null) minecraft.gui.hud.extractRenderState(graphics, deltaTracker);
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.extractRenderState(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(true));
        minecraft.gui.toastManager().update();
    }

    /// The frame's first step: the camera is set up and the post effects are asked for anew.
    public void update(DeltaTracker deltaTracker) {
        mainCamera.update(deltaTracker);
        requestedPostEffects.clear();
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
