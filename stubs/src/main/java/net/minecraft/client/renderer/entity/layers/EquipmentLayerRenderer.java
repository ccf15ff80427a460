// Stand-in for the host type net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
