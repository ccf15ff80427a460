// Stand-in for the host type net.minecraft.world.Container (skeleton; members come from the callers).
package net.minecraft.world;

public interface Container {
}
