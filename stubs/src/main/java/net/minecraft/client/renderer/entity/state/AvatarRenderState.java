// Stand-in for Minecraft's AvatarRenderState: what a player-like avatar shows this frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class AvatarRenderState extends HumanoidRenderState {
    public boolean showCape = true;
    public @Nullable Component scoreText;
}
