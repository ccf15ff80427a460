// Stand-in for the host type net.minecraft.client.renderer.block.model.BakedQuad (skeleton; members come from the callers).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
