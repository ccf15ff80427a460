// Stand-in for Minecraft's net.minecraft.client.gui.render.TextureSetup: the textures a GUI element is drawn with.
package net.minecraft.client.gui.render;

import java.util.List;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(List<GpuTextureView> textures) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(List.of());

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
