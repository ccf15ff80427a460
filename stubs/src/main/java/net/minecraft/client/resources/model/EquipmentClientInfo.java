// Stand-in for Minecraft's net.minecraft.client.resources.model.EquipmentClientInfo: how worn equipment is drawn, by layer.
package net.minecraft.client.resources.model;

public record EquipmentClientInfo() {
    public enum LayerType {
        HUMANOID,
        HUMANOID_LEGGINGS
    }
}
