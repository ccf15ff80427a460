// Stand-in for Minecraft's EquipmentLayerRenderer: submits the layers of an equipment asset over a model; draws nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentLayerRenderer {
    public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> asset,
                                 Model<? super S> model, S state, ItemStack item, PoseStack poseStack,
                                 SubmitNodeCollector collector, int lightCoords, int outlineColor) {
    }
}
