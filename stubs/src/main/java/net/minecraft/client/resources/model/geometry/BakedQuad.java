// Stand-in for the host type net.minecraft.client.resources.model.geometry.BakedQuad (skeleton; members come from the callers).
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
