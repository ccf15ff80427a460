// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: reflection across a vertical plane.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    public static final Codec<Mirror> LEGACY_CODEC = Codec.INT.xmap(i -> values()[Math.floorMod(i, 3)], Mirror::ordinal);

    private final String name;

    Mirror(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    /** The rotation that turns the direction to where this mirror sends it. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        boolean flips = (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X);
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
