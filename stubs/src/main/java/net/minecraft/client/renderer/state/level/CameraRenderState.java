// Stand-in for Minecraft's CameraRenderState: the camera's position, orientation, matrices and fog for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Frustum cullFrustum = new Frustum();
    public FogData fogData = new FogData();
    public FogType fogType = FogType.NONE;
    public float depthFar = 1024.0F;
    public float cameraEntityPartialTicks;
}
