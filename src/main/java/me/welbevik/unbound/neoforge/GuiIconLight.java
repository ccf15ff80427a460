/*
 * Rewrites baked models during ModelEvent.ModifyBakingResult. Entries under the unbound namespace
 * that are SeparateTransformsModel.Baked, use block light, and whose GUI transform does not, are
 * replaced in the model map by a wrapper that reports flat lighting.
 */
package me.welbevik.unbound.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.SeparateTransformsModel;

final class GuiIconLight {
    private GuiIconLight() {}

    static void bake(final ModelEvent.ModifyBakingResult event) {
        final var namespace = "unbound:";
        for (final var entry : event.getModels().entrySet()) {
            if (!(entry.getValue() instanceof SeparateTransformsModel.Baked model)) continue;
            // Keys are matched by their string form, so only ids in the unbound namespace pass.
            if (!entry.getKey().toString().startsWith(namespace)) continue;
            if (!model.usesBlockLight()) continue;

            // Asks the model which variant it uses in the GUI context; if that variant already
            // uses block light, no change is needed.
            final var gui = model.applyTransform(ItemDisplayContext.GUI, new PoseStack(), false);
            if (gui.usesBlockLight()) continue;

            // Replacing through the entry updates the event's map in place during iteration.
            entry.setValue(new Flat(model));
        }
    }

    /**
     * Delegates to the wrapped model except that usesBlockLight always returns false.
     */
    private static final class Flat extends BakedModelWrapper<BakedModel> {
        private Flat(final BakedModel original) {
            super(original);
        }

        @Override
        public boolean usesBlockLight() {
            return false;
        }
    }
}
