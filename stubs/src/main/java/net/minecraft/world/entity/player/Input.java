// Stand-in for the host type net.minecraft.world.entity.player.Input (skeleton; members come from the callers).
package net.minecraft.world.entity.player;

public class Input {
}
