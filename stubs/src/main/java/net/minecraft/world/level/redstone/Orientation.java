// Stand-in for the host type net.minecraft.world.level.redstone.Orientation (skeleton; members come from the callers).
package net.minecraft.world.level.redstone;

public class Orientation {
}
