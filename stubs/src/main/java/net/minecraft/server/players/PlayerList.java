// Stand-in for the host type net.minecraft.server.players.PlayerList (skeleton; members come from the callers).
package net.minecraft.server.players;

public class PlayerList {
}
