// Stand-in for the host type net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.structure.pieces;

public class PiecesContainer {
}
