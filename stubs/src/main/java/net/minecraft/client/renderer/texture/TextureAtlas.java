// Stand-in for the host type net.minecraft.client.renderer.texture.TextureAtlas (skeleton; members come from the callers).
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
