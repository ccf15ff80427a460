// Stand-in for the host type net.minecraft.client.renderer.rendertype.RenderSetup (skeleton; members come from the callers).
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
