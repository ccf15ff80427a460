// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.MaterialRules: the pieces material rules are made of.
package net.minecraft.world.level.levelgen.material;

public final class MaterialRules {
    /** The density at the position a rule is being asked about. */
    @FunctionalInterface
    public interface DensityGetter {
        float get();
    }
}
