// Stand-in for Minecraft's ItemStackRenderState: the item stack resolved for display; submitting draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    private @Nullable ItemStack stack;

    void set(ItemStack stack) {
        this.stack = stack;
    }

    public void clear() {
        stack = null;
    }

    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    /**
     * Unlike Minecraft, which submits the item's resolved model layers to the collector, this stub
     * sends nothing to the collector.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
    }
}
