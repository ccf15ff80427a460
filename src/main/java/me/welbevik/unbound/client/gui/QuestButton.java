/*
 * Adds an inventory-style button that replaces the current screen with the quest log when pressed.
 * Each frame it counts the client's quest log entries and the ready ones. It shows a bobbing badge
 * when any quest is ready and keeps a two-line tooltip with the key binding and the counts. The
 * tooltip is rebuilt only when a key string made from the two counts and the key name changes.
 */
package me.welbevik.unbound.client.gui;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.network.QuestLogPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** Button that opens the quest log. A badge marks quests that are ready to hand in, and the tooltip shows the
 *  quest counts and the key binding. */
public final class QuestButton extends ImageButton {

    /** Offsets used to place the button. */
    public static final int OFFSET_X = 126, OFFSET_Y = -22;

    private static final WidgetSprites SPRITES = new WidgetSprites(ModCommon.id("quest/inventory_button"), ModCommon.id("quest/inventory_button_highlighted"));

    /**
     * Holds the last total/ready/key string. Its empty start value forces the tooltip to be built
     * on the first frame.
     */
    private String tip = "";

    public QuestButton(int x, int y, Screen parent) {
        // The quest log screen is given the screen that was open when the button was made.
        super(x, y, 20, 18, SPRITES, button -> Minecraft.getInstance().gui.setScreen(new QuestLogScreen(parent)), Component.translatable(QuestFacts.ui("title")));
    }

    @Override
    public void extractContents(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractContents(gfx, mouseX, mouseY, partialTick);

        int total = ClientQuests.log().size();
        // The log is read twice per frame, once for the size and once to count ready entries.
        int ready = (int) ClientQuests.log().stream().filter(QuestLogPayload.Entry::ready).count();

        if (ready > 0) {
            // The badge moves up 1 px whenever the sine is above 0.6, a short hop in each cycle of
            // about 1.63 seconds.
            int bob = Mth.sin(Util.getMillis() / 260.0F) > 0.6F ? -1 : 0;
            gfx.blitSprite(RenderPipelines.GUI_TEXTURED, ModCommon.id("quest/badge"), getX() + getWidth() - 6, getY() - 2 + bob, 7, 7, ARGB.white(1.0F));
        }

        // Rebuild the tooltip only when the counts or the key binding change.
        String key = total + "/" + ready + "/" + ModKeys.QUESTS.getTranslatedKeyMessage().getString();
        if (!key.equals(tip)) {
            tip = key;
            Component open = Component.translatable(QuestFacts.ui("button"), ModKeys.QUESTS.getTranslatedKeyMessage());
            Component counts = total == 0 ? Component.translatable(QuestFacts.ui("button.none"))
                    : Component.translatable(QuestFacts.ui("button.counts"), total, ready);
            // The counts line uses a warm colour when any quest is ready and a muted one
            // otherwise, and the newline puts it under the open hint.
            setTooltip(Tooltip.create(open.copy().append("\n").append(counts.copy().withColor(ready > 0 ? 0xF0C868 : 0xA0A8C8))));
        }
    }
}
