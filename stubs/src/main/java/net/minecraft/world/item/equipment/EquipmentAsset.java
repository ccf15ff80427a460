// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset: names the worn look of equipment.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
