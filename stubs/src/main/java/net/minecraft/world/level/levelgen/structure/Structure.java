// Stand-in for the host type net.minecraft.world.level.levelgen.structure.Structure (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
