// Stand-in for the host type net.minecraft.resources.ResourceKey (skeleton; members come from the callers).
package net.minecraft.resources;

public class ResourceKey<T> {
}
