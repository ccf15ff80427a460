// Stand-in for the host type net.minecraft.world.item.consume_effects.ConsumeEffect (skeleton; members come from the callers).
package net.minecraft.world.item.consume_effects;

public class ConsumeEffect {
}
