// Stand-in for the host type net.minecraft.world.level.storage.LevelResource (skeleton; members come from the callers).
package net.minecraft.world.level.storage;

public class LevelResource {
}
