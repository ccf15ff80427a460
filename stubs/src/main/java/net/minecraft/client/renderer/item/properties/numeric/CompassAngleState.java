// Stand-in for Minecraft's CompassAngleState: the compass needle's angle state, a class the mod's mixins target.
package net.minecraft.client.renderer.item.properties.numeric;

public class CompassAngleState {
}
