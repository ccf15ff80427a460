// Stand-in for the host type net.minecraft.resources.Identifier (skeleton; members come from the callers).
package net.minecraft.resources;

public interface Identifier {
}
