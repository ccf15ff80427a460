// Stand-in for the host type net.minecraft.world.InteractionHand (skeleton; members come from the callers).
package net.minecraft.world;

public class InteractionHand {
}
