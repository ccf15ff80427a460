// Stand-in for the host type net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister (skeleton; members come from the callers).
package net.minecraft.client.renderer.texture.atlas.sources;

public class DirectoryLister {
}
