// Stand-in for the host type net.minecraft.client.renderer.culling.Frustum (skeleton; members come from the callers).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
