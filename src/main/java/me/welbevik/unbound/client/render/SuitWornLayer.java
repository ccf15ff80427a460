/*
 * Renders the suit items held in the player's render state as armour over the player model. submit
 * casts the state to SuitRenderState and reads its ItemStack array at SuitLayer.index for each
 * slot in ORDER. Each non-empty stack goes to the shared equipment layer renderer, together with
 * the spacesuit asset and the meshes this layer builds once in its constructor. A state that does
 * not implement SuitRenderState makes the cast throw.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.life.SuitLayer;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * Draws the suit pieces carried in the player's render state over the player model, using the
 * {@code unbound:spacesuit} equipment asset and armour meshes of its own.
 */
public class SuitWornLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public static final ResourceKey<EquipmentAsset> ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ModCommon.id("spacesuit"));

    /**
     * Inflation handed to createArmorMeshSet as the outer deformation; the inner set gets the
     * thinner 0.42 below.
     */
    private static final CubeDeformation OUTER = new CubeDeformation(0.75f);
    private static final CubeDeformation INNER = new CubeDeformation(0.42f);
    /**
     * Slots are drawn in this order, and a slot missing from this list is never drawn, whatever
     * the suit array holds.
     */
    private static final EquipmentSlot[] ORDER =
            {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};

    private final ArmorModelSet<PlayerModel> models;
    private final EquipmentLayerRenderer equipment;

    public SuitWornLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent,
                         EquipmentLayerRenderer equipment, boolean slim) {
        super(parent);
        this.equipment = equipment;
        // Each mesh is baked against a 64 by 32 texture, and slim is passed through to every
        // PlayerModel.
        this.models = PlayerModel.createArmorMeshSet(INNER, OUTER)
                .map(mesh -> new PlayerModel(LayerDefinition.create(mesh, 64, 32).bakeRoot(), slim));
    }

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yaw, float pitch) {
        ItemStack[] suit = ((SuitRenderState) state).unbound$suit();
        for (EquipmentSlot slot : ORDER) {
            ItemStack item = suit[SuitLayer.index(slot)];
            if (item.isEmpty()) continue;
            // Leggings use the HUMANOID_LEGGINGS texture layer, while chest, feet and head use
            // HUMANOID.
            EquipmentClientInfo.LayerType type = slot == EquipmentSlot.LEGS
                    ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                    : EquipmentClientInfo.LayerType.HUMANOID;
            // The state's outline colour is passed so the suit follows the same outline as the
            // player.
            this.equipment.renderLayers(type, ASSET, this.models.get(slot), state, item,
                    stack, collector, light, state.outlineColor);
        }
    }
}
