// Stand-in for the host type net.minecraft.client.renderer.Rect2i (skeleton; members come from the callers).
package net.minecraft.client.renderer;

public class Rect2i {
}
