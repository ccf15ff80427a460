// Stand-in for the host type net.minecraft.world.item.component.BlockItemStateProperties (skeleton; members come from the callers).
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
