// Stand-in for the host type net.minecraft.client.renderer.rendertype.RenderTypes (skeleton; members come from the callers).
package net.minecraft.client.renderer.rendertype;

public interface RenderTypes {
}
