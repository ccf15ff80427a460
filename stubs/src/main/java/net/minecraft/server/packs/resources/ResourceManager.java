// Stand-in for the host type net.minecraft.server.packs.resources.ResourceManager (skeleton; members come from the callers).
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
