// Stand-in for the host type net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure.structures;

public class JigsawStructure {
}
