// Stand-in for the host type net.minecraft.client.renderer.fog.FogRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
