// Stand-in for the host type net.minecraft.world.level.levelgen.material.MaterialRuleContext (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.material;

public class MaterialRuleContext {
}
