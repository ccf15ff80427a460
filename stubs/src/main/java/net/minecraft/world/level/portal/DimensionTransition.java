// Stand-in for the host type net.minecraft.world.level.portal.DimensionTransition (skeleton; members come from the callers).
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
