// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle: named only by code written for an older host, so it has no members.
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
