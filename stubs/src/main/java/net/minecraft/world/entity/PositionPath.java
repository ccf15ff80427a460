// Stand-in for Minecraft's net.minecraft.world.entity.PositionPath: positions a synced entity passes through.
package net.minecraft.world.entity;

public class PositionPath {
}
