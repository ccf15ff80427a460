// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: the level seen by world generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
