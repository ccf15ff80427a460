// Stand-in for the host type net.minecraft.client.renderer.item.properties.numeric.CompassAngleState (skeleton; members come from the callers).
package net.minecraft.client.renderer.item.properties.numeric;

public class CompassAngleState {
}
