// Stand-in for the host type net.minecraft.world.attribute.EnvironmentAttributeSystem (skeleton; members come from the callers).
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
}
