// Stand-in for the host type net.minecraft.world.level.block.state.properties.Property (skeleton; members come from the callers).
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
