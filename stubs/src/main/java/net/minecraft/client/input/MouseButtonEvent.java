// Stand-in for the host type net.minecraft.client.input.MouseButtonEvent (skeleton; members come from the callers).
package net.minecraft.client.input;

public class MouseButtonEvent {
}
