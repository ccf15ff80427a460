package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.space.emitter.EmitterHud;
import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestGoal;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The tracked quest's card, anchored top-left. Goals flash when their progress rises, and the rim
 * pulses while the quest waits to be handed in.
 */
public final class QuestTracker {
    private static final int MARGIN = 8, PAD = 8;
    private static final int WIDTH = 200;
    private static final int NARROW = 132;

    private static float shown, top = MARGIN;
    private static long lastFrame;
    // Last entry seen, kept so the card can fade out after tracking stops.
    private static QuestLogPayload.@Nullable Entry last;
    // Progress baseline kept by follow().
    private static String lastQuest = "";
    private static int[] lastProgress = new int[0];
    private static long[] flashes = new long[0];
    private static boolean lastReady;
    private static long readyAt;

    private QuestTracker() {
    }

    /** In the world with nothing clicked open (chat is allowed, like the other HUD cards). */
    private static boolean visible(Minecraft mc) {
        // Hidden under any open screen except chat, with the HUD off, or with the debug overlay
        // shown, and while an observation, flight or emitter view is active.
        return mc.player != null && (mc.gui.screen() == null || mc.gui.screen() instanceof ChatScreen)
                && !mc.gui.hud.isHidden() && !mc.debugEntries.isOverlayVisible()
                && !Observation.active() && !FlightHud.active() && !EmitterHud.active()
                // Another card already holds the top-left.
                && !HudLayout.busy(HudLayout.Zone.TOP_LEFT, 10);
    }

    /** Draws the card when there is one. Returns whether it did. */
    public static boolean draw(GuiGraphicsExtractor g2d) {
        var mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // The first frame gets no step, and a long stall advances at most 0.1 s, so the fade and
        // glide never jump.
        float dt = lastFrame == 0 ? 0F : Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        QuestLogPayload.Entry entry = ClientQuests.tracked();
        boolean show = entry != null && visible(mc);
        // At 4 per second, a full fade in or out takes a quarter second.
        shown = Mth.approach(shown, show ? 1F : 0F, dt * 4F);
        // A null entry keeps the old one, so the fade-out still has something to draw.
        if (entry != null) last = entry;
        if (shown <= 0.01F || last == null) return false;
        var quest = QuestBook.get(last.quest());
        if (quest == null) return false;
        follow(quest, last, now);

        var view = Ui.begin(g2d, 0, 0);
        float e = Ui.easeOut(shown);
        // Narrows to fit beside the bars when they are up; if that gets too narrow, the card
        // keeps the narrow width and drops beneath them instead.
        int width = WIDTH;
        int shelf = HudTop.barsHalf();
        if (shelf > 0) {
            // With a 480 view and a 100 half-shelf, this gives 240 - 100 - 6 - 8 = 126. That is
            // under NARROW, so the card drops below the bars.
            width = Math.min(WIDTH, view.width() / 2 - shelf - 6 - MARGIN);
        }
        float floor = MARGIN;
        if (width < NARROW) {
            width = NARROW;
            floor = HudTop.barsBottom() + 6F;
        }
        // Glide toward the target top rather than jumping.
        top = Mth.lerp(Math.min(1F, dt * 6F), top, floor);
        // Slides from 16 px off the left edge (e = 0) to MARGIN (e = 1).
        int slide = Math.round(MARGIN - (1F - e) * 24F);
        int h = draw(g2d, view, quest, last, slide, Math.round(top), width, e, now);
        Ui.end(g2d);
        HudTop.card(new HudTop.Box("quest card", MARGIN, Math.round(top), width, h));
        return true;
    }

