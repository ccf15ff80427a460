// Stand-in for the host type net.minecraft.client.renderer.BindGroupLayouts (skeleton; members come from the callers).
package net.minecraft.client.renderer;

public class BindGroupLayouts {
}
