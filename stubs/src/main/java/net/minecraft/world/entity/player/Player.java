// Stand-in for the host type net.minecraft.world.entity.player.Player (skeleton; members come from the callers).
package net.minecraft.world.entity.player;

public class Player {
}