    /** Watches the tracked entry from frame to frame: what flashes, and when "ready" happened. */
    private static void follow(Quest quest, QuestLogPayload.Entry entry, long now) {
        int n = quest.goals().size();
        // The same quest diffs against the previous frame; a new quest (or a changed goal count)
        // resets the baseline without flashing.
        if (!entry.quest().equals(lastQuest) || lastProgress.length != n) {
            lastQuest = entry.quest();
            lastProgress = new int[n];
            flashes = new long[n];
            for (int i = 0; i < n; i++) lastProgress[i] = value(entry, i);
            lastReady = entry.ready();
            // Zero means no glow and no sound: a quest that is already ready when first followed
            // does not announce itself.
            readyAt = 0;
            return;
        }
        for (int i = 0; i < n; i++) {
            int v = value(entry, i);
            // Only rises flash; a drop just lowers the baseline, so the next rise from there
            // flashes again.
            if (v > lastProgress[i]) flashes[i] = now;
            lastProgress[i] = v;
        }
        // Sound and glow fire only on the not-ready to ready edge, once per hand-in window.
        if (entry.ready() && !lastReady) {
            readyAt = now;
            Ui.play(ModSounds.of("act.quest.ready"), 1.8F, 0.5F);
        }
        lastReady = entry.ready();
    }

    /** Goal progress as compared for flashes: a delivered goal counts 1000 more. */
    private static int value(QuestLogPayload.Entry entry, int i) {
        // Adding 1000 on delivery makes handing in count as a rise even when the count itself
        // stays put: 5 undelivered compares as 5, and 5 delivered as 1005.
        return entry.progress(i) + (entry.delivered(i) ? 1000 : 0);
    }

