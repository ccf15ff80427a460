// Stand-in for Minecraft's DisplayEntityRenderState: the display settings of a display entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Display;
import org.jspecify.annotations.Nullable;

public abstract class DisplayEntityRenderState extends EntityRenderState {
    public Display.@Nullable RenderState renderState;
}
