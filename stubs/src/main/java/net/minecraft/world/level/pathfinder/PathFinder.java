// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: the path search of a navigation; searches nothing.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
