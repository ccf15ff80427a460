// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: the direction a neighbour update travels in.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
}
