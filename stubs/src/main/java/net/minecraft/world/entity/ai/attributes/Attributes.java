// Stand-in for the host type net.minecraft.world.entity.ai.attributes.Attributes (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
