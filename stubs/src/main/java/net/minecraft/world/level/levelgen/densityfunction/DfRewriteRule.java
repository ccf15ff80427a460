// Stand-in for the host type net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.densityfunction;

public class DfRewriteRule {
}
