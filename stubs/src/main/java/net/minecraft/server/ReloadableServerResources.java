// Stand-in for the host type net.minecraft.server.ReloadableServerResources (skeleton; members come from the callers).
package net.minecraft.server;

public class ReloadableServerResources {
}
