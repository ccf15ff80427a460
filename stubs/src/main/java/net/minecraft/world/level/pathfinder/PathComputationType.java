// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType: the kind of mover a path is for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
