/*
 * Lets subclasses change how an image button is drawn: each call to the final extractContents goes
 * to draw, whose default runs the button's vanilla drawing, so a subclass can paint before or
 * after calling super.draw.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;

/**
 * Image button whose drawing goes through the overridable draw method, since extractContents is
 * final.
 */
public abstract class ModImageButton extends ImageButton {
    /**
     * Position, size, sprites, press action and message pass unchanged to the vanilla image
     * button.
     */
    protected ModImageButton(
            int x,
            int y,
            int width,
            int height,
            WidgetSprites sprites,
            Button.OnPress press,
            Component message
    ) {
        super(x, y, width, height, sprites, press, message);
    }

    /**
     * Calling super.extractContents, not this.extractContents, is what keeps the default from
     * recursing back into draw.
     */
    public void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractContents(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public final void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        this.draw(graphics, mouseX, mouseY, partialTicks);
    }
}
