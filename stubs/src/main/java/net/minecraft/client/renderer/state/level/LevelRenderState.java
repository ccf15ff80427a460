// Stand-in for Minecraft's LevelRenderState: everything extracted from the level for one frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final PlayerRenderState playerRenderState = new PlayerRenderState();
    public int cloudColor = 0xFFFFFFFF;
}
