// Stand-in for Minecraft's net.minecraft.world.level.CardinalLighting: how bright each face of a block is shaded.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    public float byFace(Direction face) {
        return switch (face) {
            case DOWN -> down;
            case UP -> up;
            case NORTH -> north;
            case SOUTH -> south;
            case WEST -> west;
            case EAST -> east;
        };
    }
}
