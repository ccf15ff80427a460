/*
 * Draws a backpack on the player's body when the render state carries a BackpackItem stack. The
 * constructor bakes its own PlayerModel from a mesh that is emptied except for a pack part under
 * the body. Submitting that model with the player's render state therefore poses the pack along
 * with the body. A texture is chosen from the item's mark.
 */
package me.welbevik.unbound.client.comfort;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.pack.BackpackItem;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Renders the worn backpack on the player, with one texture per mark. */
public class PackLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final PlayerModel model;
    /**
     * One texture per mark, backpack_mk1 to backpack_mk4, indexed by mark ordinal.
     */
    private final Identifier[] textures = new Identifier[4];

    public PackLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, boolean slim) {
        super(parent);
        // The slim flag is passed to the model, while the mesh itself is always built with slim
        // false.
        this.model = new PlayerModel(mesh().bakeRoot(), slim);
        for (int mark = 0; mark < textures.length; mark++)
            textures[mark] = ModCommon.id("textures/entity/backpack_mk" + (mark + 1) + ".png");
    }

    private static net.minecraft.client.model.geom.builders.LayerDefinition mesh() {
        var root = net.minecraft.client.model.player.PlayerModel.createMesh(
                net.minecraft.client.model.geom.builders.CubeDeformation.NONE, false);
        // The pack is a child of the body part, so it follows the body's pose.
        var body = root.getRoot().clearRecursively().getChild("body");
        body.addOrReplaceChild("pack", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, 1, 3, 8, 10, 4)
                .texOffs(24, 0).addBox(-3.5f, -1, 3.5f, 7, 2, 3)
                .texOffs(24, 5).addBox(-3, 5.5f, 7, 6, 5, 1)
                .texOffs(0, 14).addBox(-6, 5, 3.5f, 2, 5, 3)
                .texOffs(10, 14).addBox(4, 5, 3.5f, 2, 5, 3)
                .texOffs(44, 0).addBox(-3.5f, 0, -3, 1, 9, 1)
                .texOffs(48, 0).addBox(2.5f, 0, -3, 1, 9, 1)
                .texOffs(44, 10).addBox(-3.5f, -1, -3, 1, 1, 6)
                .texOffs(44, 17).addBox(2.5f, -1, -3, 1, 1, 6),
                net.minecraft.client.model.geom.PartPose.ZERO);
        // The texture sheet is 64 by 32, which the texOffs values above must fit within.
        return net.minecraft.client.model.geom.builders.LayerDefinition.create(root, 64, 32);
    }

    @Override
    public void submit(PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector,
                       int packedLight, AvatarRenderState state, float yaw, float pitch) {
        // The cast requires every AvatarRenderState reaching this layer to implement
        // PackRenderState.
        ItemStack worn = ((PackRenderState) state).unbound$pack();
        if (state.isInvisible || !(worn.getItem() instanceof BackpackItem item)) return;
        // Marks past the fourth are clamped to reuse the last texture.
        Identifier texture = textures[Math.min(item.mark().ordinal(), textures.length - 1)];
        // The state's outline color is passed on so the pack is outlined along with the player.
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(texture),
                packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, state.outlineColor);
    }
}
