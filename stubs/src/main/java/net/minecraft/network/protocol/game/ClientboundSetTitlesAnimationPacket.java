// Stand-in for the host type net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (skeleton; members come from the callers).
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
