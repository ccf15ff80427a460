package me.welbevik.unbound.client.render;

import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renderer for a boss's floating FX blocks, drawn as block displays.
 */
public class BossFxRenderer extends DisplayRenderer.BlockDisplayRenderer {
    /**
     * Adds nothing to the vanilla block display renderer.
     */
    public BossFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }
}
