// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: one named game rule with its default value.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
