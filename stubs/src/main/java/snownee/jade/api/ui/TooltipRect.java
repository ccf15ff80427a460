// Stand-in for Jade's snownee.jade.api.ui.TooltipRect: where the tooltip is drawn on screen.
package snownee.jade.api.ui;

import net.minecraft.client.renderer.Rect2i;

public class TooltipRect {
    public final Rect2i rect;

    public TooltipRect(Rect2i rect) {
        this.rect = rect;
    }
}
