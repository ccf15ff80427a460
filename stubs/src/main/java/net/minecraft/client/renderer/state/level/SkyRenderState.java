// Stand-in for Minecraft's SkyRenderState: the sky's angles, colours and brightness for one frame.
package net.minecraft.client.renderer.state.level;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public class SkyRenderState {
    public @Nullable Vector3f skyColor;
    public @Nullable Vector4f sunriseAndSunsetColor;
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public float rainBrightness;
    public float starBrightness;
    public boolean shouldRenderDarkDisc;
}
