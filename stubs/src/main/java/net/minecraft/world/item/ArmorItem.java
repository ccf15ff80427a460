// Stand-in for the host type net.minecraft.world.item.ArmorItem (skeleton; members come from the callers).
package net.minecraft.world.item;

public class ArmorItem {
}
