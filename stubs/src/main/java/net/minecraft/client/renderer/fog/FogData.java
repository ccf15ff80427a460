// Stand-in for the host type net.minecraft.client.renderer.fog.FogData (skeleton; members come from the callers).
package net.minecraft.client.renderer.fog;

public class FogData {
}
