package me.welbevik.unbound.client.observe;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A {@link SkyBrush} that draws onto a plain HUD canvas, rounding coordinates to whole pixels where the canvas needs them. */
record HudBrush(GuiGraphicsExtractor graphics) implements SkyBrush {

    /**
     * Fill and sprite corners are rounded with Math.round, so .5 goes up.
     */
    @Override
    public void fill(final float minX, final float minY, final float maxX, final float maxY, final int argb) {
	this.graphics.fill(Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), argb);
    }

    @Override
    public void sprite(final String path, final float minX, final float minY, final float maxX, final float maxY, final int argb) {
	Ui.sprite(this.graphics, path, Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), argb);
    }

    @Override
    public void line(final float x0, final float y0, final float x1, final float y1, final float width, final int argb) {
	// Lines keep their float coordinates and width unrounded.
	Ui.line(this.graphics, x0, y0, x1, y1, width, argb);
    }

    @Override
    public void layer() {
	// Delegates to Ui.layer on the same canvas.
	Ui.layer(this.graphics);
    }
}
