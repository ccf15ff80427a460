// Stand-in for the host type net.minecraft.world.level.pathfinder.PathType (skeleton; members come from the callers).
package net.minecraft.world.level.pathfinder;

public class PathType {
}
