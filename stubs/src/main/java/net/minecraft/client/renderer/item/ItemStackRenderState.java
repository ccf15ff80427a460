// Stand-in for Minecraft's ItemStackRenderState: the item stack resolved for display; submitting draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    private @Nullable ItemStack stack;
    private @Nullable ItemDisplayContext displayContext;

    void set(ItemStack stack, ItemDisplayContext displayContext) {
        this.stack = stack;
        this.displayContext = displayContext;
    }

    public @Nullable ItemStack stack() {
        return stack;
    }

    public @Nullable ItemDisplayContext displayContext() {
        return displayContext;
    }

    public void clear() {
        stack = null;
        displayContext = null;
    }

    public boolean isEmpty() {
        return stack == null;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
    }
}
