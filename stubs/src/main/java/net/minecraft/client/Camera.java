// Stand-in for the host type net.minecraft.client.Camera (skeleton; members come from the callers).
package net.minecraft.client;

public interface Camera {
}
