// Stand-in for the host type net.minecraft.client.renderer.texture.atlas.SpriteSource (skeleton; members come from the callers).
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSource {
}
