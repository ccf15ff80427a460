/*
 * Base for plain screens that makes the vanilla render and input callbacks final and leads them to
 * overridable draw, drawBackground and record-based input methods. render draws the background,
 * then draw runs the vanilla render with innerBackground set, so any renderBackground call made
 * during it is skipped and the background is not drawn twice. Mouse events become Click records
 * with the current modifiers plus a double-click flag from this screen's own detector; key and
 * character events become Key and Typed.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class ModScreen extends Screen {
    /**
     * minecraft and font are set at construction, so they are non-null from the start rather than
     * only after initialisation.
     */
    protected ModScreen(Component title) {
        super(title);
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
    }

    /**
     * Kept per screen, so presses on another screen never pair with presses here.
     */
    private final Input.DoubleClick doubleClick = new Input.DoubleClick();
    /**
     * Set only during draw's vanilla render; renderBackground reads it to decide whether to draw.
     */
    private boolean innerBackground;

    /**
     * Draws the screen contents.
     */
    public void draw(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.innerBackground = true;
        try {
            super.render(graphics, mouseX, mouseY, partialTicks);
        } finally {
            this.innerBackground = false;
        }
    }

    /**
     * Draws the screen background.
     */
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.renderBackground(graphics, mouseX, mouseY, partialTicks);
    }

    @SuppressWarnings("deprecation")
    protected void blurBackground(GuiGraphics graphics) {
        // Blur timing follows the client timer's game-time tick delta; the graphics argument is
        // not used.
        this.renderBlurredBackground(this.minecraft.getTimer().getGameTimeDeltaTicks());
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: the background comes first so that draw paints over it.
        this.drawBackground(graphics, mouseX, mouseY, partialTicks);
        this.draw(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Inside draw this does nothing, because render already drew the background; at other
        // times it forwards to drawBackground.
        if (!this.innerBackground) {
            this.drawBackground(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * By default the double-click flag is ignored and the vanilla handler gets the raw coordinates
     * and button.
     */
    public boolean mouseClicked(Click click, boolean doubleClick) {
        return super.mouseClicked(click.x(), click.y(), click.button());
    }

    public boolean mouseReleased(Click click) {
        return super.mouseReleased(click.x(), click.y(), click.button());
    }

    public boolean mouseDragged(Click click, double dragX, double dragY) {
        return super.mouseDragged(click.x(), click.y(), click.button(), dragX, dragY);
    }

    public boolean keyPressed(Key key) {
        return super.keyPressed(key.key(), key.scancode(), key.modifiers());
    }

    public boolean keyReleased(Key key) {
        return super.keyReleased(key.key(), key.scancode(), key.modifiers());
    }

    /**
     * Casts the code point to char and passes 0 as modifiers, since Typed carries none.
     */
    public boolean charTyped(Typed key) {
        //noinspection WrongConstant
        return super.charTyped((char) key.codepoint(), 0);
    }

    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        // press runs on every click before the subclass handler, updating the detector even if the
        // handler then ignores the event.
        return this.mouseClicked(new Click(mouseX, mouseY, button, Input.modifiers()), this.doubleClick.press(mouseX, mouseY, button));
    }

    @Override
    public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        return this.mouseReleased(new Click(mouseX, mouseY, button, Input.modifiers()));
    }

    @Override
    public final boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return this.mouseDragged(new Click(mouseX, mouseY, button, Input.modifiers()), deltaX, deltaY);
    }

    @Override
    public final boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key events keep the event's own modifiers, unlike mouse events, which read them from
        // Input.modifiers().
        return this.keyPressed(new Key(keyCode, scanCode, modifiers));
    }

    @Override
    public final boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return this.keyReleased(new Key(keyCode, scanCode, modifiers));
    }

    @Override
    public final boolean charTyped(char codePoint, int modifiers) {
        // The vanilla modifiers are dropped here.
        return this.charTyped(new Typed(codePoint));
    }
}
