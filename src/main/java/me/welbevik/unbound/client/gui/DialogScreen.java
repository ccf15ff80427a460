package me.welbevik.unbound.client.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.network.NativeAnswerPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLKeycode;

/**
 * A conversation with a native: its portrait and name on the left, what it says and the answers
 * open to the player on the right, and, when the server sends them, the gift it holds out, the quest
 * board entry and the card of the quest being discussed.
 *
 * <p>The server drives it: each {@link NativeDialogPayload} opens the screen or replaces its node,
 * and a closing payload shuts it. Picking an answer (a click or its number key) sends its index back.
 */
public class DialogScreen extends Screen {
    private static final float OPEN_SECONDS = 0.35f;
    /** Seconds a press stays lit before the answer goes out. */
    private static final float PRESS_SECONDS = 0.12f;
    private static final int HI = 0xFF5CE0E8;
    private static final int OPTION_W = 300;
    private static final int PORTRAIT_W = 150;
    private static final int PORTRAIT_H = 210;

    /** The native last spoken to, kept weakly so a removed entity is not held. */
    private static WeakReference<NativeCreature> last = new WeakReference<>(null);

    private NativeDialogPayload payload;
    private final long openedAt = Util.getMillis();
    /** When the current line arrived, so it fades in afresh on every node. */
    private long lineAt = Util.getMillis();
    /** The answer pressed and waiting to go out, -1 for none; QUESTS for the board entry. */
    private int pressed = -1;
    private long pressedAt;
    /** Whether this screen already told the server it was left, so closing never answers twice. */
    private boolean answered;

    private final List<Row> rows = new ArrayList<>();

    /** One clickable answer as last laid out. */
    private record Row(int option, int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private DialogScreen(NativeDialogPayload payload) {
        super(Component.translatable("dialog.unbound.title"));
        this.payload = payload;
    }

    /** Opens, updates or closes the dialog from what the server sent. */
    public static void receive(NativeDialogPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(payload.entity()) instanceof NativeCreature creature) {
            last = new WeakReference<>(creature);
        }
        Screen open = mc.gui.screen();
        if (payload.close()) {
            // Only the dialog with this native is closed; the server's word needs no answer back.
            if (open instanceof DialogScreen dialog && dialog.payload.entity() == payload.entity()) {
                dialog.answered = true;
                mc.gui.setScreen(null);
            }
            return;
        }
        if (open instanceof DialogScreen dialog && dialog.payload.entity() == payload.entity()) {
            dialog.payload = payload;
            dialog.lineAt = Util.getMillis();
            dialog.pressed = -1;
            return;
        }
        mc.gui.setScreen(new DialogScreen(payload));
    }

    /** The native the player last spoke to, while it is still loaded. */
    public static @Nullable NativeCreature lastSpeaker() {
        NativeCreature creature = last.get();
        return creature == null || creature.isRemoved() ? null : creature;
    }

