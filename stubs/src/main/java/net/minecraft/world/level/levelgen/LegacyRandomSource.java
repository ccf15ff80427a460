// Stand-in for the host type net.minecraft.world.level.levelgen.LegacyRandomSource (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {
}
