// Stand-in for the host type net.minecraft.client.resources.model.EquipmentClientInfo (skeleton; members come from the callers).
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
}
