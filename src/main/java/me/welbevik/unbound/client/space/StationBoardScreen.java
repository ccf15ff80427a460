/*
 * Draws a station job board from a server payload and sends the player's order actions back. Each
 * frame, extractRenderState redraws everything from the current payload: the trust column through
 * drawTrust, and up to four order cards through drawCard, which uses sign, button and the
 * countdown helpers. During that pass it also rebuilds the clickable button list and the hovered
 * card. mouseClicked tests clicks against the buttons recorded in the last frame, and press turns
 * a hit into a StationBoardActionPayload. receive swaps a new payload into an already open screen
 * for the same board and resets the tick baseline that ticksLeft counts down from; otherwise it
 * opens a fresh screen.
 */
package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.StationBoardActionPayload;
import me.welbevik.unbound.network.StationBoardPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Station job board drawn with Ui. */
public class StationBoardScreen extends Screen {
    /**
     * Length of the opening animation. age / OPEN_SECONDS is clamped to 0..1 before easing, so at
     * 0.175 s the raw progress is 0.5.
     */
    private static final float OPEN_SECONDS = 0.35f;
    private static final int PANEL_WIDTH = 748;
    private static final int PANEL_HEIGHT = 410;
    private static final int CARD_HEIGHT = 64;
    /**
     * Number of cards shown at once; scrolling and the scroll indicator only appear when the list
     * is longer than this.
     */
    private static final int VISIBLE = 4;
    /**
     * Index of the top visible card. It is clamped every frame to 0..size-VISIBLE, so with 6 cards
     * it stays between 0 and 2.
     */
    private int first;
    /**
     * Prefix shared by every translation key this screen builds.
     */
    private static final String KEY = "station.unbound.";

    /**
     * Not final because receive replaces it when an update for the same board arrives.
     */
    private StationBoardPayload payload;
    /**
     * Backdrop stars, drawn each frame with their brightness tied to the open progress.
     */
    private final Starfield stars = new Starfield(0x101_F, 1000f, 600f, 5f, 1);
    /**
     * Wall-clock time the screen was built. It feeds every animation's age, and receive leaves it
     * alone, so an update does not replay the opening.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Game time when the current payload arrived; ticksLeft subtracts it to count timers down
     * locally.
     */
    private long openedTick;
    /** Trust ring eases towards its value so progress is seen filling. */
    private float trustShown;
    /**
     * Time of the previous frame, used to compute dt for the trust ring easing.
     */
    private long lastFrame = Util.getMillis();
    /** When the last note arrived; drives the sweep across the board. */
    private long notedAt;
    /**
     * Enabled buttons from the last drawn frame, cleared and refilled on every render; clicks are
     * tested only against these.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Card under the mouse in the current frame; reset each frame and used only for the tooltip.
     */
    private StationBoardPayload.Card hovered;

