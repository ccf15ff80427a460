// Stand-in for the host type net.minecraft.client.renderer.SubmitNodeCollector (skeleton; members come from the callers).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
