// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: what a connection carries into the game phase; nothing to do here.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
