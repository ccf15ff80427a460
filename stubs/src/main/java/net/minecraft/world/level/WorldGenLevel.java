// Stand-in for the host type net.minecraft.world.level.WorldGenLevel (skeleton; members come from the callers).
package net.minecraft.world.level;

public class WorldGenLevel {
}
