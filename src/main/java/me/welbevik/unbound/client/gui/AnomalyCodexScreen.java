/*
 * Draws a two-pane codex screen: a scrollable column of anomaly cards on the left and a detail
 * spread for the selected anomaly on the right, all repainted each frame by extractRenderState in
 * the order backdrop, starfield, header, list, details, Esc hint. list() rebuilds the cards
 * hit-box table and measures listHeight on every frame; mouseClicked reads that table and
 * mouseScrolled clamps the list scroll against that height. details() measures its own content and
 * clamps detailTarget afterwards. Scroll positions ease toward targets set by the wheel, and
 * select() is the single place that changes the selection, resetting the detail scroll and
 * restarting the hero fade.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.client.radio.RadioCards;
import me.welbevik.unbound.client.rift.RiftCodexArt;
import me.welbevik.unbound.client.space.depths.DepthsCodexArt;
import me.welbevik.unbound.client.space.stellar.tabby.TabbyArt;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.PlanetNineWork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The anomaly codex: a catalogue of every strange thing the player has logged,
 * one card and one full spread per anomaly. Discovered entries show a drawn
 * illustration, the log text, learning steps, and live event status. Unknown
 * entries stay silhouetted as questions the player has yet to answer.
 */
public class AnomalyCodexScreen extends Screen {
    /**
     * Prefix shared by every translation key built here, for example KEY + "title", KEY + "count"
     * or KEY + "hint." + id.
     */
    private static final String KEY = "anomaly.unbound.codex.";
    /**
     * Length of the opening fade: render divides elapsed seconds by this and clamps to 0..1, so
     * from 0.35 s on the open factor stays at 1.
     */
    private static final float OPEN_SECONDS = 0.35f;
    /**
     * Caps the list width; also the baseline card height used whenever a card's preview text fits
     * in 36 px.
     */
    private static final int CARD_W = 236;
    private static final int CARD_H = 54;
    private static final int CARD_GAP = 8;

    /**
     * Screen shown again by onClose; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Creation time; render derives both the open fade and every animation clock from it.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Guards the page-turn sound so init, which the screen framework runs again on resize, plays
     * it once per instance.
     */
    private boolean sounded;
    /**
     * Built once per screen instance and reused on every frame.
     */
    private final Starfield stars = new Starfield(4471L, 1000f, 600f, 5f, 1);

    /**
     * Static so the last chosen anomaly survives closing and reopening the codex; starts on Planet
     * Nine.
     */
    private static String lastSelected = Anomaly.PLANET_NINE.id();
    private String selected = lastSelected;

    /**
     * Hit boxes rebuilt by list() each frame as {x, y, width, height, index in Anomaly.ALL};
     * mouseClicked tests against the positions from the last drawn frame.
     */
    private final List<int[]> cards = new ArrayList<>();
    /**
     * scroll is the eased offset actually drawn, scrollTarget the goal set by the wheel.
     */
    private float scroll;
    private float scrollTarget;
    /**
     * Total card-column height measured by list(); zero until the first frame, in which case
     * mouseScrolled falls back to an estimate.
     */
    private int listHeight;
    /**
     * Eased and target scroll for the detail pane; details() clamps the target once it knows the
     * content height.
     */
    private float detailScroll;
    private float detailTarget;
    /**
     * Time of the last selection change; details() fades the hero picture in over 300 ms from
     * here.
     */
    private long selectedAt = Util.getMillis();

    public AnomalyCodexScreen(@Nullable Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    /** Visible once the player has logged anything at all, or always in creative. */
    public static boolean visible() {
        Minecraft mc = Minecraft.getInstance();
        // Creative players see the codex before any progress is read.
        if (mc.player != null && mc.player.isCreative()) return true;
        Progress progress = ClientProgress.get();
        // Returns true at the first anomaly whose key the progress holds; false when none does,
        // including an empty list.
        for (Anomaly anomaly : Anomaly.ALL) {
            if (progress.has(anomaly.key())) return true;
        }
        return false;
    }

    public static Component tabTitle() {
        return Component.translatable(KEY + "tab");
    }

    /** The small badge drawn on this screen's tab. */
    public static void tabIcon(GuiGraphicsExtractor graphics, float cx, float cy, float alpha) {
        // Every colour is scaled by alpha, which lets header() fade the badge in with the open
        // factor.
        Ui.disc(graphics, cx, cy, 8f, Ui.alpha(0xFF0A0614, alpha), 1);
        Ui.ring(graphics, cx, cy, 6f, 8.5f, Ui.alpha(0xFFFFD27A, alpha), 1);
        Ui.ring(graphics, cx, cy, 8.5f, 10.0f, Ui.alpha(0xFF9A6AE8, 0.6f * alpha), 1);
        Ui.line(graphics, cx - 13f, cy - 4f, cx + 13f, cy + 4f, 1.5f, Ui.alpha(0xFFFFB050, 0.85f * alpha));
        Ui.disc(graphics, cx - 8f, cy - 8f, 1.5f, Ui.alpha(0xFFFFFFFF, alpha), 1);
    }

    @Override
    protected void init() {
        // Only the first init of this instance plays the sound.
        if (!sounded) {
            sounded = true;
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.7f);
        }
    }

