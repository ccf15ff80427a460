// Stand-in for the host type net.minecraft.world.WorldlyContainer (skeleton; members come from the callers).
package net.minecraft.world;

public interface WorldlyContainer {
}