    /** The entity speaking in this dialog, or null when it is not loaded here. */
    public @Nullable Entity speaker() {
        return minecraft == null || minecraft.level == null ? null : minecraft.level.getEntity(payload.entity());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float e = (Util.getMillis() - openedAt) / 1000f;
        float open = Ui.easeOut(Mth.clamp(e / OPEN_SECONDS, 0, 1));
        float line = Ui.easeOut(Mth.clamp((Util.getMillis() - lineAt) / 1000f / OPEN_SECONDS, 0, 1));
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.75f * open));
        Ui.View v = Ui.begin(g, mouseX, mouseY);

        int total = PORTRAIT_W + 24 + OPTION_W;
        int x0 = Math.max(16, (v.width() - total) / 2);
        int y0 = Math.max(16, (v.height() - PORTRAIT_H) / 2 - 20);
        drawPortrait(g, v, x0, y0, e, open);
        Ui.layer(g);

        int x = x0 + PORTRAIT_W + 24;
        int y = y0;
        y += Ui.paragraph(g, Component.literal(payload.line()), x, y, OPTION_W, Ui.alpha(Ui.TEXT, line), 1) + 12;

        if (!payload.gift().isEmpty()) {
            Ui.item(g, payload.gift(), x, y, 16);
            Ui.text(g, payload.gift().getHoverName(), x + 22, y + 4, Ui.alpha(Ui.GOLD, line), 1);
            y += 24;
        }
        float now = (Util.getMillis() - openedAt) / 1000f;
        NativeDialogPayload.QuestCard card = payload.card().orElse(null);
        Quest quest = card == null ? null : QuestBook.get(card.quest());
        if (card != null && quest != null) {
            QuestCardArt.View view = new QuestCardArt.View(quest, card.state(), card.progress(), card.delivered(), card.goal(), true);
            QuestCardArt.draw(g, v, x, y, OPTION_W, view, HI, line, now);
            y += QuestCardArt.height(view, OPTION_W) + 8;
        }

        rows.clear();
        if (payload.quest().isPresent()) {
            NativeDialogPayload.QuestEntry entry = payload.quest().get();
            QuestMark mark = QuestMark.of(entry.mark());
            int h = 24;
            float press = pressed == NativeAnswerPayload.QUESTS ? 1f : 0f;
            Component label = Component.literal(entry.title() + " (" + entry.count() + ")");
            DialogArt.questEntry(g, v, x, y, OPTION_W, h, QuestCardArt.markSprite(mark), label,
                    mark == QuestMark.NONE ? HI : QuestCardArt.markColor(mark), press, false, line, now);
            rows.add(new Row(NativeAnswerPayload.QUESTS, x, y, OPTION_W, h));
            y += h + 6;
        }
        int number = 1;
        for (NativeDialogPayload.Option option : payload.options()) {
            List<FormattedCharSequence> lines = font.split(Component.literal(option.text()), OPTION_W - 40);
            int h = Math.max(24, lines.size() * 12 + 10);
            boolean hover = new Row(option.index(), x, y, OPTION_W, h).contains(v.mouseX(), v.mouseY());
            float press = pressed == option.index() ? 1f : hover ? 0.35f : 0f;
            QuestMark mark = QuestMark.of(option.mark());
            DialogArt.option(g, x, y, OPTION_W, h, number++, lines, HI, press, false, line, QuestCardArt.markSprite(mark));
            rows.add(new Row(option.index(), x, y, OPTION_W, h));
            y += h + 4;
        }
        Ui.end(g);

        // The press shows for a moment before the answer leaves, so the choice is seen.
        if (pressed != -1 && (Util.getMillis() - pressedAt) / 1000f >= PRESS_SECONDS) {
            int option = pressed;
            pressed = -1;
            Services.NETWORK.sendToServer(new NativeAnswerPayload(payload.entity(), payload.node(), option));
        }
    }

    private void drawPortrait(GuiGraphicsExtractor g, Ui.View v, int x, int y, float e, float open) {
        DialogArt.portraitBack(g, v, x, y, PORTRAIT_W, PORTRAIT_H, HI, open, e);
        if (speaker() instanceof NativeCreature creature) {
            float scale = (float) minecraft.getWindow().getGuiScale();
            PortraitFrame.draw(g, x, y, x + PORTRAIT_W, y + PORTRAIT_H, scale, v.mouseX(), v.mouseY(), creature);
            Ui.layer(g);
            DialogArt.portraitFront(g, v, x, y, PORTRAIT_W, PORTRAIT_H, HI, open, e);
            DialogArt.nameplate(g, v, x, y + PORTRAIT_H + 8, PORTRAIT_W, creature.personalName(), creature.title(), HI, open);
        } else {
            DialogArt.portraitFront(g, v, x, y, PORTRAIT_W, PORTRAIT_H, HI, open, e);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // SDL numbers the left button 1.
        if (pressed == -1 && event.button() == 1) {
            // The rows were laid out in the view's coordinates.
            Ui.View view = Ui.view(event.x(), event.y());
            for (Row row : rows) {
                if (row.contains(view.mouseX(), view.mouseY())) {
                    press(row.option());
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Number keys pick the answers in the order shown, 1 for the first.
        int index = event.key() - SDLKeycode.SDLK_1;
        if (pressed == -1 && index >= 0 && index < Math.min(9, payload.options().size())) {
            press(payload.options().get(index).index());
            return true;
        }
        return super.keyPressed(event);
    }

    private void press(int option) {
        pressed = option;
        pressedAt = Util.getMillis();
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 0.4f, 1.2f);
    }

    @Override
    public void removed() {
        // Leaving by Esc or by another screen ends the talk on the server too.
        if (!answered) {
            answered = true;
            Services.NETWORK.sendToServer(new NativeAnswerPayload(payload.entity(), payload.node(), NativeAnswerPayload.CLOSED));
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