    /**
     * Left empty; the screen paints its own translucent space backdrop in extractRenderState.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Seconds since opening; at 175 ms, time is 0.175, time / OPEN_SECONDS is 0.5, and open is
        // easeOut(0.5).
        float time = (Util.getMillis() - openedAt) / 1000f;
        float open = Ui.easeOut(Mth.clamp(time / OPEN_SECONDS, 0f, 1f));
        // Each frame closes 30% of the remaining gap: with target 62 and scroll 0 the drawn offset
        // goes 18.6, then 31.6, then 40.7, approaching without overshoot.
        scroll = Mth.lerp(0.3f, scroll, scrollTarget);
        detailScroll = Mth.lerp(0.3f, detailScroll, detailTarget);

        // Backdrop opacity ramps to 0.95 as open reaches 1.
        graphics.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.95f * open));
        // Layout below uses the view's width, height and mouse position rather than the raw screen
        // fields, up to Ui.end.
        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        stars.draw(graphics, 0, 0, view.width(), view.height(), 0f, time * 1.2f, time * 10f, open * 0.5f);
        Ui.layer(graphics);

        Progress progress = ClientProgress.get();
        header(graphics, view, progress, open);

        // The list spans from y 66 to 28 px above the bottom; mouseClicked repeats these bounds as
        // 66 - 4 and height - 28, and mouseScrolled uses their sum 94, so all three must change
        // together.
        int listTop = 66;
        int listBottom = view.height() - 28;
        // A third of the view width, held within 180..236: a 900 px view gives 300, capped to 236;
        // a 480 px view gives 160, raised to 180.
        int listWidth = Math.min(CARD_W, Math.max(180, view.width() / 3));
        list(graphics, view, progress, 24, listTop, listWidth, listBottom, open, time);
        Ui.layer(graphics);

        // The detail pane starts 24 px right of the list and stops 24 px short of the right edge;
        // mouseScrolled splits the two panes at the middle of that gap.
        int detailX = 24 + listWidth + 24;
        details(graphics, view, progress, detailX, listTop, view.width() - detailX - 24, listBottom, open, time);
        Ui.layer(graphics);

        Ui.textCentered(graphics, Component.literal("Esc"), view.width() - 40, 20,
            Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(graphics);
    }

    private void header(GuiGraphicsExtractor graphics, Ui.View view, Progress progress, float open) {
        tabIcon(graphics, 36f, 30f, open);
        Ui.text(graphics, getTitle(), 58, 18, Ui.alpha(Ui.GOLD, open), 2);
        // found counts anomalies with any learning step (stage above 0); studied counts those past
        // stage 2, that is with all three steps done.
        int found = 0;
        int studied = 0;
        for (Anomaly anomaly : Anomaly.ALL) {
            if (anomaly.stage(progress) > 0) found++;
            if (anomaly.stage(progress) > 2) studied++;
        }
        Ui.text(graphics, Component.translatable(KEY + "count", found, Anomaly.ALL.size(), studied),
            58, 40, Ui.alpha(Ui.TEXT_DIM, open), 1);
        // The divider grows from the left edge to full width as open goes from 0 to 1.
        Ui.line(graphics, 24, 56, 24 + (view.width() - 48) * open, 56, 1f, Ui.alpha(Ui.GOLD, 0.3f * open));
    }

    private void list(GuiGraphicsExtractor graphics, Ui.View view, Progress progress, int x, int top,
                      int width, int bottom, float open, float time) {
        // Cleared first so the hit boxes hold exactly this frame's cards and positions.
        cards.clear();
        // The clip reaches 4 px past the left, top and right edges but stops at bottom, which
        // hides cards scrolled below the list.
        Clip.push(graphics, x - 4, top - 4, x + width + 4, bottom);
        int y = top - Math.round(scroll);
        for (Anomaly anomaly : Anomaly.ALL) {
            int stage = anomaly.stage(progress);
            boolean isSelected = anomaly.id().equals(selected);
            // Unknown anomalies show the generic unknown name and a per-id hint instead of their
            // short text.
            Component name = stage > 0 ? Component.translatable(anomaly.text("name"))
                : Component.translatable(KEY + "unknown");
            Component preview = stage > 0 ? Component.translatable(anomaly.text("short"))
                : Component.translatable(KEY + "hint." + anomaly.id());
            // The preview wraps to width - 66: a 58 px left inset for the picture plus 8 px on the
            // right.
            int bodyHeight = Ui.paragraphHeight(preview, width - 66, 1);
            // Cards grow only when the preview exceeds 36 px: 21 px for the name row, the body,
            // and 2 px; a 45 px body gives 68, a 30 px body keeps 54.
            int cardHeight = bodyHeight <= 36 ? CARD_H : 21 + bodyHeight + 2;
            // The extra bottom test stops cards hidden below the clip from highlighting.
            boolean hovered = view.hovers(x, y, width, cardHeight) && view.mouseY() < bottom;
            // Border priority: selected gold, then hovered cyan, then dim slate.
            int border = isSelected ? Ui.GOLD
                : hovered ? Ui.alpha(Ui.CYAN, 0.8f) : Ui.alpha(Ui.SLATE, 0.6f);
            graphics.fill(x, y, x + width, y + cardHeight, Ui.alpha(0xFF0C1024, 0.92f * open));
            Ui.line(graphics, x, y, x + width, y, 1f, Ui.alpha(border, open));
            Ui.line(graphics, x, y + cardHeight, x + width, y + cardHeight, 1f, Ui.alpha(border, 0.5f * open));
            // Identity swatch: full colour once had, dim ghost while unknown.
            graphics.fill(x, y, x + 2, y + cardHeight, Ui.alpha(stage > 0 ? (0xFF000000 | anomaly.color()) : Ui.SLATE, open));
            picture(graphics, anomaly, x + 30, y + 27, 18f, stage > 0, open, time);
            Ui.text(graphics, name, x + 58, y + 9, Ui.alpha(stage > 0 ? Ui.TEXT : Ui.TEXT_FAINT, open), 1);
            Ui.paragraph(graphics, preview, x + 58, y + 9 + 12, width - 66, Ui.alpha(Ui.TEXT_DIM, open), 1);
            // Three pips, one per learning step.
            for (int s = 0; s < 3; s++) {
                // Pip s fills once stage > s, so stage 2 fills the first two; ORing in 0xFF000000
                // gives the anomaly colour full alpha before fading.
                Ui.diamond(graphics, x + width - 46 + s * 14, y + 9 + 3f, 3.5f, 1.2f,
                    Ui.alpha(stage > s ? (0xFF000000 | anomaly.color()) : Ui.alpha(Ui.SLATE, 0.6f), open));
            }
            // A pulsing red dot marks a live anomaly; the pulse swings between 0.2 and 1.0 at 6
            // radians per second.
            if (anomaly.event() != null && live(anomaly)) {
                float pulse = 0.6f + 0.4f * Mth.sin(time * 6f);
                Ui.disc(graphics, x + width - 12, y + cardHeight - 12, 3f, Ui.alpha(Ui.RED, pulse * open), 1);
            }
            // The index lets mouseClicked map a hit box back to its anomaly.
            cards.add(new int[]{x, y, width, cardHeight, Anomaly.ALL.indexOf(anomaly)});
            y += cardHeight + CARD_GAP;
        }
        // y ended at top - scroll plus every card and gap, so adding the rounded scroll back
        // yields the full content height, trailing gap included.
        listHeight = (y + Math.round(scroll)) - top;
        Clip.pop(graphics);
    }

    /** Is the thing this anomaly describes happening right now? */
    private static boolean live(Anomaly anomaly) {
        // An anomaly needs an event to count as live; the supernova is also live while an event
        // named "supernova" is active.
        return anomaly.event() != null
            && (ClientEvents.active(anomaly.event())
            || (anomaly == Anomaly.SUPERNOVA && ClientEvents.active("supernova")));
    }

