// Stand-in for the host type net.minecraft.resources.ResourceLocation (skeleton; members come from the callers).
package net.minecraft.resources;

public class ResourceLocation {
}
