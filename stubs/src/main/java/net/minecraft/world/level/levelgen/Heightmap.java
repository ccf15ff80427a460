// Stand-in for the host type net.minecraft.world.level.levelgen.Heightmap (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
