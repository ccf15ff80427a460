// Stand-in for the host type net.minecraft.network.Connection (skeleton; members come from the callers).
package net.minecraft.network;

public class Connection {
}
