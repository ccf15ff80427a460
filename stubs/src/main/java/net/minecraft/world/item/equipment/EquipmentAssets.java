// Stand-in for the host type net.minecraft.world.item.equipment.EquipmentAssets (skeleton; members come from the callers).
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
}
