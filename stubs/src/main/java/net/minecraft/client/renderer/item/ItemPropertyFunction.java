// Stand-in for the host type net.minecraft.client.renderer.item.ItemPropertyFunction (skeleton; members come from the callers).
package net.minecraft.client.renderer.item;

public class ItemPropertyFunction {
}
