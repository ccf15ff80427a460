// Stand-in for the host type net.minecraft.world.item.equipment.ArmorType (skeleton; members come from the callers).
package net.minecraft.world.item.equipment;

public class ArmorType {
}
