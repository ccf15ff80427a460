// Stand-in for the host type net.minecraft.client.multiplayer.ClientLevel (skeleton; members come from the callers).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
