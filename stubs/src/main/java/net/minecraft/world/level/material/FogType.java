// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: what the camera is inside of.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    ATMOSPHERIC,
    NONE
}
