/*
 * Shows a console screen with one card for each road in Focus.ROADS and a button that clears the
 * course, drawn over a dimmed, scrolling starfield. Each frame, extractRenderState lays out the
 * panel, writes every card's rectangle into cards and the clear button's into clearBox, and draws
 * them. mouseClicked and pointOf read those rectangles later, so they only work after a frame has
 * run. A click calls choose, which sends a packet to the server. The new state comes back through
 * receive, which swaps the payload into the open screen for the same console. The helpers
 * wayfarer, own, fuelled, supplied and affordable all derive from the payload's form, fuel and
 * supply, and feed both the cards and describe.
 */
package me.welbevik.unbound.client.space;

import java.util.Locale;

import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.SewnChoosePayload;
import me.welbevik.unbound.network.SewnPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.yard.ShipyardWork;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** The sewn console: one card per road to choose a course, plus a button to clear it.
 *  Space stays visible behind a dimmed panel. */
public class SewnScreen extends Screen {
    /**
     * Opening ease time. Card i is staggered 0.08 s behind the panel, so it settles at 0.35 +
     * 0.08·i seconds; card 2 settles at 0.51 s.
     */
    private static final float OPEN_SECONDS = 0.35f;
    /**
     * Cards start at panelX + 18 and step by CARD_WIDTH + CARD_GAP, so three cards span 18 + 3·208
     * + 2·10 = 662 of the 680 width. Cards sit at panelY + 62 and end at 260, or up to 270 while
     * sliding in, which is just above the clear button at PANEL_HEIGHT − 34 = 272.
     */
    private static final int PANEL_WIDTH = 680, PANEL_HEIGHT = 306, CARD_WIDTH = 208, CARD_HEIGHT = 198, CARD_GAP = 10;
    /**
     * Alpha of the full-screen space fill, scaled by the opening ease.
     */
    private static final float DIM = 0.96f;

    /**
     * Not final, because receive replaces it while the screen stays open.
     */
    private SewnPayload payload;

    private final Starfield stars = new Starfield(8404L, 1000, 600, 5, 1);
    /**
     * Every opening animation is measured from this time. A payload taken in through receive keeps
     * the same screen and does not replay the opening.
     */
    private final long openedAt = Util.getMillis();
    /** When a fresh payload last arrived for this console; drives the sweep strip. */
    private long notedAt;

    /** Card rects for hit testing, in the UI (scaled) space — filled fresh each frame. */
    private final int[][] cards = new int[Focus.ROADS.size()][4];
    /**
     * Width 0 means hidden. Both mouseClicked and pointOf skip the button then.
     */
    private final int[] clearBox = new int[4];
    /**
     * The value −1 means no card. It is compared each frame so the hover tick plays only when this
     * changes.
     */
    private int hovered = -1;

    public SewnScreen(SewnPayload payload) {
        super(Focus.text("sewn.ui.title"));
        this.payload = payload;
    }

