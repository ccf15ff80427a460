// Stand-in for the host type net.minecraft.world.level.block.state.StateDefinition (skeleton; members come from the callers).
package net.minecraft.world.level.block.state;

public class StateDefinition {
}
