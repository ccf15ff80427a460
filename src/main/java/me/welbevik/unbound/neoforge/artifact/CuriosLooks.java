/*
 * Makes Curios draw worn artifacts with the same worn look the player layer uses. register walks
 * the item registry and links one shared renderer to each ArtifactItem. When Curios renders a worn
 * artifact, render skips invisible wearers and hands the parent's model, the stack, the wearer and
 * the outline colour to WornLook.submit.
 */
package me.welbevik.unbound.neoforge.artifact;

import com.mojang.blaze3d.vertex.PoseStack;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gear.WornLook;
import me.welbevik.unbound.item.ArtifactItem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Worn looks for Curios artifacts, through the same {@link WornLook} as the player layer.
 * One shared instance serves every artifact.
 */
public final class CuriosLooks implements ICurioRenderer {

    /**
     * The class has no fields, so one instance can serve every artifact, and each supplier returns
     * this same object.
     */
    private static final CuriosLooks INSTANCE = new CuriosLooks();

    private CuriosLooks() {}

    /** Registers the shared renderer for every artifact item. */
    public static void register() {
        int count = 0;
        // Only items already in the registry when register is called are covered; an artifact
        // added later gets no renderer.
        for (var item : BuiltInRegistries.ITEM) {
            if (item instanceof ArtifactItem) {
                ICurioRenderer.register(item, () -> INSTANCE);
                count++;
            }
        }
        // The count is the number of ArtifactItem entries found, so 0 means Curios will draw no
        // looks.
        ModCommon.LOGGER.info("Curios: worn looks for {} artifacts", count);
    }

    @Override
    public <S extends LivingEntityRenderState, M extends EntityModel<? super S>> void render(
            ItemStack stack,
            SlotContext slot,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            S state,
            RenderLayerParent<S, M> parent,
            EntityRendererProvider.Context context,
            float limbSwing,
            float bob) {
        // Invisible wearers show no look.
        if (state.isInvisible) {
            return;
        }
        // A null entity is skipped outright.
        if (slot.entity() != null) {
            // Uses the parent renderer's current model and the render state's outline colour, so
            // the look is posed and outlined like the wearer.
            WornLook.submit(parent.getModel(), stack, slot.entity(), pose, collector, light, state.outlineColor);
        }
    }
}
