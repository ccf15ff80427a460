// Stand-in for Minecraft's net.minecraft.network.Connection: a network connection; nothing to do here.
package net.minecraft.network;

public class Connection {
}
