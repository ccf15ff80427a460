// Stand-in for the host type net.minecraft.client.player.ClientInput (skeleton; members come from the callers).
package net.minecraft.client.player;

public class ClientInput {
}
