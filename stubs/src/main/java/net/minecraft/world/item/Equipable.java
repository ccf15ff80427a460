// Stand-in for the host type net.minecraft.world.item.Equipable (skeleton; members come from the callers).
package net.minecraft.world.item;

public interface Equipable {
}
