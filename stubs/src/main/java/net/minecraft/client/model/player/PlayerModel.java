// Stand-in for the host type net.minecraft.client.model.player.PlayerModel (skeleton; members come from the callers).
package net.minecraft.client.model.player;

public class PlayerModel {
}
