// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.MaterialRuleContext: where material rules are evaluated.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public class MaterialRuleContext {
    /** World generation does not run in the stand-in, so densities read as zero. */
    public MaterialRules.DensityGetter getDensitiesInChunk(DensityFunction function, boolean interpolated) {
        return () -> 0.0F;
    }
}
