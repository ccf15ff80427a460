// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: the data-pack resources the server (re)loads; nothing to do here.
package net.minecraft.server;

public class ReloadableServerResources {
}
