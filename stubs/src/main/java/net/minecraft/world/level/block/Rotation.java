// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    public static final Codec<Rotation> LEGACY_CODEC = Codec.INT.xmap(i -> values()[Math.floorMod(i, 4)], Rotation::ordinal);

    private final String name;

    Rotation(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) {
            return direction;
        }
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }
}
