// Stand-in for the host type net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorList {
}
