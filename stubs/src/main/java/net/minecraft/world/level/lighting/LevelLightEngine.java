// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: a level's light engine; computes nothing.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
