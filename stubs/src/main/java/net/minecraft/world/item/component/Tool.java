// Stand-in for the host type net.minecraft.world.item.component.Tool (skeleton; members come from the callers).
package net.minecraft.world.item.component;

public class Tool {
}
