// Stand-in for the host type net.minecraft.client.player.AbstractClientPlayer (skeleton; members come from the callers).
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
