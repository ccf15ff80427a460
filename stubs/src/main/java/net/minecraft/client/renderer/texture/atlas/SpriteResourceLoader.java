// Stand-in for the host type net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader (skeleton; members come from the callers).
package net.minecraft.client.renderer.texture.atlas;

public class SpriteResourceLoader {
}