    /** The packet: if this console's screen is already open, take the fresh payload in place. */
    public static void receive(SewnPayload payload) {
        // Only an open screen for the same console is updated in place and gets its sweep
        // restarted. Any other screen, including a SewnScreen for a different console, is replaced
        // by a new one.
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof SewnScreen open && open.payload.console().equals(payload.console())) {
            open.payload = payload;
            open.notedAt = Util.getMillis();
        } else {
            mc.gui.setScreen(new SewnScreen(payload));
        }
    }

    /**
     * init can run again on the same screen, for example on a window resize, so this flag keeps
     * the opening sound to once per instance.
     */
    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.4f, 0.35f);
        }
    }

    /** Set (or clear, with an empty road) the course by sending one packet to the server. */
    public void choose(String road) {
        // Choosing the current course sends nothing, and clearing when no course is set is also a
        // no-op. The payload is not changed here; the course only updates when the server sends a
        // fresh payload through receive.
        if (road.equals(payload.course())) return;
        Services.NETWORK.sendToServer(new SewnChoosePayload(payload.console(), road));
        // The click plays at once, pitched lower for clearing than for choosing.
        Ui.play((Holder) SoundEvents.UI_BUTTON_CLICK, road.isEmpty() ? 0.8f : 1.3f, 0.3f);
    }

    /** Centre of the card for this road, or of the clear button for "off", in UI space.
     *  Null before the first frame has laid the boxes out. */
    public float @Nullable [] pointOf(String road) {
        // A name that is not a road falls through to "off", which maps to the clear button.
        int index = Focus.ROADS.indexOf(road);
        int[] box = index >= 0 ? cards[index] : "off".equals(road) ? clearBox : null;
        // A width of 0 covers two cases: no frame has drawn yet, so the arrays are still zeros, or
        // the clear button is hidden because there is no course.
        if (box == null || box[2] <= 0) return null;
        // The centre is the top-left corner plus half the size. A card at (100, 80) gives (204,
        // 179).
        return new float[]{box[0] + box[2] / 2f, box[1] + box[3] / 2f};
    }

    /** A one-line text summary of the payload: course, ship, fuel and each road's cost ("!" marks unaffordable). */
    public String describe() {
        StringBuilder roads = new StringBuilder();
        for (String road : Focus.ROADS) {
            // Own road prints "free". An all_roads ship prints "light". Anything else prints the
            // 16-unit supply need with the supply on hand, then "!" when affordable is false.
            roads.append(' ').append(road).append('=')
                    .append(own(road) ? "free" : wayfarer() ? "light" : "fuel+16(" + payload.supply(road) + ")")
                    .append(affordable(road) ? "" : "!");
        }
        // Fuel is divided by 1000, so a fuel of 2500 prints as fuel=2.5. An empty course or form
        // prints "-".
        return String.format(Locale.ROOT, "course=%s ship=%s fuel=%.1f |%s",
                payload.course().isEmpty() ? "-" : payload.course(),
                payload.form().isEmpty() ? "-" : payload.form(),
                payload.fuel() / 1000f, roads);
    }

    /** The pilot's ship form as named in the payload, or null without one. */
    private @Nullable ShipForm form() {
        // An empty name means no ship. Otherwise this returns whatever the catalog holds for that
        // name.
        return payload.form().isEmpty() ? null : ShipCatalog.form(payload.form());
    }

    /**
     * Ships whose form has the "all_roads" flag can take every road without supply; see supplied.
     */
    private boolean wayfarer() {
        ShipForm form = form();
        return form != null && form.has("all_roads");
    }

    private boolean own(String road) {
        ShipForm form = form();
        // An all_roads ship never has an own road. Otherwise the card's road is matched against
        // the form's road through SewnRoads.shipRoad.
        return form != null && !form.has("all_roads") && form.road().equals(SewnRoads.shipRoad(road));
    }

    private boolean fuelled() {
        // Without a ship, fuel is not checked. With one, it must reach SewnRoads.FUEL, as the server counts it.
        return form() == null || payload.fuel() + 0.001F >= SewnRoads.FUEL;
    }

    private boolean supplied(String road) {
        // A non-wayfarer needs at least 16 of the road's supply, so 15 fails.
        return wayfarer() || payload.supply(road) >= 16;
    }

    private boolean affordable(String road) {
        // Since && binds tighter, this reads own OR (fuelled AND supplied). The own road is free
        // whatever the fuel.
        return own(road) || fuelled() && supplied(road);
    }

    /** Draws nothing; the render state dims the world itself. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    /**
     * Runs every frame in a fixed order: backdrop, stars, panel and corners, sweep, header, then
     * cards. The hover sound is decided after all cards are drawn, and the clear button comes
     * last.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        long now = Util.getMillis();
        float seconds = (now - openedAt) / 1000f;
        // Goes from 0 to 1 over OPEN_SECONDS before easing. At 0.175 s the clamped value is 0.5.
        float opening = Ui.easeOut(Mth.clamp(seconds / OPEN_SECONDS, 0f, 1f));

        // Filled in raw screen size before Ui.begin. Everything after uses the view's width and
        // height.
        graphics.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, DIM * opening));
        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        stars.drawBatched(graphics, 0, 0, view.width(), view.height(), 0f, seconds * 2f, seconds * 12f, 0.5f * opening);
        Ui.layer(graphics);

        int panelX = (view.width() - PANEL_WIDTH) / 2;
        // Centred, and starting 14 units low, it rises into place as opening reaches 1.
        int panelY = (view.height() - PANEL_HEIGHT) / 2 + Math.round((1f - opening) * 14f);
        int accent = Ui.GOLD;

        graphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, Ui.alpha(0xFF0B0F1E, 0.94f * opening));
        // Panel border; the top and bottom edges grow in while opening.
        Ui.line(graphics, panelX, panelY, panelX + PANEL_WIDTH * opening, panelY, 2f, Ui.alpha(accent, 0.9f * opening));
        // The bottom edge starts at the right corner and grows leftwards, opposite to the top
        // edge.
        Ui.line(graphics, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, panelX + PANEL_WIDTH - PANEL_WIDTH * opening, panelY + PANEL_HEIGHT, 2f, Ui.alpha(accent, 0.5f * opening));
        Ui.line(graphics, panelX, panelY, panelX, panelY + PANEL_HEIGHT, 1f, Ui.alpha(accent, 0.25f * opening));
        Ui.line(graphics, panelX + PANEL_WIDTH, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 1f, Ui.alpha(accent, 0.25f * opening));
        // Breathing dots at the four corners, each in a road's colour.
        QuadBatch corners = QuadBatch.begin(graphics);
        for (int i = 0; i < 4; i++) {
            // i % 2 picks left or right and i < 2 picks top, giving top-left, top-right,
            // bottom-left, bottom-right.
            float cx = panelX + (i % 2 == 0 ? 6 : PANEL_WIDTH - 6);
            float cy = panelY + (i < 2 ? 6 : PANEL_HEIGHT - 6);
            // Alpha swings between 0.1 and 1.0, with each corner's phase 1.6 rad apart.
            float breathe = 0.55f + 0.45f * Mth.sin(seconds * 3f + i * 1.6f);
            // Colours cycle through the roads by i % size, so fewer than four roads repeat
            // colours.
            corners.disc(cx, cy, 2.5f, Ui.alpha(0xFF000000 | Focus.color(Focus.ROADS.get(i % Focus.ROADS.size())), breathe * opening), 1);
        }
        corners.submit(graphics);

        // A fresh payload sweeps a fading strip across the panel from the left.
        float sweep = notedAt == 0 ? 1f : (now - notedAt) / 600f;
        if (sweep < 1f) {
            // The strip is 40 wide, trails sweepX and is clamped inside the panel. At 300 ms,
            // sweep is 0.5, the strip covers panelX + 300 to + 340, and its alpha is 0.06.
            int sweepX = panelX + Math.round(PANEL_WIDTH * sweep);
            graphics.fill(Math.max(panelX, sweepX - 40), panelY + 2, Math.min(panelX + PANEL_WIDTH, sweepX),
                    panelY + PANEL_HEIGHT - 2, Ui.alpha(accent, 0.12f * (1f - sweep)));
        }
        Ui.layer(graphics);

        Ui.text(graphics, getTitle(), panelX + 24, panelY + 16, Ui.alpha(accent, opening), 2);
        ShipForm form = form();
        // With a ship this shows its translated name, current fuel and tank. Without one it shows
        // a faint no-ship line.
        Ui.textRight(graphics, form == null
                        ? Focus.text("sewn.ui.no_ship")
                        : Focus.text("sewn.ui.ship", Component.translatable("ship.unbound.form." + form.id()),
                                Buckets.number(payload.fuel()), form.tank()),
                panelX + PANEL_WIDTH - 24, panelY + 22, Ui.alpha(form == null ? Ui.TEXT_FAINT : Ui.TEXT_DIM, opening), 1);
        Ui.text(graphics, Focus.text("sewn.ui.sub"), panelX + 24, panelY + 38, Ui.alpha(Ui.TEXT_DIM, opening), 1);
        Ui.line(graphics, panelX + 24, panelY + 52, panelX + 24 + (PANEL_WIDTH - 48) * opening, panelY + 52, 1f, Ui.alpha(accent, 0.35f * opening));

        int hoveredNow = -1;
        for (int i = 0; i < Focus.ROADS.size(); i++) {
            // Cards are placed left to right by index in Focus.ROADS.
            int cx = panelX + 18 + i * (CARD_WIDTH + CARD_GAP);
            // The cards come in one after another — not a page that lit up.
            float arrive = Ui.easeOut(Mth.clamp((seconds - 0.08f * i) / OPEN_SECONDS, 0f, 1f));
            int cy = panelY + 62 + Math.round((1f - arrive) * 10f);
            // The rectangle is stored before drawing and includes the slide offset, so the click
            // area follows the card as it moves in.
            cards[i][0] = cx;
            cards[i][1] = cy;
            cards[i][2] = CARD_WIDTH;
            cards[i][3] = CARD_HEIGHT;
            if (card(graphics, view, Focus.ROADS.get(i), cx, cy, seconds, arrive * opening)) hoveredNow = i;
        }
        // A tick when the pointer moves onto a different card.
        if (hoveredNow != hovered) {
            hovered = hoveredNow;
            if (hoveredNow >= 0) Ui.play((Holder) SoundEvents.UI_BUTTON_CLICK, 1.9f, 0.08f);
        }

        // A non-empty course means the clear button is live.
        boolean walking = !payload.course().isEmpty();
        int offY = panelY + PANEL_HEIGHT - 34;
        MutableComponent offLabel = Focus.text("sewn.ui.clear");
        int offWidth = Ui.width(offLabel, 1) + 24;
        clearBox[0] = panelX + 18;
        clearBox[1] = offY;
        // When there is no course the button is still drawn greyed, but width 0 removes it from
        // hit testing.
        clearBox[2] = walking ? offWidth : 0;
        clearBox[3] = 18;
        boolean offHover = walking && view.hovers(panelX + 18, offY, offWidth, 18);
        graphics.fill(panelX + 18, offY, panelX + 18 + offWidth, offY + 18,
                Ui.alpha(walking ? Ui.mix(0xFF141C36, Ui.RED, offHover ? 0.3f : 0.1f) : 0xFF10141F, opening));
        Ui.line(graphics, panelX + 18, offY + 18, panelX + 18 + offWidth, offY + 18, 1f, Ui.alpha(walking ? Ui.RED : Ui.TEXT_FAINT, (walking ? 0.7f : 0.3f) * opening));
        Ui.textCentered(graphics, offLabel, panelX + 18 + offWidth / 2, offY + 5, Ui.alpha(walking ? Ui.TEXT : Ui.TEXT_FAINT, opening), 1);
        // The hint fills the rest of the row to the right of the button.
        Ui.paragraph(graphics, Focus.text(walking ? "sewn.ui.how" : "sewn.ui.hint"), panelX + 18 + offWidth + 14, offY + 1,
                PANEL_WIDTH - 36 - offWidth - 14, Ui.alpha(walking ? Ui.TEXT : Ui.TEXT_DIM, opening), 1);

        Ui.end(graphics);
    }

    /** Draws one road's card in the road's colour, brighter when chosen or hovered. True = hovered. */
    private boolean card(GuiGraphicsExtractor graphics, Ui.View view, String road, int x, int y, float seconds, float opening) {
        // Road colours are given without alpha, so it is forced opaque here.
        int colour = 0xFF000000 | Focus.color(road);
        boolean chosen = road.equals(payload.course());
        boolean hover = view.hovers(x, y, CARD_WIDTH, CARD_HEIGHT);
        // This only changes the button's label and colour. mouseClicked does not check it.
        boolean can = affordable(road);

        // The background tint is 0.2 when chosen, 0.12 when hovered, and 0.04 otherwise.
        graphics.fill(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, Ui.alpha(Ui.mix(0xFF10162C, colour, chosen ? 0.2f : hover ? 0.12f : 0.04f), 0.96f * opening));
        float weight = chosen ? 0.95f : hover ? 0.7f : 0.3f;
        Ui.line(graphics, x, y, x + CARD_WIDTH, y, chosen ? 2f : 1f, Ui.alpha(colour, weight * opening));
        Ui.line(graphics, x, y + CARD_HEIGHT, x + CARD_WIDTH, y + CARD_HEIGHT, chosen ? 2f : 1f, Ui.alpha(colour, weight * opening));
        Ui.line(graphics, x, y, x, y + CARD_HEIGHT, 1f, Ui.alpha(colour, weight * 0.6f * opening));
        Ui.line(graphics, x + CARD_WIDTH, y, x + CARD_WIDTH, y + CARD_HEIGHT, 1f, Ui.alpha(colour, weight * 0.6f * opening));

        // The sigil: the chosen card breathes and spins, a hovered one turns slowly, the rest stay still.
        int rx = x + CARD_WIDTH / 2;
        float ry = y + 34f;
        // Only the chosen card's radius breathes, between 17.5 and 20.5.
        float radius = 19f + (chosen ? 1.5f * Mth.sin(seconds * 3f) : 0f);
        // Spin is in radians per second: 0.9 when chosen, 0.4 when hovered.
        float spin = chosen ? seconds * 0.9f : hover ? seconds * 0.4f : 0f;
        QuadBatch sigil = QuadBatch.begin(graphics);
        sigil.ring(rx, ry, radius - 3f, radius, Ui.alpha(0xFFC47E2C, 0.9f * opening), 1);
        sigil.ring(rx, ry, radius - 4.5f, radius - 3f, Ui.alpha(colour, opening), 1);
        if (chosen || hover) {
            sigil.ring(rx, ry, radius + 1.5f, radius + 5f, Ui.alpha(colour, (chosen ? 0.22f : 0.12f) * opening), 1);
            // Two opposite 80° arcs orbiting the ring.
            float swing0 = seconds * Mth.DEG_TO_RAD * 60f;
            float swing = 80f * Mth.DEG_TO_RAD;
            sigil.arc(rx, ry, radius + 8f, swing0, swing0 + swing, 1.5f, Ui.alpha(colour, 0.7f * opening));
            sigil.arc(rx, ry, radius + 8f, swing0 + Mth.PI, swing0 + Mth.PI + swing, 1.5f, Ui.alpha(colour, 0.7f * opening));
        }
        // Four marks on the ring, then the core dot.
        for (int i = 0; i < 4; i++) {
            float angle = spin + i * Mth.HALF_PI;
            // x uses sin and y uses −cos, so angle 0 sits at the top and rising angles move
            // clockwise on screen, since y grows down.
            float dx = rx + Mth.sin(angle) * (radius - 1.5f);
            float dy = ry - Mth.cos(angle) * (radius - 1.5f);
            sigil.disc(dx, dy, 3.2f, Ui.alpha(0xFFEAD05A, opening), 1);
            sigil.disc(dx, dy, 2f, Ui.alpha(Ui.mix(colour, 0xFFFFFFFF, 0.6f), opening), 1);
        }
        // The core radius is 3 on other cards; on the chosen card it pulses between 3 and 5.
        sigil.disc(rx, ry, 3f + (chosen ? 1f + Mth.sin(seconds * 3f) : 0f),
                Ui.alpha(Ui.mix(colour, 0xFFFFFFFF, 0.5f), (chosen ? 1f : 0.5f) * opening), 1);
        sigil.submit(graphics);

        Ui.textCentered(graphics, SewnRoads.cosmos(road), rx, y + 64, Ui.alpha(Ui.mix(colour, 0xFFFFFFFF, 0.25f), opening), 1);
        Ui.paragraphCentered(graphics, Focus.text("sewn.ui.exit." + road), rx, y + 78, CARD_WIDTH - 20, Ui.alpha(Ui.TEXT_DIM, opening), 1);

        Ui.line(graphics, x + 16, y + 103, x + CARD_WIDTH - 16, y + 103, 1f, Ui.alpha(colour, 0.25f * opening));

        // The cost of taking this road, shown next to the player's own fuel and supply.
        int good = Ui.CYAN, bad = Ui.RED;
        // The own road shows only the free label, with no fuel or supply lines.
        if (own(road)) {
            Ui.textCentered(graphics, Focus.text("sewn.ui.free"), rx, y + 116, Ui.alpha(good, opening), 1);
        } else {
            ShipForm form = form();
            Ui.textCentered(graphics, form == null
                    ? Focus.text("sewn.ui.fuel_any", Buckets.of(2000f))
                    : Focus.text(wayfarer() ? "sewn.ui.light" : "sewn.ui.fuel", Buckets.of(2000f), Buckets.number(payload.fuel())),
                    rx, y + 110, Ui.alpha(form == null ? Ui.TEXT : fuelled() ? good : bad, opening), 1);
            if (wayfarer()) {
                Ui.textCentered(graphics, Focus.text("sewn.ui.light_only"), rx, y + 123, Ui.alpha(Ui.TEXT_DIM, opening), 1);
            } else {
                String want = SewnRoads.shipRoad(road);
                ShipCatalog.Road area = ShipCatalog.road(want);
                // The supply's display name comes from the catalog road. It is empty if the
                // catalog has no such road.
                Component kind = area == null ? Component.empty() : ShipyardWork.name(area.supply(), want);
                Ui.paragraphCentered(graphics, Focus.text("sewn.ui.supply", 16, kind, payload.supply(road)),
                        rx, y + 123, CARD_WIDTH - 16, Ui.alpha(supplied(road) ? good : bad, opening), 1);
            }
        }
        // What lies on the other side of this road.
        Ui.paragraphCentered(graphics, Focus.backLine(road), rx, y + 148, CARD_WIDTH - 20, Ui.alpha(Ui.TEXT_FAINT, opening), 1);

        // The button sits 24 above the card's bottom and is 18 tall.
        int buttonY = y + CARD_HEIGHT - 24;
        graphics.fill(x + 12, buttonY, x + CARD_WIDTH - 12, buttonY + 18,
                Ui.alpha(chosen ? Ui.mix(0xFF141C36, colour, 0.55f) : Ui.mix(0xFF141C36, colour, hover ? 0.3f : 0.12f), opening));
        Ui.line(graphics, x + 12, buttonY + 18, x + CARD_WIDTH - 12, buttonY + 18, 1f, Ui.alpha(colour, 0.8f * opening));
        // The label is picked in priority order: chosen, then choose if affordable, else lacking.
        Ui.textCentered(graphics, Focus.text(chosen ? "sewn.ui.chosen" : can ? "sewn.ui.choose" : "sewn.ui.lacking"),
                rx, buttonY + 5, Ui.alpha(chosen ? 0xFFFFFFFF : can ? Ui.TEXT : Ui.TEXT_DIM, opening), 1);
        return hover;
    }

    /** Hit-test the last rendered cards and clear button. */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The click is turned into the same UI space the rectangles were stored in.
        Ui.View view = Ui.view(click.x(), click.y());
        // Cards are tested before the clear button, and the first hit wins.
        for (int i = 0; i < cards.length; i++) {
            if (view.hovers(cards[i][0], cards[i][1], cards[i][2], cards[i][3])) {
                choose(Focus.ROADS.get(i));
                return true;
            }
        }
        if (clearBox[2] > 0 && view.hovers(clearBox[0], clearBox[1], clearBox[2], clearBox[3])) {
            choose("");
            return true;
        }
        // Clicks that miss every box are handed on to the base Screen.
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running behind the screen.
        return false;
    }
}
