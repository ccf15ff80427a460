// Stand-in for Minecraft's LightmapRenderState: the light colours and factors the lightmap is built from.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float skyFactor;
    public float blockFactor;
    public float darknessEffectScale;
    public Vector3f skyLightColor = new Vector3f(1.0F);
    public Vector3f blockLightTint = new Vector3f(1.0F);
    public Vector3f ambientColor = new Vector3f();
}