    private static int draw(GuiGraphicsExtractor g2d, Ui.View view, Quest quest,
                            QuestLogPayload.Entry entry, int tx, int y, int width, float e, long now) {
        var font = Minecraft.getInstance().font;
        int tint = QuestFacts.tint(quest);
        int textWidth = width - PAD * 2;
        // Title beside the mark, up to two lines.
        var title = lines(Component.translatable(quest.text().title()), textWidth - 14 - 12, 2);
        var who = Component.translatable(QuestFacts.ui("group"), QuestFacts.people(quest), QuestFacts.worldName(QuestFacts.world(quest)));
        var art = new QuestCardArt.View(quest,
                entry.ready() ? 2 : 1,
                entry.progress(), entry.delivered(), -1, true);

        var bars = new ArrayList<List<FormattedCharSequence>>();
        var counts = new ArrayList<Component>();
        for (int i = 0; i < quest.goals().size(); i++) {
            var goal = quest.goals().get(i);
            var count = count(goal, entry, i);
            counts.add(count);
            // Up to two lines per goal, in the width left beside its count.
            int countW = count == null ? 0 : font.width(count) + 6;
            bars.add(lines(shortLabel(goal), textWidth - 12 - countW, 2));
        }
        // Hand-in hint, wrapped as a paragraph.
        var rider = entry.ready() ? QuestFacts.handIn(quest, entry) : null;
        var ready = Component.translatable(QuestFacts.ui("tracker.ready"));

        // Height first: title block, then each goal's lines and bar, then the hand-in hint.
        int h = PAD;
        // The title lines plus 12 for the group line, never below the 20-high mark. An empty title
        // still counts as one line, so two lines give 36.
        int titleH = Math.max(Math.max(1, title.size()) * 12 + 12, 20);
        h += titleH + 4;
        for (int i = 0; i < bars.size(); i++) {
            // Must match the drawing loop below: each wrapped line takes 12, then 5 after a bar or
            // 2 without one.
            h += bars.get(i).size() * 12 + (bar(quest.goals().get(i)) ? 5 : 2);
        }
        // 16 is the 4 gap plus the 12 "ready" line drawn before the paragraph.
        if (rider != null) h += 16 + Ui.paragraphHeight(rider, textWidth - 12, 1);
        h += 6;
        // Roughly a 2-second cycle (2π × 320 ms).
        float pulse = entry.ready() ? 0.5F + 0.5F * Mth.sin(now / 320F) : 0;
        // Fades from full to nothing over 1.5 s after becoming ready.
        float glow = readyAt == 0 ? 0 : Mth.clamp(1F - (now - readyAt) / 1500F, 0, 1);

        // The ready rim takes the stronger of the fresh glow and a faint pulse. Otherwise it shows
        // the quest's tint.
        int rim = entry.ready() ? Ui.mix(Ui.GOLD, 0xFFFFF0B0, Math.max(glow, pulse * 0.3F)) : tint;
        Ui.sprite(g2d, "console/glass_fill", tx, y, width, h, Ui.alpha(0xC8060814, e));
        Ui.sprite(g2d, "console/glass_rim", tx, y, width, h, Ui.alpha(rim, (0.5F + 0.4F * glow) * e));
        try (var brush = new ConsoleArt.Brush(g2d, view)) {
            brush.line(tx + 10, y + 1.5F, tx + width - 10, y + 1.5F, 1.2F, Ui.alpha(rim, 0.85F * e));
        }

        // The quest mark at the left, bobbing while the quest is ready.
        String sprite = QuestCardArt.markSprite(entry.ready() ? QuestMark.READY : QuestMark.ACTIVE);
        int markTop = y + PAD;
        if (sprite != null) {
            Ui.sprite(g2d, sprite, tx + PAD - 1,
                    markTop + Math.round(entry.ready() ? Mth.sin(now / 300F) : 0F), 10, 20,
                    Ui.alpha(0xFFFFFFFF, e));
        }
        // Tracking pennant in the top-right corner.
        Ui.sprite(g2d, "quest/track", tx + width - PAD - 5, y + PAD, 7, 9, Ui.alpha(Ui.CYAN, 0.8F * e));

        int cx = tx + PAD, cy = y + PAD, cw = textWidth;
        int ty = cy;
        for (var line : title) {
            text(g2d, line, cx + 14, ty, Ui.alpha(Ui.GOLD, e));
            ty += 12;
        }
        Ui.text(g2d, clip(who, textWidth - 14), cx + 14, ty, Ui.alpha(Ui.TEXT_FAINT, e), 1);
        // Goals start below whichever is lower, the text or the 20-high mark.
        ty = Math.max(ty + 12, cy + 20) + 4;

        for (int i = 0; i < bars.size(); i++) {
            var goal = quest.goals().get(i);
            boolean finished = QuestCardArt.goalDone(art, i);
            // A zero timestamp means never flashed. A flash fades over 1.2 s.
            float flash = i < flashes.length && flashes[i] > 0
                    ? Mth.clamp(1F - (now - flashes[i]) / 1200F, 0, 1) : 0;
            if (flash > 0) Ui.sprite(g2d, "console/glow", cx - 10, ty - 8, 28, 24, Ui.alpha(Ui.GOLD, 0.6F * flash * e));
            Ui.sprite(g2d, finished ? "quest/check" : "quest/box", cx, ty + 1, 8, 8,
                    Ui.alpha(finished ? Ui.GOLD : Ui.TEXT_DIM, e));
            // The count owns the right column; the label wraps under it instead of clipping behind it.
            var count = counts.get(i);
            if (count != null) {
                Ui.textRight(g2d, count, cx + cw, ty,
                        Ui.alpha(finished ? Ui.GOLD : Ui.mix(Ui.TEXT_DIM, 0xFFFFFFFF, flash), e), 1);
            }
            int lineY = ty;
            for (var lineSeq : bars.get(i)) {
                text(g2d, lineSeq, cx + 12, lineY, Ui.alpha(finished ? Ui.TEXT_DIM : Ui.TEXT, e));
                lineY += 12;
            }
            ty = lineY;
            if (bar(goal)) {
                // bar() only passes goals needing more than one, so the division never hits zero.
                float fraction = finished ? 1F : Mth.clamp((float) entry.progress(i) / goal.needed(), 0, 1);
                int barX = cx + 12, barY = ty, barW = cw - 12;
                g2d.fill(barX, barY, barX + barW, barY + 2, Ui.alpha(0xFF2C3560, e));
                int fill = Math.round(barW * fraction);
                if (fill > 0) {
                    g2d.fill(barX, barY, barX + fill, barY + 2,
                            Ui.alpha(finished ? Ui.GOLD : Ui.mix(tint, 0xFFFFFFFF, flash), e));
                }
                ty = barY + 5;
            } else {
                ty += 2;
            }
        }

        if (rider != null) {
            ty += 4;
            Ui.text(g2d, ready, cx, ty, Ui.alpha(Ui.GOLD, e), 1);
            ty += 12;
            Ui.paragraph(g2d, rider, cx + 12, ty, cw - 12, Ui.alpha(Ui.mix(Ui.GOLD, Ui.TEXT, 0.5F), e), 1);
        }
        return h;
    }

