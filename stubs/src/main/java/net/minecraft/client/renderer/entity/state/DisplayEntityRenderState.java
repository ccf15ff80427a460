// Stand-in for Minecraft's DisplayEntityRenderState: the interpolated display settings of a display entity.
package net.minecraft.client.renderer.entity.state;

public abstract class DisplayEntityRenderState extends EntityRenderState {
    public float interpolationProgress;
    public float entityYRot;
    public float entityXRot;
    public float cameraYRot;
    public float cameraXRot;
}
