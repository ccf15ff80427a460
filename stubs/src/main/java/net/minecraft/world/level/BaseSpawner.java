// Stand-in for the host type net.minecraft.world.level.BaseSpawner (skeleton; members come from the callers).
package net.minecraft.world.level;

public class BaseSpawner {
}
