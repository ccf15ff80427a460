/*
 * Item display entity renderer that adds nothing of its own and passes the context straight to the
 * base renderer.
 */
package me.welbevik.unbound.client.render;

import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class GearDisplayRenderer extends DisplayRenderer.ItemDisplayRenderer {

    public GearDisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
