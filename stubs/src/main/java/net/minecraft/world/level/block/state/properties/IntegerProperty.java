// Stand-in for the host type net.minecraft.world.level.block.state.properties.IntegerProperty (skeleton; members come from the callers).
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
