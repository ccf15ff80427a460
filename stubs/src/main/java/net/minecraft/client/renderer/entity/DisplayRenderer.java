// Stand-in for Minecraft's DisplayRenderer: renders display entities from their extracted display state; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class DisplayRenderer<T extends Display, S extends DisplayEntityRenderState> extends EntityRenderer<T, S> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void extractRenderState(T display, S state, float partialTick) {
        super.extractRenderState(display, state, partialTick);
        state.renderState = display.renderState();
    }

    public static class ItemDisplayRenderer extends DisplayRenderer<Display.ItemDisplay, ItemDisplayEntityRenderState> {
        public ItemDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ItemDisplayEntityRenderState createRenderState() {
            return new ItemDisplayEntityRenderState();
        }

        @Override
        public void extractRenderState(Display.ItemDisplay display, ItemDisplayEntityRenderState state,
                                       float partialTick) {
            super.extractRenderState(display, state, partialTick);
            // This stub always resolves the item with ItemDisplayContext.NONE and no entity,
            // whereas Minecraft's item display renderer uses the display's own item transform
            // setting.
            context.itemModelResolver().updateForTopItem(state.item, display.getItemStack(), ItemDisplayContext.NONE,
                    display.level(), null, display.getId());
        }
    }

    public static class BlockDisplayRenderer extends DisplayRenderer<Display.BlockDisplay, BlockDisplayEntityRenderState> {
        public BlockDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public BlockDisplayEntityRenderState createRenderState() {
            return new BlockDisplayEntityRenderState();
        }

        @Override
        public void extractRenderState(Display.BlockDisplay display, BlockDisplayEntityRenderState state,
                                       float partialTick) {
            super.extractRenderState(display, state, partialTick);
            state.blockState = display.getBlockState();
        }
    }
}
