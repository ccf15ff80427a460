// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext: what a sampler runs in.
package net.minecraft.world.level.levelgen.densityfunction;

public final class SamplerContext {
}