    /** Short goal wording for the tracker card. */
    private static Component shortLabel(QuestGoal goal) {
        if (goal.label() != null) return QuestCardArt.goalLabel(goal);
        return switch (goal) {
            case QuestGoal.Bring bring -> Component.translatable(QuestFacts.ui("short.bring"), QuestCardArt.itemName(bring.item()));
            case QuestGoal.Have have -> Component.translatable(QuestFacts.ui("short.have"), QuestCardArt.itemName(have.item()));
            // Uses the first listed creature only, so a Slay goal must list at least one. An id
            // missing from the registry shows its path.
            case QuestGoal.Slay slay -> Component.translatable(QuestFacts.ui("short.slay"),
                    BuiltInRegistries.ENTITY_TYPE.getOptional(slay.creatures().getFirst())
                            .map(type -> type.getDescription())
                            .orElse(Component.literal(slay.creatures().getFirst().getPath())));
            case QuestGoal.Deliver deliver -> Component.translatable(QuestFacts.ui("short.deliver"),
                    QuestCardArt.itemName(deliver.item()), QuestCardArt.recipient(deliver));
            // Facts read as their full label.
            case QuestGoal.Fact f -> QuestCardArt.goalLabel(goal);
        };
    }

    /** Whether a goal shows a progress bar: counted goals needing more than one, never facts or deliveries. */
    private static boolean bar(QuestGoal goal) {
        // A goal needing exactly one shows only its count, never a bar.
        return !(goal instanceof QuestGoal.Fact) && !(goal instanceof QuestGoal.Deliver)
                && goal.needed() > 1;
    }

    /** The right-aligned status slot: the progress count, the delivered mark, or nothing for facts. */
    private static @Nullable Component count(QuestGoal goal, QuestLogPayload.Entry entry, int i) {
        if (goal instanceof QuestGoal.Fact) return null;
        if (goal instanceof QuestGoal.Deliver d) {
            return entry.delivered(i) ? Component.translatable(QuestCardArt.ui("goal.delivered"))
                    : Component.literal(Math.min(entry.progress(i), d.count()) + "/" + d.count());
        }
        return Component.literal(Math.min(entry.progress(i), goal.needed()) + "/" + goal.needed());
    }

    /** Wraps to at most {@code maxLines}; the last line holds the rest of the text, clipped to fit. */
    private static List<FormattedCharSequence> lines(Component text, int width, int maxLines) {
        var font = Minecraft.getInstance().font;
        // Never wraps narrower than 20, even when the card is squeezed.
        var wrapped = font.split(text, Math.max(20, width));
        if (wrapped.size() <= maxLines) return wrapped;
        // Keeps maxLines - 1 wrapped lines; the last slot is rebuilt below. maxLines must be at
        // least 1.
        var head = new ArrayList<>(wrapped.subList(0, maxLines - 1));
        // The tail is the remainder of the same text after the characters already kept above,
        // rather than a second wrap of the whole string.
        String full = text.getString();
        String shown = "";
        for (var seq : head) {
            var sb = new StringBuilder();
            seq.accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
            shown += sb;
        }
        // When the kept lines already cover the whole text, the tail is empty.
        String rest = full.length() > shown.length() ? full.substring(Math.min(full.length(), shown.length())).trim() : "";
        head.add(clip(Component.literal(rest), width).getVisualOrderText());
        return head;
    }

    private static Component clip(Component text, int width) {
        return Ui.clip(text, width);
    }

    private static void text(GuiGraphicsExtractor g, FormattedCharSequence line, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.text(Minecraft.getInstance().font, line, 0, 0, color, true);
        g.pose().popMatrix();
    }

    public static String describe() {
        QuestLogPayload.Entry entry = ClientQuests.tracked();
        return (entry == null ? "nothing tracked"
                : entry.quest() + " progress=" + entry.progress() + " ready=" + entry.ready())
                + " shown=" + Math.round(shown * 100) + "% top=" + Math.round(top) + " visible=" + visible(Minecraft.getInstance());
    }
}
