// Stand-in for the host type net.minecraft.resources.RegistryOps (skeleton; members come from the callers).
package net.minecraft.resources;

public class RegistryOps<T> {
}
