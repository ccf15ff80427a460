// Stand-in for the host type net.minecraft.client.renderer.texture.SpriteLoader (skeleton; members come from the callers).
package net.minecraft.client.renderer.texture;

public class SpriteLoader {
}
