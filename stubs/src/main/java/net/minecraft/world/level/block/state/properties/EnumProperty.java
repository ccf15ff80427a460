// Stand-in for the host type net.minecraft.world.level.block.state.properties.EnumProperty (skeleton; members come from the callers).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
}
