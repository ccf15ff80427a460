// Stand-in for the host type net.minecraft.server.network.CommonListenerCookie (skeleton; members come from the callers).
package net.minecraft.server.network;

public class CommonListenerCookie {
}
