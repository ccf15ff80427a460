// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: the spawning logic of a mob spawner.
package net.minecraft.world.level;

public abstract class BaseSpawner {
}
