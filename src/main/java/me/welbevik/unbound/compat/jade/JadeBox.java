package me.welbevik.unbound.compat.jade;

import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.ui.TooltipRect;

/**
 * The position of a Jade tooltip box: its left and top edge and its right edge.
 */
record JadeBox(float x, float y, float right) {

	/**
	 * Reads the box from the tooltip rectangle; the right edge is the left edge plus the width.
	 */
	static JadeBox of(TooltipRect rect) {
		Rect2i bounds = rect.rect;
		// A box at x 10 with width 120 has its right edge at 130.
		return new JadeBox(bounds.getX(), bounds.getY(), bounds.getX() + bounds.getWidth());
	}

	/**
	 * Hooks into Jade's tooltip rendering.
	 *
	 * @param begin called before the tooltip renders, with its box; its result is returned to Jade
	 * @param end   called after the tooltip renders
	 */
	static void listen(IWailaClientRegistration registration,
			BiPredicate<JadeBox, GuiGraphicsExtractor> begin, Consumer<GuiGraphicsExtractor> end) {
		// Only the box and the graphics reach begin; the element and accessor Jade passes are
		// dropped.
		registration.addBeforeRenderCallback((element, rect, graphics, accessor) -> begin.test(of(rect), graphics));
		// The end callback gets only the graphics, so any state it needs must be kept by whoever
		// set up begin.
		registration.addAfterRenderCallback((element, rect, graphics, accessor) -> end.accept(graphics));
	}
}
