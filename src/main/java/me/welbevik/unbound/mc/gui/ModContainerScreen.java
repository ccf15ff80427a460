/*
 * Base for container screens that makes the vanilla render and input callbacks final and routes
 * them through overridable draw, drawBackground and record-based input methods. render draws the
 * background once, then draw runs the vanilla render with innerBackground set, so any call back
 * into renderBackground made during that render is skipped. Mouse callbacks wrap coordinates,
 * button and current modifiers into a Click and add a double-click flag from this screen's own
 * detector; key and character callbacks wrap their arguments into Key and Typed. Subclasses
 * override the non-final methods and call super to keep the vanilla behaviour.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public abstract class ModContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Sets the image size from the arguments and fills minecraft and font at construction, so they
     * are non-null from the start rather than only after the screen is initialised.
     */
    protected ModContainerScreen(T menu, Inventory inventory, Component title, int width, int height) {
        super(menu, inventory, title);
        this.imageWidth = width;
        this.imageHeight = height;
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
    }

    /**
     * One detector per screen instance, so click timing is never shared between screens.
     */
    private final Input.DoubleClick doubleClick = new Input.DoubleClick();
    /**
     * True only while draw runs the vanilla render; renderBackground checks it so the background
     * is not drawn a second time.
     */
    private boolean innerBackground;

    public void draw(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.innerBackground = true;
        try {
            super.render(graphics, mouseX, mouseY, partialTicks);
        } finally {
            this.innerBackground = false;
        }
    }

    /**
     * Default background drawing; both render and the final renderBackground lead here, so
     * overriding this changes the background everywhere.
     */
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.renderBackground(graphics, mouseX, mouseY, partialTicks);
    }

    @SuppressWarnings("deprecation")
    protected void blurBackground(GuiGraphics graphics) {
        // Blur timing comes from the client timer's game-time tick delta, not from the
        // partialTicks of the current frame; the graphics argument is not used.
        this.renderBlurredBackground(this.minecraft.getTimer().getGameTimeDeltaTicks());
    }

    /**
     * Renders the carried item above the other screen contents.
     */
    protected void drawCarried(GuiGraphics graphics, int mouseX, int mouseY) {
        final ItemStack carried = this.menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.pose().pushPose();
            // Moving 232 units along z places the carried item in front of contents drawn at lower
            // depth.
            graphics.pose().translate(0.0F, 0.0F, 232.0F);
            // Subtracting 8 centres the 16-pixel item on the cursor: a mouse at (100,50) draws the
            // item at (92,42).
            graphics.renderItem(carried, mouseX - 8, mouseY - 8);
            graphics.renderItemDecorations(this.font, carried, mouseX - 8, mouseY - 8);
            graphics.pose().popPose();
        }
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Background first, then contents, so the contents paint over it; being final, this forces
        // subclasses to customise through draw and drawBackground.
        this.drawBackground(graphics, mouseX, mouseY, partialTicks);
        this.draw(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Outside draw this forwards to drawBackground; inside draw it does nothing, because
        // render has already drawn the background.
        if (!this.innerBackground) {
            this.drawBackground(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Left empty, so the vanilla render path draws no container background of its own; subclasses
     * that want one override this.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
    }

    /**
     * By default the double-click flag is ignored and the vanilla handler gets the unpacked
     * coordinates and button.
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
     * The code point is cast to char, and modifiers are given as 0 because Typed carries none.
     */
    public boolean charTyped(Typed key) {
        //noinspection WrongConstant
        return super.charTyped((char) key.codepoint(), 0);
    }

    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The detector is updated on every press before the subclass sees the event, so the flag
        // compares this press with the previous one even if the handler then ignores it.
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
        // Key events keep the modifiers supplied by the event, whereas mouse events read them from
        // Input.modifiers().
        return this.keyPressed(new Key(keyCode, scanCode, modifiers));
    }

    @Override
    public final boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return this.keyReleased(new Key(keyCode, scanCode, modifiers));
    }

    @Override
    public final boolean charTyped(char codePoint, int modifiers) {
        // The incoming modifiers are dropped; Typed holds only the code point.
        return this.charTyped(new Typed(codePoint));
    }
}
