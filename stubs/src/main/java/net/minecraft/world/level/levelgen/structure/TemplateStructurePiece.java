// Stand-in for the host type net.minecraft.world.level.levelgen.structure.TemplateStructurePiece (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure;

public class TemplateStructurePiece {
}