    private void details(GuiGraphicsExtractor graphics, Ui.View view, Progress progress, int x, int top,
                         int width, int bottom, float open, float time) {
        // byId may return null; then nothing is drawn and detailTarget is left unclamped.
        Anomaly anomaly = Anomaly.byId(selected);
        if (anomaly == null) return;
        int stage = anomaly.stage(progress);
        // Rises from 0 to 1 over 300 ms after a selection, growing the hero radius from 85% to
        // 100% of 44.
        float fade = Ui.easeOut(Mth.clamp((Util.getMillis() - selectedAt) / 300f, 0f, 1f));
        graphics.fill(x, top - 6, x + width, bottom, Ui.alpha(0xFF080B1A, 0.85f * open));
        Ui.line(graphics, x, top - 6, x + width, top - 6, 1f, Ui.alpha(Ui.GOLD, 0.4f * open));
        Clip.push(graphics, x, top - 6, x + width, bottom);
        // Content starts 6 px below top, shifted up by the rounded detail scroll.
        int y = top + 6 - Math.round(detailScroll);

        // A 112 px hero band with the picture centred in it; its radius stays above 30, so
        // picture() draws at resolution 2.
        int hero = 112;
        picture(graphics, anomaly, x + width / 2f, y + hero / 2f, 44f * (0.85f + 0.15f * fade), stage > 0, open, time);
        y += hero + 8;
        Ui.textCentered(graphics, stage > 0 ? Component.translatable(anomaly.text("name"))
            : Component.translatable(KEY + "unknown"), x + width / 2, y,
            Ui.alpha(stage > 0 ? (0xFF000000 | anomaly.color()) : Ui.TEXT_FAINT, open), 2);
        y += 24;

        // Unknown anomalies show only the hint; the clip must be popped before the early return to
        // keep pushes and pops paired.
        if (stage == 0) {
            y += Ui.paragraphCentered(graphics, Component.translatable(KEY + "hint." + anomaly.id()),
                x + width / 2, y, width - 40, Ui.alpha(Ui.TEXT_DIM, open), 1) + 8;
            // y + detailScroll - top undoes the scroll to give content height; max scroll is that
            // minus the pane height plus 20, so 500 px of content in a 400 px pane allows 120.
            detailTarget = Mth.clamp(detailTarget, 0f,
                Math.max(0f, y + detailScroll - top - (bottom - top) + 20f));
            Clip.pop(graphics);
            return;
        }

        // Learning steps.
        String[] stepKeys = {"noticed", anomaly.kind() == Anomaly.Kind.SIGNAL ? "recorded" : "visited", "studied"};
        // The second step reads "recorded" for SIGNAL anomalies and "visited" for every other
        // kind; steps flow left to right, each advancing by its label width plus 28.
        int stepX = x + 20;
        for (int s = 0; s < 3; s++) {
            boolean done = stage > s;
            Component step = Component.translatable(KEY + "step." + stepKeys[s]);
            Ui.diamond(graphics, stepX + 4, y + 4, 3.5f, 1.2f,
                Ui.alpha(done ? (0xFF000000 | anomaly.color()) : Ui.SLATE, open));
            Ui.text(graphics, step, stepX + 12, y, Ui.alpha(done ? Ui.TEXT : Ui.TEXT_FAINT, open), 1);
            stepX += Ui.width(step, 1) + 28;
        }
        // The collected/total data count sits right-aligned on the same row as the steps.
        Ui.textRight(graphics, Component.translatable(KEY + "data",
                anomaly.collected(progress), anomaly.data()),
            x + width - 20, y, Ui.alpha(Ui.CYAN, open), 1);
        y += 16;
        // Math.max(1, …) keeps a zero data total from dividing by zero; collecting 3 of 4 gives
        // 0.75, filling three quarters of the width - 40 bar.
        float dataFraction = anomaly.collected(progress) / (float) Math.max(1, anomaly.data());
        graphics.fill(x + 20, y, x + width - 20, y + 2, Ui.alpha(Ui.SLATE, 0.6f * open));
        graphics.fill(x + 20, y, x + 20 + Math.round((width - 40) * dataFraction), y + 2,
            Ui.alpha(Ui.CYAN, open));
        y += 12;

        if (live(anomaly)) {
            Ui.text(graphics, Component.translatable(KEY + "live"), x + 20, y, Ui.alpha(Ui.RED, open), 1);
            y += 16;
        }

        // The almanac and each section draw at y and return the y after themselves, so the order
        // of these calls is the page order.
        y = AnomalyAlmanac.draw(graphics, anomaly, progress, x, y, width, open);
        // The Boötes Void story switches to its "story.lit" text once its "lit" deed is recorded.
        y = section(graphics, KEY + "story",
            Component.translatable(anomaly.text(anomaly == Anomaly.BOOTES_VOID
                && progress.has(anomaly.deedKey("lit")) ? "story.lit" : "story")),
            x, y, width, Ui.GOLD, open);
        // The game text gets one key name as its argument: the scan key for the Dark Cloud, the
        // jettison key for every other anomaly.
        y = section(graphics, KEY + "game",
            Component.translatable(anomaly.text("game"),
                (anomaly == Anomaly.DARK_CLOUD ? ModKeys.SHIP_SCAN
                    : ModKeys.SHIP_JETTISON).getTranslatedKeyMessage()),
            x, y, width, Ui.CYAN, open);
        // Planet Nine lists each deed with its own how-to paragraph, formatted with both the scan
        // and jettison key names, under a count of lit steps.
        if (anomaly == Anomaly.PLANET_NINE) {
            int lit = PlanetNineWork.steps(progress);
            Ui.text(graphics, Component.translatable("anomaly.unbound.steps.title",
                lit, PlanetNineWork.STEPS), x + 20, y, Ui.alpha(Ui.GOLD, open), 1);
            y += 16;
            Component scanKey = ModKeys.SHIP_SCAN.getTranslatedKeyMessage();
            Component jettisonKey = ModKeys.SHIP_JETTISON.getTranslatedKeyMessage();
            for (String deed : anomaly.deeds()) {
                boolean has = progress.has(anomaly.deedKey(deed));
                Ui.diamond(graphics, x + 24, y + 4, 3f, 1.2f, Ui.alpha(has ? Ui.GOLD : Ui.SLATE, open));
                Ui.text(graphics, Component.translatable(anomaly.text("deed." + deed)),
                    x + 32, y, Ui.alpha(has ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
                y += 12;
                y += Ui.paragraph(graphics,
                    Component.translatable(anomaly.text("how." + deed), scanKey, jettisonKey),
                    x + 32, y, width - 56, Ui.alpha(Ui.TEXT_FAINT, open), 1) + 5;
            }
            y += 6;
        }
        // Other anomalies with deeds get a compact row of chips that wraps to a new 16 px row when
        // the next chip would pass x + width - 20.
        if (!anomaly.deeds().isEmpty() && anomaly != Anomaly.PLANET_NINE) {
            Ui.text(graphics, Component.translatable(KEY + "deeds"), x + 20, y, Ui.alpha(Ui.GOLD, open), 1);
            y += 14;
            int dx = x + 20;
            for (String deed : anomaly.deeds()) {
                boolean has = progress.has(anomaly.deedKey(deed));
                Component deedName = Component.translatable(anomaly.text("deed." + deed));
                // A chip is its label width plus 18; the next starts 10 px after it.
                int w = Ui.width(deedName, 1) + 18;
                if (dx + w > x + width - 20) {
                    dx = x + 20;
                    y += 16;
                }
                Ui.diamond(graphics, dx + 4, y + 4, 3f, 1.2f, Ui.alpha(has ? Ui.GOLD : Ui.SLATE, open));
                Ui.text(graphics, deedName, dx + 11, y, Ui.alpha(has ? Ui.TEXT : Ui.TEXT_FAINT, open), 1);
                dx += w + 10;
            }
            // Leaves space below the last chip row before the next section.
            y += 22;
        }
        y = section(graphics, KEY + "liberty", Component.translatable(anomaly.text("liberty")),
            x, y, width, Ui.TEXT_DIM, open);

        Clip.pop(graphics);
        // Same clamp as the early return, applied to the full page height.
        float contentHeight = y + detailScroll - top;
        detailTarget = Mth.clamp(detailTarget, 0f,
            Math.max(0f, contentHeight - (bottom - top) + 20f));
    }

    /**
     * Delegates the formatting of a day count to the almanac.
     */
    public static Component span(long days) {
        return AnomalyAlmanac.span(days);
    }

    /**
     * Draws a coloured heading, then the body wrapped 40 px narrower 14 px below it, and returns
     * the y 10 px past the body.
     */
    private static int section(GuiGraphicsExtractor graphics, String heading, Component body,
                               int x, int y, int width, int color, float open) {
        Ui.text(graphics, Component.translatable(heading), x + 20, y, Ui.alpha(color, open), 1);
        y += 14;
        int height = Ui.paragraph(graphics, body, x + 20, y, width - 40, Ui.alpha(Ui.TEXT, open), 1);
        return y + height + 10;
    }

    /**
     * A layered flat-design emblem for an anomaly, chosen by its id and
     * animated by time; nothing random.
     */
    static void picture(GuiGraphicsExtractor graphics, Anomaly anomaly, float cx, float cy, float r,
                        boolean known, float open, float time) {
        // Unknown anomalies get a dim disc with a question mark, drawn at scale 2 when the radius
        // is above 30.
        if (!known) {
            Ui.disc(graphics, cx, cy, r * 0.7f, Ui.alpha(0xFF141A30, open), 2);
            Ui.ring(graphics, cx, cy, r * 0.7f, r * 0.78f, Ui.alpha(Ui.SLATE, 0.5f * open), 2);
            Ui.textCentered(graphics, Component.literal("?"), Math.round(cx), Math.round(cy - 5),
                Ui.alpha(Ui.TEXT_FAINT, open), r > 30 ? 2 : 1);
            return;
        }
        // Hero pictures (radius 37.4 to 44) draw at resolution 2, 18 px card pictures at 1.
        int res = r > 30 ? 2 : 1;
        float t = time;
        // Every visual depends only on the id, the given geometry and t, so a picture repeats
        // exactly for the same time; several ids hand off to other art classes, and ids not listed
        // fall to the default.
        switch (anomaly.id()) {
            case "planet_nine" -> {
                Ui.arc(graphics, cx, cy, r * 0.62f, Mth.PI * 1.08f, Mth.PI * 1.92f, r * 0.10f, Ui.alpha(0xFFFFC870, 0.8f * open));
                Ui.arc(graphics, cx, cy, r * 0.60f, Mth.PI * 0.12f, Mth.PI * 0.88f, r * 0.06f, Ui.alpha(0xFFFF9A40, 0.55f * open));
                Ui.ring(graphics, cx, cy, r * 0.44f, r * 0.50f, Ui.alpha(0xFFFFF0D0, open), res);
                Ui.disc(graphics, cx, cy, r * 0.44f, Ui.alpha(0xFF040208, open), res);
                // 21 discs on a shallow slope, blending from pale at the left to orange at the
                // right; radius shrinks toward the ends to 40% at fraction ±1, but never below 1.
                for (int i = -10; i <= 10; i++) {
                    float fraction = i / 10f;
                    float bx = cx + fraction * r * 1.05f;
                    float by = cy + fraction * r * 0.12f;
                    int color = Ui.mix(0xFFFFF4DC, 0xFFE0602A, (fraction + 1f) / 2f);
                    Ui.disc(graphics, bx, by, Math.max(1f, r * 0.07f * (1f - Math.abs(fraction) * 0.6f)), Ui.alpha(color, open), res);
                }
                // Three particles circle on a flattened orbit whose distance cycles from 0.7r to
                // 0.95r, the fractional part of (t * 0.5 + k * 0.37) setting each phase.
                for (int k = 0; k < 3; k++) {
                    float angle = t * 0.8f + k * 2.1f;
                    float dist = r * (0.7f + 0.25f * ((t * 0.5f + k * 0.37f) % 1f));
                    Ui.disc(graphics, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist * 0.5f,
                        1.5f, Ui.alpha(0xFFE8DCFF, open), 1);
                }
            }
            case "wow_signal", "fast_radio_burst", "pulsar", "quasar" ->
                RadioCards.picture(graphics, anomaly.id(), cx, cy, r, open, t);
            case "solar_corona" -> {
                // Twelve rays 30 degrees apart rotate slowly; each outer end oscillates between
                // 0.7r and r.
                for (int k = 0; k < 12; k++) {
                    float angle = k * Mth.PI / 6f + t * 0.05f;
                    float inner = r * 0.62f;
                    float outer = r * (0.85f + 0.15f * Mth.sin(t + k * 1.7f));
                    Ui.line(graphics, cx + Mth.cos(angle) * inner, cy + Mth.sin(angle) * inner,
                        cx + Mth.cos(angle) * outer, cy + Mth.sin(angle) * outer, 2f, Ui.alpha(0xFFFFD27A, 0.5f * open));
                }
                Ui.disc(graphics, cx, cy, r * 0.62f, Ui.alpha(0xFFFFB040, open), res);
                Ui.disc(graphics, cx - r * 0.1f, cy - r * 0.1f, r * 0.42f, Ui.alpha(0xFFFFE89A, open), res);
                // A dot orbits at 0.85r, trailing a 7 px cyan line set a quarter turn (1.57 rad)
                // from its angle.
                float angle = t * 0.6f;
                float dx = cx + Mth.cos(angle) * r * 0.85f;
                float dy = cy + Mth.sin(angle) * r * 0.85f;
                Ui.disc(graphics, dx, dy, 2.5f, Ui.alpha(Ui.TEXT, open), 1);
                Ui.line(graphics, dx, dy, dx - Mth.cos(angle + 1.57f) * 7f,
                    dy - Mth.sin(angle + 1.57f) * 7f, 1.5f, Ui.alpha(Ui.CYAN, 0.7f * open));
            }
            case "solar_cme" -> {
                Ui.disc(graphics, cx - r * 0.55f, cy, r * 0.3f, Ui.alpha(0xFFFFB040, open), res);
                // Three arcs expand from the sun at thirds of a cycle, radius 0.4r to 1.4r; alpha
                // is 1 - arcR / 1.4r, so a fresh arc starts near 0.71 and vanishes at full size.
                for (int k = 0; k < 3; k++) {
                    float grow = (t * 0.35f + k / 3f) % 1f;
                    float arcR = r * (0.4f + grow * 1.0f);
                    Ui.arc(graphics, cx - r * 0.55f, cy, arcR, -0.8f, 0.8f, 2f, Ui.alpha(0xFFFF8A3C, (1f - arcR / (r * 1.4f)) * open));
                }
                Ui.disc(graphics, cx + r * 0.6f, cy, r * 0.16f, Ui.alpha(0xFF5A8CE0, open), res);
                Ui.ring(graphics, cx + r * 0.6f, cy - r * 0.14f, r * 0.08f, r * 0.13f, Ui.alpha(0xFF6CFF9A, 0.8f * open), 1);
            }
            case "supernova" -> {
                // Rings expand from 0.35r to r at staggered phases, their alpha falling to zero at
                // radius r.
                for (int k = 0; k < 3; k++) {
                    float grow = (t * 0.12f + k / 3f) % 1f;
                    float ringR = r * (0.35f + grow * 0.65f);
                    Ui.ring(graphics, cx, cy, ringR, ringR + 1.5f, Ui.alpha(0xFF9DB8FF, 0.5f * (1f - ringR / r) * open), 1);
                }
                Ui.line(graphics, cx - r * 0.8f, cy, cx + r * 0.8f, cy, 1.5f, Ui.alpha(0xFFE8F0FF, 0.7f * open));
                Ui.line(graphics, cx, cy - r * 0.8f, cx, cy + r * 0.8f, 1.5f, Ui.alpha(0xFFE8F0FF, 0.7f * open));
                Ui.disc(graphics, cx, cy, r * 0.18f, Ui.alpha(0xFFFFFFFF, open), res);
                Ui.ring(graphics, cx, cy, r * 0.18f, r * 0.30f, Ui.alpha(0xFF9DB8FF, 0.6f * open), res);
            }
            case "bootes_void" -> {
                // Reads client progress directly, since picture() receives no progress argument.
                boolean lit = ClientProgress.get().has(Anomaly.BOOTES_VOID.deedKey("lit"));
                // Outer filament galaxies still linger at the rim.
                for (int i = 0; i < 26; i++) {
                    // Positions depend only on i: the angle steps by 2.399 rad and the distance
                    // ranges from 0.66r to about 0.96r through (i * 37 % 17) / 17; every fifth
                    // point is drawn larger.
                    float angle = i * 2.399f;
                    float dist = r * (0.66f + 0.32f * ((i * 37 % 17) / 17f));
                    float flick = 0.6f + 0.4f * Mth.sin(t * 0.08f + i * 1.7f);
                    Ui.disc(graphics, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist,
                        i % 5 == 0 ? 1.6f : 1f, Ui.alpha(0xFFDCE8FF, open * flick), 1);
                }
                Ui.disc(graphics, cx, cy, r * 0.58f, Ui.alpha(0xFF070A16, open), res);
                Ui.ring(graphics, cx, cy, r * 0.58f, r * 0.62f, Ui.alpha(0xFF9CB8F0, 0.35f * open), res);
                // A few dim lights inside the void; more and brighter once lit.
                int remnants = lit ? 15 : 3;
                for (int i = 0; i < remnants; i++) {
                    float angle = i * 2.399f + 0.7f;
                    float frac = (i + 0.6f) / (remnants + 0.4f);
                    float dist = r * 0.5f * (float) Math.sqrt(frac);
                    float flick = 0.55f + 0.45f * Mth.sin(t * 0.1f + i * 2.3f);
                    Ui.disc(graphics, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist,
                        lit && i % 4 == 0 ? 1.8f : 1f,
                        Ui.alpha(lit ? 0xFFFFE6A8 : 0xFF7C8CB0, open * (lit ? flick : 0.6f)), 1);
                }
            }
            case "gamma_burst" -> {
                // A fixed diagonal jet: a thick pale line with a thin white core drawn over it.
                float angle = 0.5f;
                Ui.line(graphics, cx - Mth.cos(angle) * r, cy - Mth.sin(angle) * r,
                    cx + Mth.cos(angle) * r, cy + Mth.sin(angle) * r, 3f, Ui.alpha(0xFFDCF4FF, open));
                Ui.line(graphics, cx - Mth.cos(angle) * r, cy - Mth.sin(angle) * r,
                    cx + Mth.cos(angle) * r, cy + Mth.sin(angle) * r, 1f, Ui.alpha(0xFFFFFFFF, open));
                Ui.disc(graphics, cx, cy, r * 0.12f, Ui.alpha(0xFFFFFFFF, open), res);
                Ui.disc(graphics, cx + r * 0.45f, cy - r * 0.45f, r * 0.16f, Ui.alpha(0xFF404A70, open), res);
            }
            case "wormhole" -> {
                Ui.ring(graphics, cx, cy, r * 0.78f, r * 0.84f, Ui.alpha(0xFF8CE8FF, 0.35f * open), res);
                Ui.disc(graphics, cx, cy, r * 0.62f, Ui.alpha(0xFF0A1028, open), res);
                // Stars seen through the mouth.
                for (int i = 0; i < 9; i++) {
                    float angle = i * 2.4f + t * 0.25f;
                    // Distance steps with (i * 37 % 10) / 10 from 0.125r to about 0.46r; dot sizes
                    // scale with res.
                    float dist = r * 0.5f * (0.25f + 0.75f * (i * 37 % 10) / 10f);
                    Ui.disc(graphics, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist * 0.9f,
                        i % 3 == 0 ? 1.6f * res : 1f * res, Ui.alpha(i % 2 == 0 ? 0xFFFFC890 : 0xFFFFE8C0,
                            open * (0.6f + 0.4f * Mth.sin(t * 2f + i))), 1);
                }
                Ui.ring(graphics, cx, cy, r * 0.62f, r * 0.70f, Ui.alpha(0xFFFFFFFF, open), res);
                // Accretion flare rotating in the lensing band.
                float angle = t * 0.8f;
                Ui.arc(graphics, cx, cy, r * 0.66f, angle, angle + 0.9f, r * 0.10f, Ui.alpha(0xFF8CE8FF, 0.8f * open));
                Ui.arc(graphics, cx, cy, r * 0.66f, angle + Mth.PI, angle + Mth.PI + 0.6f, r * 0.08f, Ui.alpha(0xFF8CE8FF, 0.6f * open));
            }
            case "dark_cloud" -> {
                // A faint haze and three clumps of drifting arcs, no lit disc at all.
                Ui.disc(graphics, cx, cy, r * 0.8f, Ui.alpha(0xFF9A7CFF, 0.07f * open), 2);
                // Each row is an x offset, a y offset and a radius, all as fractions of r.
                float[][] clumps = {
                    {-0.32f, -0.18f, 0.30f}, {0.30f, 0.10f, 0.36f}, {-0.08f, 0.40f, 0.24f}};
                for (int c = 0; c < clumps.length; c++) {
                    float cx2 = cx + clumps[c][0] * r;
                    float cy2 = cy + clumps[c][1] * r;
                    for (int j = 0; j < 4; j++) {
                        // Even clumps turn one way and odd clumps the other, at different speeds.
                        float start = j * 1.7f + c * 0.9f + t * (c % 2 == 0 ? 0.3f : -0.25f);
                        Ui.arc(graphics, cx2, cy2, r * clumps[c][2] * (0.7f + 0.3f * (j % 2)),
                            start, start + 0.5f + 0.2f * j, 1f * res,
                            Ui.alpha(j % 2 == 0 ? 0xFFE8E0FF : 0xFF9A7CFF, open * (0.9f - 0.15f * j)));
                    }
                }
            }
            case "visitor" -> {
                // Hyperbolic traveller: a sweeping incidence track and an
                // elongated tumbling body.
                for (int k = -4; k <= 4; k++) {
                    // Nine short dashes along a line rising to the right, since screen y grows
                    // downward.
                    float along = k / 4f;
                    Ui.line(graphics, cx + (along - 0.08f) * r, cy - (along - 0.08f) * r * 0.35f,
                        cx + (along + 0.08f) * r, cy - (along + 0.08f) * r * 0.35f, 1f, Ui.alpha(0xFFFFB48C, 0.45f * open));
                }
                float spin = t * 0.9f;
                // The body's length swings between 0.35 and 1.0 of 0.55r, making the spinning rod
                // look foreshortened as it tumbles.
                float len = r * 0.55f * (0.35f + 0.65f * Math.abs(Mth.cos(spin * 0.7f)));
                float vx = Mth.cos(spin) * len;
                float vy = Mth.sin(spin) * len;
                Ui.line(graphics, cx - vx, cy - vy, cx + vx, cy + vy, r * 0.2f,
                    Ui.alpha(0xFF2A1A18, open));
                Ui.line(graphics, cx - vx, cy - vy, cx + vx, cy + vy, r * 0.14f,
                    Ui.alpha(0xFF8A5A48, open));
                // The highlight stripe is offset along the perpendicular (-vy, vx) by 0.12 and
                // covers only part of the body.
                Ui.line(graphics, cx - vx * 0.8f - vy * 0.12f, cy - vy * 0.8f + vx * 0.12f,
                    cx + vx * 0.5f - vy * 0.12f, cy + vy * 0.5f + vx * 0.12f, r * 0.04f,
                    Ui.alpha(0xFFFFB48C, open));
            }
            case "tabby" -> TabbyArt.picture(graphics, cx, cy, r, open, t, res);
            case "wanderer" -> {
                // Scattered background stars, a flaring star, then the dark body.
                for (int i = 0; i < 10; i++) {
                    float angle = i * 2.1f;
                    float dist = r * (0.75f + 0.25f * (i * 53 % 10) / 10f);
                    float flick = 0.5f + 0.4f * Mth.sin(t * 1.5f + i);
                    Ui.disc(graphics, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist,
                        1f * res, Ui.alpha(0xFFDCE4FF, open * flick), 1);
                }
                // flare cycles between 0 and 1, scaling both cross spikes and the glint's opacity.
                float flare = 0.5f + 0.5f * Mth.sin(t * 1.2f);
                float sx = cx + r * 0.5f;
                float sy = cy - r * 0.42f;
                Ui.line(graphics, sx - r * 0.3f * flare, sy, sx + r * 0.3f * flare, sy, 1f * res,
                    Ui.alpha(0xFFE8F0FF, open * flare));
                Ui.line(graphics, sx, sy - r * 0.3f * flare, sx, sy + r * 0.3f * flare, 1f * res,
                    Ui.alpha(0xFFE8F0FF, open * flare));
                Ui.disc(graphics, sx, sy, r * (0.05f + 0.07f * flare), Ui.alpha(0xFFFFFFFF, open), 1);
                // The dark body with two lit crescents.
                Ui.disc(graphics, cx, cy, r * 0.60f, Ui.alpha(0xFF05070E, open), res);
                Ui.arc(graphics, cx, cy, r * 0.58f, Mth.PI * 1.1f, Mth.PI * 1.75f, r * 0.05f,
                    Ui.alpha(0xFF7C9CE8, 0.55f * open));
                Ui.arc(graphics, cx, cy, r * 0.40f, Mth.PI * 0.2f, Mth.PI * 0.7f, r * 0.03f,
                    Ui.alpha(0xFF2A3A66, 0.6f * open));
            }
            case "blind_spot" -> {
                // A dark disc ringed by five points.
                Ui.disc(graphics, cx, cy, r * 0.80f, Ui.alpha(0xFF4A32A0, 0.10f * open), 2);
                Ui.disc(graphics, cx, cy, r * 0.44f, Ui.alpha(0xFF020108, open), res);
                Ui.arc(graphics, cx, cy, r * 0.45f, 3.3f, 5.0f, 1.5f * res, Ui.alpha(0xFF7A8CFF, 0.9f * open));
                // The points light one by one on an eight-step cycle.
                int lit = (int) (t * 0.6f) % 8;
                for (int i = 0; i < 5; i++) {
                    float angle = -Mth.HALF_PI + i * Mth.TWO_PI / 5f;
                    float dx = cx + Mth.cos(angle) * r * 0.72f;
                    float dy = cy + Mth.sin(angle) * r * 0.72f;
                    boolean isLit = i < lit;
                    Ui.disc(graphics, dx, dy, r * (isLit ? 0.065f : 0.04f),
                        Ui.alpha(isLit ? 0xFFFFD070 : 0xFF6F82FF, open * (isLit ? 1f : 0.55f)), res);
                    if (isLit) Ui.ring(graphics, dx, dy, r * 0.09f, r * 0.11f, Ui.alpha(0xFFFFF6DC, 0.55f * open), 1);
                }
                // Once all five are lit, a ring expands from the centre and fades.
                if (lit >= 5) {
                    // pop runs from 0 to 1 over steps 5 to 8: at a phase of 6.5, pop is 0.5,
                    // giving radius 0.475r at half opacity.
                    float pop = ((t * 0.6f) % 8f - 5f) / 3f;
                    float pr = r * (0.1f + 0.75f * pop);
                    Ui.ring(graphics, cx, cy, pr, pr + 1.5f * res, Ui.alpha(0xFFFFF6DC, (1f - pop) * open), 1);
                }
            }
            case "knot", "drifting_seam", "call_of_first", "void_tide" ->
                RiftCodexArt.picture(graphics, anomaly.id(), cx, cy, r, open, t, res);
            case "fifth_echo", "heartbeat", "wandering_heat", "cold_spot" ->
                DepthsCodexArt.picture(graphics, anomaly.id(), cx, cy, r, open, t, res);
            default -> { // Anything without its own art above
                // Rings expand from 0.3r to r and fade; two dark discs with rings circle each
                // other on opposite sides of the centre.
                for (int k = 0; k < 3; k++) {
                    float grow = (t * 0.4f + k / 3f) % 1f;
                    float ringR = r * (0.3f + grow * 0.7f);
                    Ui.ring(graphics, cx, cy, ringR, ringR + 1f, Ui.alpha(0xFF7AE8D0, 0.6f * (1f - ringR / r) * open), 1);
                }
                float orbit = t * 2.5f;
                float oa = r * 0.22f;
                Ui.disc(graphics, cx + Mth.cos(orbit) * oa, cy + Mth.sin(orbit) * oa, r * 0.1f, Ui.alpha(0xFF020204, open), res);
                Ui.disc(graphics, cx - Mth.cos(orbit) * oa, cy - Mth.sin(orbit) * oa, r * 0.08f, Ui.alpha(0xFF020204, open), res);
                Ui.ring(graphics, cx + Mth.cos(orbit) * oa, cy + Mth.sin(orbit) * oa, r * 0.1f, r * 0.13f, Ui.alpha(0xFF7AE8D0, open), 1);
                Ui.ring(graphics, cx - Mth.cos(orbit) * oa, cy - Mth.sin(orbit) * oa, r * 0.08f, r * 0.11f, Ui.alpha(0xFF7AE8D0, open), 1);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Maps the raw click into the same view coordinates the cards were drawn in.
        Ui.View view = Ui.view(event.x(), event.y());
        for (int[] card : cards) {
            // Clicks above the clip top (66 - 4) or below the list bottom are ignored, so cards
            // hidden by the clip cannot be selected.
            if (view.mouseY() >= 66 - 4 && view.mouseY() < view.height() - 28
                && view.mouseX() >= card[0] && view.mouseY() >= card[1]
                && view.mouseX() < card[0] + card[2] && view.mouseY() < card[1] + card[3]) {
                // card[4] is the anomaly's index in Anomaly.ALL, recorded by list().
                select(Anomaly.ALL.get(card[4]).id());
                Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.5f, 0.25f);
                return true;
            }
        }
        // Clicks outside every card fall through to the default handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Ui.View view = Ui.view(mouseX, mouseY);
        // Recomputes the same list width as render so the pane split matches what is drawn.
        int listWidth = Math.min(CARD_W, Math.max(180, view.width() / 3));
        // Anything left of the gap's midpoint scrolls the list; anything else scrolls the details.
        if (view.mouseX() < 24 + listWidth + 12) {
            // 62 px per notch; max is content height minus the visible span (height - 94), so 800
            // px in a 494 px view allows 400; before the first frame it estimates 62 px per
            // anomaly.
            scrollTarget = Mth.clamp(scrollTarget - (float) scrollY * 62f, 0f,
                Math.max(0f, (listHeight > 0 ? listHeight : Anomaly.ALL.size() * 62) - (view.height() - 94)));
        } else {
            // Only the lower bound is set here; details() applies the upper bound on the next
            // frame.
            detailTarget = Math.max(0f, detailTarget - (float) scrollY * 24f);
        }
        // The wheel is consumed on either side.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // indexOf gives -1 when the selected id is not in the list, in which case Q selects the
        // first entry and R does nothing.
        int index = Anomaly.ALL.indexOf(Anomaly.byId(selected));
        // Q steps to the next entry and R to the previous; neither wraps past the ends.
        if (event.key() == InputConstants.KEY_Q && index < Anomaly.ALL.size() - 1) {
            select(Anomaly.ALL.get(index + 1).id());
            return true;
        }
        if (event.key() == InputConstants.KEY_R && index > 0) {
            select(Anomaly.ALL.get(index - 1).id());
            return true;
        }
        return super.keyPressed(event);
    }

    public void select(String id) {
        // Reselecting the current id is ignored, so the fade and scroll do not restart.
        if (!id.equals(selected)) {
            selected = id;
            lastSelected = id;
            selectedAt = Util.getMillis();
            // Both eased and target values reset so the new page appears at its top without
            // scrolling there.
            detailTarget = 0f;
            detailScroll = 0f;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen this codex was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the codex is open.
        return false;
    }
}
