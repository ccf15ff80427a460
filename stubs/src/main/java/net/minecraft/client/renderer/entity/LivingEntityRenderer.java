// Stand-in for the host type net.minecraft.client.renderer.entity.LivingEntityRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