    /**
     * Hit rectangle plus the values press sends to the server. contains is half-open, so x <= px <
     * x + width.
     */
    private record Button(int x, int y, int width, int height, String kind, String from, int action) {
        boolean contains(int px, int py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * trustShown starts at the real share so the ring does not fill from zero on open. The tick
     * baseline falls back to 0 when no level is loaded.
     */
    public StationBoardScreen(StationBoardPayload payload) {
        super(Component.translatable(KEY + "board.title", payload.station()));
        this.payload = payload;
        this.trustShown = share(payload);
        Minecraft mc = Minecraft.getInstance();
        this.openedTick = mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Network entry: update the open board (same board) or open fresh. */
    public static void receive(StationBoardPayload payload) {
        // When the same board is already open, only the payload and the tick baseline change.
        // Scroll position, animation age and trustShown are kept, so the ring eases to its new
        // value. notedAt is set only for a non-empty note, which starts the sweep.
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof StationBoardScreen open
                && open.payload.board().equals(payload.board())) {
            open.payload = payload;
            open.openedTick = mc.level == null ? 0 : mc.level.getGameTime();
            if (!payload.note().getString().isEmpty()) open.notedAt = Util.getMillis();
        } else {
            mc.gui.setScreen(new StationBoardScreen(payload));
        }
    }

    /**
     * Sends the action for the card identified by kind and from. Action 0 (take) clicks at a
     * higher pitch than the others. A gift closes the board after the packet is sent.
     */
    public void press(String kind, String from, int action) {
        Services.NETWORK.sendToServer(
                new StationBoardActionPayload(payload.board(), kind, from, action));
        Ui.play(SoundEvents.UI_BUTTON_CLICK, action == 0 ? 1.5f : 1.2f, 0.3f);
        // Gifts close the board.
        if (kind.equals("gift")) onClose();
    }

    /**
     * init runs again when the window is resized; this flag limits the page-turn sound to the
     * first init.
     */
    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.5f);
        }
    }

    /**
     * Progress toward the next rank, computed as points / (points + next). For example, 30 points
     * with 70 to go gives 0.3. When next is 0 or less (top rank), or the sum is not positive, the
     * ring shows full.
     */
    private static float share(StationBoardPayload p) {
        int end = p.points() + p.next();
        return p.next() <= 0 || end <= 0 ? 1f : Mth.clamp((float) p.points() / end, 0f, 1f);
    }

    /**
     * Builds a translatable component under KEY with the given arguments.
     */
    private static Component text(String path, Object... args) {
        return Component.translatable(KEY + path, args);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // age is seconds since opening. dt is capped at 0.1 s, so after a stall the trust ring
        // moves at most half the remaining distance (min(1, 0.1 * 5) = 0.5). At 60 fps the factor
        // is about 0.083 per frame.
        long now = Util.getMillis();
        float age = (now - openedAt) / 1000f;
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float open = Ui.easeOut(Mth.clamp(age / OPEN_SECONDS, 0f, 1f));
        trustShown = Mth.lerp(Math.min(1f, dt * 5f), trustShown, share(payload));
        // OR-ing in the alpha byte makes the payload's accent color fully opaque.
        int accent = 0xFF000000 | payload.accent();

        // The dim backdrop covers the screen's own size, while the panel is laid out in the view
        // size returned by Ui.begin.
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.88f * open));
        Ui.View v = Ui.begin(g, mouseX, mouseY);
        stars.draw(g, 0, 0, v.width(), v.height(), 0f, age * 2f, age * 12f, open * 0.5f);

        Ui.layer(g);
        // The panel is centered and starts 14 px lower, sliding up as open goes from 0 to 1.
        int px = (v.width() - PANEL_WIDTH) / 2;
        int py = (v.height() - PANEL_HEIGHT) / 2 + Math.round((1f - open) * 14f);
        g.fill(px, py, px + PANEL_WIDTH, py + PANEL_HEIGHT, Ui.alpha(0xFF0B0F1E, 0.94f * open));
        // Top and bottom borders grow in as the panel opens.
        Ui.line(g, px, py, px + PANEL_WIDTH * open, py, 2f, Ui.alpha(accent, 0.9f * open));
        // The bottom border grows from the right edge leftward, mirroring the top border.
        Ui.line(g, px + PANEL_WIDTH, py + PANEL_HEIGHT, px + PANEL_WIDTH - PANEL_WIDTH * open,
                py + PANEL_HEIGHT, 2f, Ui.alpha(accent, 0.5f * open));
        Ui.line(g, px, py, px, py + PANEL_HEIGHT, 1f, Ui.alpha(accent, 0.25f * open));
        Ui.line(g, px + PANEL_WIDTH, py, px + PANEL_WIDTH, py + PANEL_HEIGHT, 1f,
                Ui.alpha(accent, 0.25f * open));
        // Four corner marks.
        for (int i = 0; i < 4; i++)
            Ui.disc(g, px + (i % 2 == 0 ? 6 : PANEL_WIDTH - 6),
                    py + (i < 2 ? 6 : PANEL_HEIGHT - 6), 2.5f,
                    Ui.alpha(accent, (0.55f + 0.45f * Mth.sin(age * 3f + i * 1.6f)) * open), 1);

        // Sweep when a note arrives: a fading accent band travelling left to right.
        float sweep = notedAt == 0 ? 1f : (now - notedAt) / 600f;
        // sweep reaches 1 after 600 ms; a notedAt of 0 means no note yet and also yields 1, so the
        // band is skipped. At 300 ms, sx is px + 374, the band spans px + 334 to px + 374 and its
        // alpha is 0.06.
        if (sweep < 1f) {
            int sx = px + Math.round(PANEL_WIDTH * sweep);
            g.fill(Math.max(px, sx - 40), py + 2, Math.min(px + PANEL_WIDTH, sx), py + PANEL_HEIGHT - 2,
                    Ui.alpha(accent, 0.12f * (1f - sweep)));
        }

        Ui.layer(g);
        Ui.text(g, getTitle(), px + 24, py + 16, Ui.alpha(accent, open), 2);
        // Active and limit counter; it turns red when full, the same condition that disables the
        // take buttons.
        Ui.textRight(g, Component.literal(payload.active() + " / " + payload.limit()),
                px + PANEL_WIDTH - 24, py + 22,
                Ui.alpha(payload.active() >= payload.limit() ? Ui.RED : Ui.TEXT_FAINT, open), 1);
        Ui.line(g, px + 24, py + 46, px + 24 + (PANEL_WIDTH - 48) * open, py + 46, 1f,
                Ui.alpha(accent, 0.35f * open));

        // The trust column is 168 px wide; the cards start 184 px from the left margin.
        drawTrust(g, px + 24, py + 58, 168, accent, age, open);

        // Both are rebuilt during this frame's card drawing, so stale entries must go first.
        buttons.clear();
        hovered = null;
        int cardX = px + 24 + 184;
        int cardW = PANEL_WIDTH - 48 - 184;
        int cardY = py + 58;
        List<StationBoardPayload.Card> cards = payload.cards();
        // Clamped again here because a new payload may hold fewer cards than before.
        first = Mth.clamp(first, 0, Math.max(0, cards.size() - VISIBLE));
        // Draws cards first to first + 3, each 64 px tall with a 6 px gap.
        for (int i = first; i < Math.min(cards.size(), first + VISIBLE); i++) {
            drawCard(g, v, cards.get(i), cardX, cardY, cardW, accent, age, open);
            cardY += CARD_HEIGHT + 6;
        }
        if (cards.size() > VISIBLE) {
            Ui.textRight(g, text("board.more", first + 1,
                    Math.min(cards.size(), first + VISIBLE), cards.size()),
                    px + PANEL_WIDTH - 24, py + PANEL_HEIGHT - 34,
                    Ui.alpha(Ui.TEXT_FAINT, open), 1);
            // The scroll track spans the four card slots: 4 * 70 - 6 = 274 px.
            int trackTop = py + 58;
            int trackHeight = VISIBLE * (CARD_HEIGHT + 6) - 6;
            // Thumb length is proportional to the visible share, with a minimum of 18 px. With 8
            // cards it is 274 * 4 / 8 = 137.
            int thumb = Math.max(18, trackHeight * VISIBLE / cards.size());
            // The thumb position follows first / (size - VISIBLE). With 8 cards and first = 2, it
            // sits (274 - 137) * 2 / 4 = 68 px down.
            int thumbY = trackTop + (trackHeight - thumb) * first / Math.max(1, cards.size() - VISIBLE);
            g.fill(px + PANEL_WIDTH - 14, trackTop, px + PANEL_WIDTH - 12,
                    trackTop + trackHeight, Ui.alpha(Ui.SLATE, 0.5f * open));
            g.fill(px + PANEL_WIDTH - 15, thumbY, px + PANEL_WIDTH - 11, thumbY + thumb,
                    Ui.alpha(accent, 0.9f * open));
        }

        // The note line appears only when the note has text.
        if (!payload.note().getString().isEmpty()) {
            float twinkle = 0.75f + 0.25f * Mth.sin(age * 5f); // soft flicker
            Ui.textCentered(g, payload.note(), px + PANEL_WIDTH / 2, py + PANEL_HEIGHT - 20,
                    Ui.alpha(Ui.GOLD, open * twinkle), 1);
        }

        // The tooltip is drawn last on its own layer so it sits above every card; its heading is
        // built the same way as the card's.
        if (hovered != null) {
            Ui.layer(g);
            Component heading = text("order." + hovered.kind());
            if (!hovered.from().isEmpty())
                heading = heading.copy().append(" · ")
                        .append(Component.translatable(KEY + hovered.from() + ".name"));
            Ui.tooltip(g, v, heading, accent,
                    List.of(hovered.goal(), hovered.reward()), 300);
        }

        // Hint for leaving, pinned to the view's top-right corner.
        Ui.textRight(g, Component.translatable(KEY + "dock.leave", Component.literal("Esc")),
                v.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(g);
    }

    /** Trust ring with rank pips, next-rank text, next perk and the people's saying. */
    private void drawTrust(GuiGraphicsExtractor g, int x, int y, int w, int accent,
                           float age, float open) {
        // The ring center sits half the column width across and 62 px below the column top.
        float cx = x + w / 2f;
        float cy = y + 62f;
        Ui.disc(g, cx, cy, 46f, Ui.alpha(0xFF10172C, open), 2);
        Ui.ring(g, cx, cy, 44f, 47f, Ui.alpha(accent, 0.85f * open), 1);
        // Progress arc fills clockwise from the top.
        Ui.arc(g, cx, cy, 54f, -90f, -90f + 360f * trustShown * open, 3f,
                Ui.alpha(Ui.GOLD, 0.9f * open));
        // Slowly rotating outer arc.
        Ui.arc(g, cx, cy, 61f, age * 40f, age * 40f + 80f, 1.5f, Ui.alpha(accent, 0.6f * open));
        // Pip i lights when i <= level, so level 0 lights one pip and level 3 or above lights all
        // four.
        for (int i = 0; i < 4; i++)
            Ui.disc(g, cx - 24 + i * 16, cy + 26, 3.5f,
                    Ui.alpha(i <= payload.level() ? Ui.GOLD : Ui.SLATE, open), 1);

        // Current level number, drawn large inside the ring.
        Ui.textCentered(g, Component.literal(String.valueOf(payload.level())),
                Math.round(cx), Math.round(cy) - 22, Ui.alpha(Ui.TEXT, open), 4);
        Ui.textCentered(g, text("board.trust", Component.translatable(
                "native.unbound." + payload.people() + ".people")),
                Math.round(cx), y + 132, Ui.alpha(Ui.TEXT_DIM, open), 1);
        // Rank names are clamped to 4, the highest translated rank.
        Ui.textCentered(g, text("trust." + Math.min(4, payload.level())),
                Math.round(cx), y + 146, Ui.alpha(accent, open), 1);
        // At the top rank (next <= 0) a fixed line is shown; otherwise it shows the points still
        // needed and the name of the following rank.
        Ui.textCentered(g, payload.next() <= 0 ? text("board.top")
                        : text("board.next", payload.next(),
                        text("trust." + Math.min(4, payload.level() + 1))),
                Math.round(cx), y + 162, Ui.alpha(Ui.TEXT_FAINT, open), 1);

        // yy is a running vertical cursor. The perk paragraph exists only below level 4, and its
        // height plus 8 pushes the divider and saying down.
        int yy = y + 184;
        // What the next rank grants.
        if (payload.level() < 4)
            yy += Ui.paragraph(g, text("board.perk." + (payload.level() + 1)),
                    x, yy, w, Ui.alpha(Ui.TEXT_DIM, open), 1) + 8;
        Ui.line(g, x, yy, x + w * open, yy, 1f, Ui.alpha(accent, 0.3f * open));
        // The people's saying is wrapped in guillemets and placed below the divider.
        Ui.paragraph(g, Component.literal("«").append(text("board.say." + payload.people()))
                        .append("»"), x, yy + 8, w, Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    /**
     * Card states by status: 1 take, 2 taken (drop), 3 hand in or accept, 4 done today, 5 deliver;
     * any other value, including 0, shows the locked text. ready marks the statuses with a main
     * action button, and dim marks 0 and 4.
     */
    private void drawCard(GuiGraphicsExtractor g, Ui.View v, StationBoardPayload.Card c,
                          int x, int y, int w, int accent, float age, float open) {
        boolean ready = c.status() == 1 || c.status() == 3 || c.status() == 5;
        boolean dim = c.status() == 0 || c.status() == 4;
        // Gifts and weekly orders are highlighted.
        boolean gift = c.kind().equals("gift") || c.kind().equals("week");
        // Gold is used for gift and week cards and for statuses 3 and 5; other cards use the board
        // accent.
        int tint = gift || c.status() == 3 || c.status() == 5 ? Ui.GOLD : accent;
        g.fill(x, y, x + w, y + CARD_HEIGHT, Ui.alpha(
                dim ? 0xFF10141F : Ui.mix(0xFF141C36, tint, 0.08f), 0.95f * open));
        // Borders pulse while the order can be acted on.
        float wake = ready ? 0.6f + 0.4f * Mth.sin(age * 4f) : 0.3f;
        // Top and bottom borders share the wake alpha, pulsing between 0.2 and 1.0 for ready cards
        // and staying at 0.3 otherwise.
        Ui.line(g, x, y, x + w, y, 1f, Ui.alpha(dim ? Ui.SLATE : tint, wake * open));
        Ui.line(g, x, y + CARD_HEIGHT, x + w, y + CARD_HEIGHT, 1f,
                Ui.alpha(dim ? Ui.SLATE : tint, wake * open));
        // A 3 px stripe on the left edge, fainter on dim cards.
        g.fill(x, y, x + 3, y + CARD_HEIGHT, Ui.alpha(dim ? Ui.SLATE : tint,
                (dim ? 0.4f : 0.9f) * open));
        // Extra highlight only for gift or week cards that are not dim.
        if (gift && !dim) {
            // Highlight: inner lines, a right edge bar and a band crossing the card.
            float flow = 0.35f + 0.25f * Mth.sin(age * 2.5f);
            Ui.line(g, x + 4, y + 3, x + w - 3, y + 3, 1f,
                    Ui.alpha(tint, flow * open));
            Ui.line(g, x + 4, y + CARD_HEIGHT - 3, x + w - 3, y + CARD_HEIGHT - 3, 1f,
                    Ui.alpha(tint, flow * open));
            g.fill(x + w - 3, y, x + w, y + CARD_HEIGHT, Ui.alpha(tint, 0.9f * open));
            // age * 0.35 wraps every 1.6 units, about 4.6 s, and maps to a fraction of the width.
            // Values past 1 put the band beyond the card, which leaves a pause between passes. At
            // age 2 it sits at x + 0.7w.
            int tongue = x + Math.round((age * 0.35f % 1.6f) * w);
            // The band is only drawn while its leading edge is still inside the card.
            if (tongue < x + w)
                g.fill(Math.max(x + 3, tongue - 26), y + 1,
                        Math.min(x + w - 3, tongue), y + CARD_HEIGHT, Ui.alpha(tint, 0.07f * open));
        }

        // Gift cards show the supplied item in place of a job sign.
        if (c.kind().equals("gift")) {
            // Gift: the item inside a ring with a turning arc.
            Ui.ring(g, x + 28, y + 32, 17f, 18.5f, Ui.alpha(tint, 0.6f * open), 1);
            Ui.arc(g, x + 28, y + 32, 21f, age * 90f, age * 90f + 120f, 1.5f,
                    Ui.alpha(tint, 0.9f * open));
            // The 24 px item is offset by 12 so it centers on the ring at x + 28, y + 32.
            Ui.item(g, new ItemStack(BuiltInRegistries.ITEM.getValue(c.supply())),
                    x + 16, y + 32 - 12, 24);
        } else {
            // Other kinds get a drawn sign, grey when the card is dim.
            sign(g, c.kind(), x + 28, y + 32, dim ? Ui.SLATE : tint, age, open);
        }

        int lx = x + 54;
        int buttonW = 96;
        // Text width is what remains between the 54 px icon column and the 96 px button with a 20
        // px gap.
        int textW = w - 54 - buttonW - 20;
        Component heading = text("order." + c.kind());
        if (!c.from().isEmpty())
            heading = heading.copy().append(" · ")
                    .append(Component.translatable(KEY + c.from() + ".name"));
        Ui.text(g, heading, lx, y + 5,
                Ui.alpha(dim ? Ui.TEXT_FAINT : gift ? Ui.GOLD : Ui.TEXT, open), 1);
        // Two lines when they fit, otherwise one clipped line.
        if (Ui.paragraphHeight(c.goal(), textW, 1) <= 24)
            Ui.paragraph(g, c.goal(), lx, y + 18, textW,
                    Ui.alpha(dim ? Ui.TEXT_FAINT : Ui.TEXT_DIM, open), 1);
        else Ui.text(g, clip(c.goal(), textW), lx, y + 18, Ui.alpha(dim ? Ui.TEXT_FAINT : Ui.TEXT_DIM, open), 1);
        // Reward strip: items with counts.
        int rx = lx;
        // The reward strip sits 15 px above the card bottom.
        int ry = y + CARD_HEIGHT - 15;
        int color = Ui.alpha(dim ? Ui.TEXT_FAINT : Ui.GOLD, open * (dim ? 1f : 0.9f));
        // Looked up once; used by the strip below.
        Item supply = BuiltInRegistries.ITEM.getValue(c.supply());
        // Each reward advances rx by a 15 px icon step, then the text width plus a 14 px gap. Zero
        // counts are skipped entirely.
        if (c.supplyCount() > 0) {
            Ui.item(g, new ItemStack(supply), rx, ry - 2, 12);
            Component n = Component.literal("× " + c.supplyCount());
            Ui.text(g, n, rx += 15, ry, color, 1);
            rx += Ui.width(n, 1) + 14;
        }
        if (c.emeralds() > 0) {
            Ui.item(g, new ItemStack(Items.EMERALD), rx, ry - 2, 12);
            Component n = Component.literal("× " + c.emeralds());
            Ui.text(g, n, rx += 15, ry, color, 1);
            rx += Ui.width(n, 1) + 14;
        }
        // Trust is the last entry, so rx is not advanced after it.
        if (c.trust() > 0) {
            // A tiny ring stands for trust.
            Ui.ring(g, rx + 5, ry + 4, 4f, 5.5f, color, 1);
            Ui.disc(g, rx + 5, ry + 4, 1.5f, color, 1);
            Ui.text(g, Component.literal("+" + c.trust()), rx + 5 + 9, ry, color, 1);
        }
        // The hover area stops 14 px short of the button column, so pointing at a button does not
        // raise the tooltip.
        if (v.mouseX() >= x && v.mouseX() < x + w - buttonW - 14
                && v.mouseY() >= y && v.mouseY() < y + CARD_HEIGHT)
            hovered = c;
        // The button column is right-aligned with a 10 px margin.
        int bx = x + w - buttonW - 10;
        // Actions sent to the server: 0 take, 1 hand in, 2 drop, 3 deliver.
        switch (c.status()) {
            // A timed card (left >= 0) moves the take button up and shows its countdown below.
            // Take is enabled only while active < limit; disabled buttons are not registered, so
            // clicks on them do nothing here.
            case 1 -> {
                boolean pair = c.left() >= 0;
                button(g, v, bx, y + (pair ? 11 : 20), buttonW, 24,
                        text("order.take"), c, 0, payload.active() < payload.limit(),
                        gift ? Ui.GOLD : accent, age, open);
                if (pair) Ui.textCentered(g, left(c), bx + buttonW / 2, y + 43,
                        Ui.alpha(Ui.TEXT_DIM, open), 1);
            }
            // Taken: shows the countdown (red when under a minute) or the taken text, with a drop
            // button (action 2).
            case 2 -> {
                Ui.textCentered(g, c.left() >= 0 ? left(c) : text("order.taken"),
                        bx + buttonW / 2, y + 11,
                        Ui.alpha(urgent(c) ? Ui.RED : accent, open), 1);
                button(g, v, bx, y + 29, buttonW, 22, text("order.drop"), c,
                        2, true, Ui.SLATE, age, open);
            }
            // Action 1, labelled accept for gifts and hand in for everything else.
            case 3 -> button(g, v, bx, y + 20, buttonW, 24,
                    text(c.kind().equals("gift") ? "order.accept" : "order.hand"), c, 1,
                    true, Ui.GOLD, age, open);
            // Done for today: text only, no button.
            case 4 -> Ui.paragraphCentered(g,
                    text("order.done_today"), bx + buttonW / 2, y + 19, buttonW + 8,
                    Ui.alpha(Ui.TEXT_FAINT, open), 1);
            // Deliver (action 3) with its countdown below.
            case 5 -> {
                button(g, v, bx, y + 11, buttonW, 24, text("order.deliver"), c, 3,
                        true, Ui.GOLD, age, open);
                Ui.textCentered(g, left(c), bx + buttonW / 2, y + 43,
                        Ui.alpha(urgent(c) ? Ui.RED : Ui.TEXT_DIM, open), 1);
            }
            // Locked: names the rank from gate that unlocks the card, clamped to 4.
            default -> Ui.paragraphCentered(g,
                    text("order.locked", text("trust." + Math.min(4, c.gate()))),
                    bx + buttonW / 2, y + 19, buttonW + 8, Ui.alpha(Ui.RED, 0.8f * open), 1);
        }
    }

    /**
     * Counts down from the card's left by game ticks passed since the last payload arrived, so the
     * server does not have to resend every tick. A missing level counts as no time passed, elapsed
     * time is never taken as negative, and the result never drops below 0.
     */
    private int ticksLeft(StationBoardPayload.Card c) {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level == null ? 0 : mc.level.getGameTime() - openedTick;
        // For example, left = 2400 with 600 ticks since the payload gives 1800.
        return (int) Math.max(0, c.left() - Math.max(0, now));
    }

    private net.minecraft.network.chat.Component left(StationBoardPayload.Card c) {
        // s is whole seconds at 20 ticks per second.
        int s = ticksLeft(c) / 20;
        // From 3600 s (72000 ticks) the time is shown as days and hours, counting 1000 ticks per
        // hour against the 24000-tick day. 100000 ticks gives h = 100, which is 4 days and 4
        // hours.
        if (s >= 3600) { int h = ticksLeft(c) / 1000; return text("order.left_days", h / 24, h % 24); }
        // Below that, minutes and zero-padded seconds are shown, so 125 s becomes 2:05; 0 or less
        // shows the late text.
        return s <= 0 ? text("order.late")
                : text("order.left", (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60));
    }

    private boolean urgent(StationBoardPayload.Card c) {
        // Urgent means the card is timed and fewer than 1200 ticks (60 s) remain.
        return c.left() >= 0 && ticksLeft(c) < 1200;
    }

    private static Component clip(Component line, int maxWidth) {
        return Ui.clip(line, maxWidth); // truncate to the given width
    }

    /** Hand-drawn job signs, each with its own motion. */
    public static void sign(GuiGraphicsExtractor g, String kind, float cx, float cy, int color,
                            float age, float open) {
        // clearColor is the full-strength color scaled by open. Every kind shares the outer ring,
        // and unknown kinds fall through to the plus sign.
        int clearColor = Ui.alpha(color, open);
        Ui.ring(g, cx, cy, 17f, 18.5f, Ui.alpha(color, 0.5f * open), 1);
        switch (kind) {
            case "ore" -> { // A diamond with a glint line.
                Ui.line(g, cx, cy - 10, cx + 9, cy, 2f, clearColor);
                Ui.line(g, cx + 9, cy, cx, cy + 10, 2f, clearColor);
                Ui.line(g, cx, cy + 10, cx - 9, cy, 2f, clearColor);
                Ui.line(g, cx - 9, cy, cx, cy - 10, 2f, clearColor);
                Ui.line(g, cx - 9, cy, cx + 9, cy, 1f, Ui.alpha(color, 0.6f * open));
                Ui.line(g, cx, cy - 10, cx - 3, cy, 1f, Ui.alpha(color, 0.6f * open));
            }
            case "parcel" -> { // A parcel with its seal lines.
                Ui.line(g, cx - 9, cy - 8, cx + 9, cy - 8, 2f, clearColor);
                Ui.line(g, cx + 9, cy - 8, cx + 9, cy + 8, 2f, clearColor);
                Ui.line(g, cx + 9, cy + 8, cx - 9, cy + 8, 2f, clearColor);
                Ui.line(g, cx - 9, cy + 8, cx - 9, cy - 8, 2f, clearColor);
                Ui.line(g, cx, cy - 8, cx, cy + 8, 1.5f, Ui.alpha(color, 0.7f * open));
                Ui.line(g, cx - 9, cy, cx + 9, cy, 1.5f, Ui.alpha(color, 0.7f * open));
            }
            case "survey" -> { // Radar: a ping ring racing out over a sweep.
                // ping repeats from 0 to 1 about every 1.43 s, growing the ring from radius 4 to
                // 15 while it fades.
                float ping = (age * 0.7f) % 1f;
                Ui.disc(g, cx, cy, 2.5f, clearColor, 1);
                Ui.ring(g, cx, cy, 6f, 7.5f, clearColor, 1);
                Ui.ring(g, cx, cy, 4f + ping * 11f, 5f + ping * 11f,
                        Ui.alpha(color, (1f - ping) * open), 1);
                // The sweep arc is 60° wide and turns at 120° per second.
                Ui.arc(g, cx, cy, 12f, age * 120f, age * 120f + 60f, 2f, clearColor);
            }
            case "race" -> { // Three speeding rings and a streak line.
                for (int i = 0; i < 3; i++) {
                    // The phases are offset by a third, so the rings fade one after another.
                    float fade = 0.45f + 0.55f * (1f - ((age * 1.2f + i * 0.33f) % 1f));
                    Ui.ring(g, cx - 7 + i * 7, cy, 7.5f - i * 1.8f, 9f - i * 1.8f,
                            Ui.alpha(color, fade * open), 1);
                }
                Ui.line(g, cx - 12, cy, cx + 12, cy, 1.5f, clearColor);
                Ui.line(g, cx + 12, cy, cx + 8, cy - 3.5f, 1.5f, clearColor);
                Ui.line(g, cx + 12, cy, cx + 8, cy + 3.5f, 1.5f, clearColor);
            }
            case "hunt" -> { // Scope reticle.
                Ui.ring(g, cx, cy, 9f, 10.5f, clearColor, 1);
                for (int i = 0; i < 4; i++) {
                    // Angles of 0°, 90°, 180° and 270° give the four crosshair ticks.
                    float a = (float) (i * Math.PI / 2);
                    Ui.line(g, cx + Mth.cos(a) * 7, cy + Mth.sin(a) * 7,
                            cx + Mth.cos(a) * 13, cy + Mth.sin(a) * 13, 2f, clearColor);
                }
                Ui.line(g, cx - 3, cy - 3, cx, cy + 4, 2f, clearColor);
                Ui.line(g, cx + 3, cy - 3, cx, cy + 4, 2f, clearColor);
            }
            case "week" -> { // A five-pointed star, breathing.
                float pulse = 0.8f + 0.2f * Mth.sin(age * 3f);
                for (int i = 0; i < 5; i++) {
                    // Joining vertex i to vertex i + 2, starting at the top (-π/2), traces a
                    // pentagram; pulse scales its radius between 9.6 and 14.4.
                    float a = (float) (-Math.PI / 2 + i * 2 * Math.PI / 5), b = (float) (-Math.PI / 2 + ((i + 2) % 5) * 2 * Math.PI / 5);
                    Ui.line(g, cx + Mth.cos(a) * 12 * pulse, cy + Mth.sin(a) * 12 * pulse,
                            cx + Mth.cos(b) * 12 * pulse, cy + Mth.sin(b) * 12 * pulse, 1.5f, clearColor);
                }
                Ui.arc(g, cx, cy, 15f, age * 60f, age * 60f + 240f, 1.5f,
                        Ui.alpha(color, 0.7f * open));
            }
            case "convoy" -> { // Dashes streaming past a small diamond flanked by chevrons.
                float feed = (age * 0.6f) % 1f;
                for (int i = 0; i < 4; i++) {
                    // Dashes sit 7 px apart and wrap within a 28 px span starting at cx - 14,
                    // shifting by up to 7 px as feed advances.
                    float bx = cx - 14 + ((i * 7f + feed * 7f) % 28f);
                    Ui.line(g, bx, cy, bx + 3, cy, 1f, Ui.alpha(color, 0.5f * open));
                }
                Ui.line(g, cx - 5, cy, cx, cy - 4, 2f, clearColor);
                Ui.line(g, cx, cy - 4, cx + 6, cy, 2f, clearColor);
                Ui.line(g, cx + 6, cy, cx, cy + 4, 2f, clearColor);
                Ui.line(g, cx, cy + 4, cx - 5, cy, 2f, clearColor);
                for (int side = -1; side <= 1; side += 2) { // chevron above and below
                    float wy = cy + side * 10;
                    Ui.line(g, cx - 7, wy - 3, cx - 2, wy, 1.5f, clearColor);
                    Ui.line(g, cx - 2, wy, cx - 7, wy + 3, 1.5f, clearColor);
                }
            }
            case "ice" -> { // A disc with three wavering streaks.
                Ui.disc(g, cx + 4, cy + 3, 4.5f, clearColor, 1);
                for (int i = 0; i < 3; i++) {
                    // Each streak's far end wobbles vertically by up to 1.2 px, out of phase with
                    // the others.
                    float x = cx + 2, top = cy - 8 + i * 4 + Mth.sin(age * 4f + i) * 1.2f;
                    Ui.line(g, x, cy + 1 + i * 2 - 2, x - 12, top, 1.5f,
                            Ui.alpha(color, (0.9f - i * 0.2f) * open));
                }
            }
            default -> { // A twinkling plus.
                // Alpha swings between 0.2 and 1.0 about once a second.
                float twinkle = 0.6f + 0.4f * Mth.sin(age * 6f);
                Ui.line(g, cx - 9, cy, cx + 9, cy, 3.5f, Ui.alpha(color, twinkle * open));
                Ui.line(g, cx, cy - 9, cx, cy + 9, 3.5f, Ui.alpha(color, twinkle * open));
                Ui.ring(g, cx, cy, 12f, 13.5f, Ui.alpha(color, 0.7f * open), 1);
            }
        }
    }

    private void button(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, int h,
                        net.minecraft.network.chat.Component label, StationBoardPayload.Card c,
                        int action, boolean enabled, int accent, float age, float open) {
        // Hover requires the button to be enabled, so disabled buttons never highlight or show the
        // spinner.
        boolean over = enabled && v.mouseX() >= x && v.mouseX() < x + w
                && v.mouseY() >= y && v.mouseY() < y + h;
        // Registration here is what makes the button clickable in mouseClicked.
        if (enabled) buttons.add(new Button(x, y, w, h, c.kind(), c.from(), action));
        g.fill(x, y, x + w, y + h, Ui.alpha(enabled ? Ui.mix(0xFF141C36, accent, over ? 0.4f : 0.16f) : 0xFF10141F, 0.95f * open));
        Ui.line(g, x, y, x + w, y, 1f, Ui.alpha(enabled ? accent : Ui.SLATE, (enabled ? 0.9f : 0.4f) * open));
        Ui.line(g, x, y + h, x + w, y + h, 1f, Ui.alpha(enabled ? accent : Ui.SLATE, (enabled ? 0.9f : 0.4f) * open));
        // The label is centered vertically assuming a 9 px line height.
        Ui.textCentered(g, label, x + w / 2, y + (h - 9) / 2 + 1, Ui.alpha(enabled ? Ui.TEXT : Ui.TEXT_FAINT, open), 1);
        // A small spinning arc near the right end marks the hovered button.
        if (over) Ui.arc(g, x + w - 7f, y + h / 2f, 3.5f, age * 200f, age * 200f + 200f, 1.5f, Ui.alpha(accent, open));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // More orders than visible: the wheel pages.
        if (payload != null && payload.cards().size() > VISIBLE && vertical != 0) {
            // signum gives one card per notch regardless of wheel delta; a positive vertical value
            // (wheel up) moves toward the top.
            first = Mth.clamp(first - (int) Math.signum(vertical), 0, payload.cards().size() - VISIBLE);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean inside) {
        // Converts the event into the same view coordinates the render used, then takes the first
        // registered button that contains the point.
        Ui.View v = Ui.view(event.x(), event.y());
        for (Button b : buttons) {
            if (b.contains(v.mouseX(), v.mouseY())) {
                press(b.kind(), b.from(), b.action());
                return true;
            }
        }
        return super.mouseClicked(event, inside);
    }

    public String describe() { // plain-text dump of the board state
        // One line of text: board fields first, then each card after " | ". Locale.ROOT keeps
        // number formatting independent of the user's locale, and from is shown as "<from" only
        // when present.
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "people=%s trust=%d points=%d next=%d active=%d/%d note='%s'",
                payload.people(), payload.level(), payload.points(), payload.next(),
                payload.active(), payload.limit(), payload.note().getString()));
        for (StationBoardPayload.Card c : payload.cards())
            out.append(String.format(Locale.ROOT,
                    " | %s%s status=%d left=%d '%s' -> %s x%d, emeralds x%d, trust +%d",
                    c.kind(), c.from().isEmpty() ? "" : "<" + c.from(), c.status(), c.left(),
                    c.goal().getString(), c.supply().getPath(), c.supplyCount(), c.emeralds(), c.trust()));
        return out.toString();
    }

    @Override
    public boolean isPauseScreen() {
        // The board does not pause the game, so game time keeps advancing and the countdowns from
        // ticksLeft keep moving while it is open.
        return false;
    }
}
