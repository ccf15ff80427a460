// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule: a rewrite applied to a function tree.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    DensityFunction apply(DensityFunction function);
}
