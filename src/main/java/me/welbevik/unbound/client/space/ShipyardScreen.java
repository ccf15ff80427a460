/*
 * Draws and drives the shipyard console for one yard, whose state arrives from the server as a
 * ShipyardPayload. receive either swaps that payload into the open screen for the same position or
 * opens a new screen. Each frame extractRenderState recentres an 800 by 450 layout and draws the
 * form list, the turning model and stats of the selected form, and one right-hand panel chosen by
 * what sits on the slip. The panel methods refill the shared buttons list as they draw.
 * mouseClicked hit-tests the buttons from the last frame and sends a ShipyardActionPayload
 * carrying the yard position and an action code, while dismantle and trophy scrap instead start a
 * hold that drawButtons times and sends once.
 */
package me.welbevik.unbound.client.space;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.Clip;
import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ShipyardActionPayload;
import me.welbevik.unbound.network.ShipyardPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.combat.RaiderKind;
import me.welbevik.unbound.space.ship.ShipYardWork;
import me.welbevik.unbound.space.yard.ShipyardWork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Shipyard screen. Left: the ship forms grouped by road, known ones in
 * colour, unknown ones locked. Middle: the selected form turning on a
 * plate with its stats. Right: the build recipe, or the class upgrade and
 * dismantle panel for a ship on the slip, or the refit and scrap panel for
 * a trophy on the slip.
 */
public class ShipyardScreen extends Screen {

    /**
     * Prefix for every translation key of this screen; the title key is this prefix plus "title".
     */
    private static final String KEY = "gui.unbound.shipyard.";
    /**
     * Size of the layout box in view units; originX and originY centre it each frame, and every
     * other position below is an offset from that corner.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 450;
    /**
     * Length of the opening fade: open rises from 0 to 1 over 0.45 s through an ease-out, and
     * scales alpha, plate radius and line length.
     */
    private static final float OPEN_SECONDS = 0.45F;

    /**
     * Bounds of the form list relative to the layout corner; drawing clips to them, and both hover
     * and click testing also require the cursor inside them.
     */
    private static final int LIST_X = 26;
    private static final int LIST_Y = 72;
    private static final int LIST_W = 252;
    private static final int LIST_H = 352;
    /**
     * Heights of a form row and a road header; since the list mixes both, positions are found by
     * summing heights rather than multiplying an index.
     */
    private static final int ROW = 22;
    private static final int HEAD = 18;

    /**
     * Centre of the ship plate relative to the layout corner; the storage button is also centred
     * on CX.
     */
    private static final int CX = 420;
    private static final int CY = 168;
    /**
     * Left edge of the right-hand panel relative to the layout corner.
     */
    private static final int PANEL_X = 572;

    /**
     * Latest yard state from the server; receive replaces it in place, and every draw method reads
     * it again each frame.
     */
    private ShipyardPayload payload;
    /** A list row: a road header or a form. */
    private record Entry(@Nullable String road, @Nullable ShipForm form) {}
    /**
     * Rows in display order, built once in the constructor; a later payload that makes an
     * all-roads form known adds no row to this screen, only to a newly opened one.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final Starfield stars = new Starfield(9241L, 1000.0F, 600.0F, 5.0F, 1);
    /**
     * Opening time in milliseconds; the age since then drives the fade and the starfield drift.
     */
    private final long openedAt = Util.getMillis();

    /**
     * The form shown on the plate and in the build panel; it is null only when ShipCatalog.FORMS
     * is empty.
     */
    private @Nullable ShipForm selected;
    /**
     * When the selection last changed; drawShip grows the model in over 350 ms from this time.
     */
    private long selectedAt;
    /**
     * scroll is the target offset in pixels, set by the wheel and clamped in drawList; shownScroll
     * closes 35 percent of the gap to it each frame and is what row drawing and click testing use.
     */
    private float scroll;
    private float shownScroll;

    /**
     * Clickable areas rebuilt while each frame draws; mouseClicked tests whatever the last frame
     * put here.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Top-left of the layout box in view units, recomputed each frame.
     */
    private int originX;
    private int originY;

    /** Hold-to-confirm for the destructive actions. */
    private long holdStart;
    /**
     * True from pressing a held button until the mouse is released or the hold completes;
     * holdStart is the press time.
     */
    private boolean holding;
    /**
     * A held action fires once 1.6 s have passed since the press.
     */
    private static final long HOLD_MS = 1_600L;

    /**
     * A clickable rectangle plus an action code: 0 build, 1 upgrade, 2 dismantle, 3 take stored
     * ships, 4 trophy scrap, 5 trophy refit. Inactive buttons draw dimmed and ignore clicks.
     */
    private record Button(float x, float y, float w, float h, int action, boolean active) {
        /**
         * Half-open hit test: the left and top edges count, the right and bottom do not, so a 196
         * wide button at x 572 covers 572 up to but not including 768.
         */
        boolean holds(float mx, float my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /**
     * Builds the list and picks a starting selection; here the payload is read only for known
     * forms, the chosen form and the slip contents.
     */
    public ShipyardScreen(ShipyardPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.payload = payload;
        // Each road gets a header entry followed by its own forms in catalog order.
        for (String road : List.of("space", "rift", "vent")) {
            entries.add(new Entry(road, null));
            for (ShipForm form : ShipCatalog.FORMS) {
                // Trophy forms are reached through the trophy panel, not the list
                if (form.road().equals(road) && ShipCatalog.trophy(form.id()) == null
                        && !form.has("all_roads")) {
                    entries.add(new Entry(null, form));
                }
            }
        }
        // Forms for all roads get their own heading, and only once known
        for (ShipForm form : ShipCatalog.FORMS) {
            // One header is added per known all-roads form, so two such forms would give two
            // ringwright headers, each above its own row.
            if (form.has("all_roads") && payload.known().contains(form.id())) {
                entries.add(new Entry("ringwright", null));
                entries.add(new Entry(null, form));
            }
        }
        // Selection falls back in order: the payload's form, the form of a trophy on the slip, the
        // first known form, the first catalog form, or null for an empty catalog.
        selected = ShipCatalog.form(payload.form());
        if (selected == null) selected = trophyForm();
        if (selected == null) {
            selected = ShipCatalog.FORMS.stream()
                    .filter(f -> payload.known().contains(f.id()))
                    .findFirst().orElse(ShipCatalog.FORMS.isEmpty() ? null : ShipCatalog.FORMS.getFirst());
        }
        // Starting the grow-in timer here makes the model scale up on opening as well as on each
        // new pick.
        selectedAt = Util.getMillis();
    }

    /** Updates the open screen for the same yard, or opens a new one. */
    public static void receive(ShipyardPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Same yard position keeps this screen with its scroll and selection and swaps in the new
        // payload; a different yard or any other screen leads to a fresh ShipyardScreen.
        if (mc.gui.screen() instanceof ShipyardScreen screen
                && screen.payload.pos().equals(payload.pos())) {
            screen.payload = payload;
            // A trophy on the slip selects its form
            ShipForm queen = screen.trophyForm();
            // This applies only with no ship on the slip, matching drawPanel, where a slip ship
            // takes priority over the trophy panel.
            if (queen != null && payload.ship() < 0) screen.selected = queen;
            else if (screen.selected != null
                    && ShipCatalog.trophy(screen.selected.id()) != null
                    && payload.ship() < 0)
                // the trophy left the slip: fall back to a known form
                screen.selected = ShipCatalog.FORMS.stream()
                        .filter(f -> payload.known().contains(f.id()))
                        .findFirst().orElse(screen.selected);
        }
        else mc.gui.setScreen(new ShipyardScreen(payload));
    }

    /**
     * The kind is the text before the first semicolon of the trophy string; an empty string means
     * no trophy.
     */
    private @Nullable RaiderKind trophyKind() {
        if (payload.trophy().isEmpty()) return null;
        return RaiderKind.of(payload.trophy().split(";")[0]);
    }
    /**
     * Hull percentage is the text after the first semicolon, 100 when that part is absent or not a
     * number; an empty trophy string splits to one part and also yields 100.
     */
    private int trophyHull() {
        String[] parts = payload.trophy().split(";");
        try { return parts.length > 1 ? Integer.parseInt(parts[1]) : 100; }
        catch (NumberFormatException e) { return 100; }
    }
    /**
     * Form a trophy refits into, or null when there is no trophy or RaiderKind.of finds no kind.
     */
    private @Nullable ShipForm trophyForm() {
        RaiderKind kind = trophyKind();
        return kind == null ? null : ShipCatalog.trophyForm(kind);
    }

    /**
     * init runs again whenever the screen is resized, so this flag limits the opening sound to the
     * first call.
     */
    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.5F, 0.4F);
        }
    }

    private boolean known(ShipForm form) {
        return payload.known().contains(form.id());
    }

    /**
     * True while the world's game time is before the payload's busyUntil, and false with no level
     * loaded; busy disables build, upgrade, dismantle, scrap and refit.
     */
    private boolean busy() {
        return minecraft.level != null && minecraft.level.getGameTime() < payload.busyUntil();
    }
    /** The ship on the slip, if any. */
    private @Nullable ShipEntity slipShip() {
        // The payload carries the slip ship's entity id, negative when the slip is empty; the
        // entity must also be loaded on the client and be a ShipEntity, otherwise this returns
        // null.
        return minecraft.level != null && payload.ship() >= 0
                && minecraft.level.getEntity(payload.ship()) instanceof ShipEntity ship ? ship : null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Example: 0.225 s after opening, age / 0.45 gives 0.5 before the ease-out is applied.
        long now = Util.getMillis();
        float age = (now - openedAt) / 1000.0F;
        float open = Ui.easeOut(Mth.clamp(age / OPEN_SECONDS, 0.0F, 1.0F));

        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.90F * open));
        Ui.View view = Ui.begin(g, mouseX, mouseY);
        stars.draw(g, 0, 0, view.width(), view.height(), 0.0F, age * 2.0F, age * 12.0F, open * 0.5F);

        Ui.layer(g);
        // Centres the fixed 800 by 450 box; on a 960 wide view originX is 80.
        originX = (view.width() - WIDTH) / 2;
        originY = (view.height() - HEIGHT) / 2;
        // Cleared before any panel draws, since each panel adds the buttons it offers this frame.
        buttons.clear();

        // --- Title plate ---
        Ui.text(g, title, originX + 28, originY + 16, Ui.alpha(Ui.GOLD, open), 2);
        int titleW = Ui.width(title, 2);
        try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, view)) {
            // The underline grows with open and reaches the title width plus 60 when fully open.
            b.line(originX + 28, originY + 38, originX + 28 + (titleW + 60) * open, originY + 38,
                    2.0F, Ui.GOLD);
        }
        Ui.text(g, Component.translatable(KEY + "subtitle"), originX + 28, originY + 46,
                Ui.alpha(Ui.TEXT_DIM, open), 1);

        // drawButtons comes last so it sees every button the panels and drawStorage added during
        // this frame.
        drawList(g, view, open, now);
        Ui.layer(g);
        if (selected != null) {
            drawShip(g, view, selected, open, now);
            Ui.layer(g);
            drawPanel(g, view, selected, open, now);
        }
        drawStorage(g, open);
        Ui.layer(g);
        drawButtons(g, view);
        Ui.end(g);
    }

    private void drawList(GuiGraphicsExtractor g, Ui.View view, float open, long now) {
        ConsoleArt.glass(g, originX + LIST_X - 6, originY + LIST_Y - 8,
                LIST_W + 12, LIST_H + 16, Ui.SLATE);

        // Total content height: with 3 headers and 10 forms it is 3 × 18 + 10 × 22 = 274, under
        // LIST_H of 352, so the scroll clamps to 0.
        int contentH = 0;
        for (Entry e : entries) contentH += e.road() != null ? HEAD : ROW;
        scroll = Mth.clamp(scroll, 0.0F, Math.max(0, contentH - LIST_H));
        shownScroll = Mth.lerp(0.35F, shownScroll, scroll);

        // Rows start at the list top, shifted up by the eased scroll.
        float y = originY + LIST_Y - shownScroll;
        Clip.push(g, originX + LIST_X - 6, originY + LIST_Y - 4,
                originX + LIST_X + LIST_W + 6, originY + LIST_Y + LIST_H + 4);
        for (Entry entry : entries) {
            if (entry.road() != null) {
                Ui.text(g, Component.translatable("ship.unbound.road." + entry.road()),
                        originX + LIST_X + 4, Math.round(y + 5.0F), Ui.alpha(Ui.TEXT_FAINT, open), 1);
                y += HEAD;
                continue;
            }

            ShipForm form = entry.form();
            boolean known = known(form);
            boolean chosen = form == selected;
            // The extra test against the list box stops rows scrolled outside the clip from
            // reacting to the cursor.
            boolean hovered = view.mouseX() >= originX + LIST_X && view.mouseX() < originX + LIST_X + LIST_W
                    && view.mouseY() >= y && view.mouseY() < y + ROW - 2.0F
                    && view.mouseY() >= originY + LIST_Y && view.mouseY() < originY + LIST_Y + LIST_H;

            if (chosen || hovered) {
                // The selected row gets a faint wash of the form's accent and a 2-pixel accent bar
                // on its left; a hovered row gets a translucent white wash.
                int wash = chosen ? Ui.alpha(form.extras().accent(), 0.22F) : 0x30FFFFFF;
                g.fill(originX + LIST_X, Math.round(y), originX + LIST_X + LIST_W,
                        Math.round(y + ROW - 2.0F), wash);
                if (chosen) g.fill(originX + LIST_X, Math.round(y), originX + LIST_X + 2,
                        Math.round(y + ROW - 2.0F), form.extras().accent());
            }

            // Forms without a registered ship item draw no icon.
            ItemStack icon = icon(form);
            if (!icon.isEmpty()) {
                g.pose().pushMatrix();
                g.pose().translate(originX + LIST_X + 6, y + 2.0F);
                g.item(icon, 0, 0);
                g.pose().popMatrix();
            }

            MutableComponent name = Component.translatable("ship.unbound.form." + form.id());
            MutableComponent role = Component.translatable("ship.unbound.role." + form.role());
            // Unknown forms are drawn faint; known ones are full colour when selected and slightly
            // dimmed otherwise.
            int nameColour = known ? (chosen ? Ui.TEXT : Ui.mix(Ui.TEXT, Ui.TEXT_DIM, 0.30F))
                    : Ui.TEXT_FAINT;
            Ui.text(g, name, originX + LIST_X + 28, Math.round(y + 2.0F),
                    Ui.alpha(nameColour, open), 1);
            Ui.text(g, role, originX + LIST_X + 28, Math.round(y + 11.0F),
                    Ui.alpha(known ? Ui.TEXT_DIM : Ui.TEXT_FAINT, open * 0.9F), 1);

            if (!known) {
                // Padlock icon
                int lx = originX + LIST_X + LIST_W - 18;
                int ly = Math.round(y + 5.0F);
                g.fill(lx, ly + 4, lx + 9, ly + 11, Ui.alpha(Ui.TEXT_FAINT, open));
                g.fill(lx + 2, ly, lx + 3, ly + 4, Ui.alpha(Ui.TEXT_FAINT, open));
                g.fill(lx + 6, ly, lx + 7, ly + 4, Ui.alpha(Ui.TEXT_FAINT, open));
                g.fill(lx + 2, ly, lx + 7, ly + 1, Ui.alpha(Ui.TEXT_FAINT, open));
            }
            y += ROW;
        }
        Clip.pop(g);
    }

    private ItemStack icon(ShipForm form) {
        // An IllegalArgumentException from ModShips.item for the form id is caught and turned into
        // an empty stack, which callers treat as no icon.
        try {
            return new ItemStack(ModShips.item(form.id()));
        }
        catch (IllegalArgumentException unregistered) {
            return ItemStack.EMPTY;
        }
    }

    private void drawShip(GuiGraphicsExtractor g, Ui.View view, ShipForm form, float open, long now) {
        float cx = originX + CX;
        float cy = originY + CY;
        // This is 0 right after the selection changes and 1 after 350 ms; it multiplies the model
        // size so each new pick grows in.
        float changed = Ui.easeOut(Mth.clamp((now - selectedAt) / 350.0F, 0.0F, 1.0F));
        // The plate radius is 57.6 at open 0 and 96 when fully open; the glow is 2.8 times that,
        // 269 pixels across when open.
        float plateR = 96.0F * (0.6F + 0.4F * open);
        int accent = form.extras().accent();

        int glow = Math.round(plateR * 2.8F);
        // Glow alpha pulses between 0.25 and 0.45 on a sine of the clock, then fades with open.
        Ui.sprite(g, "console/glow", Math.round(cx - glow / 2.0F), Math.round(cy - glow / 2.0F),
                glow, glow, Ui.alpha(accent, (0.35F + 0.10F * Mth.sin(now / 400.0F)) * open));
        ConsoleArt.disc(g, cx, cy, plateR, Ui.alpha(0xFF05070F, 0.90F * open));
        ConsoleArt.ring(g, cx, cy, plateR, Ui.alpha(accent, 0.9F * open));

        // Revolving tick arcs around the plate
        float spin = (now % 60_000L) / 60_000.0F * 360.0F;
        try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, view)) {
            // Sixteen arcs at 22.5 degree spacing, each 12 degrees long, make one full turn per
            // minute.
            for (int t = 0; t < 16; t++) {
                float a = t * 22.5F + spin;
                b.arc(cx, cy, plateR + 9.0F, a, a + 12.0F, 1.6F,
                        Ui.alpha(Ui.SLATE, 0.9F * open), Ui.alpha(Ui.SLATE, 0.9F * open));
            }
        }

        Ui.layer(g);
        // The ship model turns on the plate, scaled to the form's width
        ItemStack icon = icon(form);
        // The model waits until the fade is past 30 percent.
        if (!icon.isEmpty() && open > 0.3F) {
            // Builds an item display render state by hand, with an identity transformation and a
            // fixed billboard, so the ship item can be drawn as an entity.
            ItemDisplayEntityRenderState render = new ItemDisplayEntityRenderState();
            render.entityType = EntityTypes.ITEM_DISPLAY;
            minecraft.getItemModelResolver().updateForTopItem(render.item, icon, ItemDisplayContext.NONE,
                    minecraft.level, minecraft.player, 0);
            render.renderState = new Display.RenderState(
                    Display.GenericInterpolator.constant(new Transformation(new Matrix4f())),
                    Display.BillboardConstraints.FIXED, -1,
                    Display.FloatInterpolator.constant(0.0F),
                    Display.FloatInterpolator.constant(0.0F), -1);

            // The entity box is in scaled pixels: a square reaching 1.3 plate radii each side of
            // the centre.
            float scale = view.scale();
            float half = plateR * 1.3F;
            int x1 = Math.round((cx - half) * scale);
            int y1 = Math.round((cy - half) * scale);
            int x2 = Math.round((cx + half) * scale);
            int y2 = Math.round((cy + half) * scale);
            // Flipped upright, tilted towards the viewer and spun
            float spinDeg = (now % 20_000L) / 20_000.0F * 360.0F;
            Quaternionf rotation = new Quaternionf()
                    .rotateZ((float) Math.PI)
                    .rotateX(-0.45378560551852565F)
                    .rotateY(spinDeg * (float) (Math.PI / 180.0));
            // Wider forms shrink to fit the plate: width 1 gives the floor fit of 3, while width 4
            // gives 6.4 and about half that size.
            float fit = Math.max(form.width() * 1.6F, 3.0F);
            float size = half * 2.0F * scale * 0.6F * changed / fit;
            // The half-height vector is turned by the same rotation and negated as the
            // translation, shifting the model by half its height along its turned up axis.
            var translation = rotation.transform(new Vector3f(0.0F, form.height() * 0.5F, 0.0F));
            g.entity(render, size, translation.negate(), rotation, null, x1, y1, x2, y2);
        }

        MutableComponent name = Component.translatable("item.unbound." + form.item());
        // Names too wide at double scale drop to single scale
        int nameScale = Ui.width(name, 2) > 290 ? 1 : 2;
        // The single-scale name sits 24 below the plate instead of 18.
        Ui.textCentered(g, name, Math.round(cx), Math.round(cy + plateR + (nameScale == 2 ? 18 : 24)),
                Ui.alpha(accent, open), nameScale);
        // Role and fuel below the name
        MutableComponent role = Component.translatable("ship.unbound.role." + form.role()).copy()
                .append("  ·  ")
                .append(Component.translatable("ship.unbound.fuel." + form.extras().fuel()));
        Ui.textCentered(g, role, Math.round(cx), Math.round(cy + plateR + 40.0F), Ui.alpha(Ui.TEXT_DIM, open), 1);

        // Speed and body stats as dotted lines, the body below the speeds
        var atmosphere = form.atmosphere();
        var space = form.space();
        // Atmosphere and space cruise and boost speeds are rounded to whole numbers for the line.
        MutableComponent mode = Component.translatable(KEY + "speeds",
                Math.round(atmosphere.cruise()), Math.round(atmosphere.boost()),
                Math.round(space.cruise()), Math.round(space.boost()));
        // Jump range is divided by 1000 and rounded, so 12500 shows as 13.
        MutableComponent line2 = Component.translatable(KEY + "body",
                form.hull(), form.hold(), form.tank(),
                Math.round(form.jump() / 1000.0F), form.slots());

        int width = Math.min(142, 152);
        int dotsW = 2 * width - 16;
        // Ui.dotted returns the number of lines it used, and the body block starts that many
        // 12-pixel lines lower.
        int modeLines = Ui.dotted(g, mode, Math.round(cx), Math.round(cy + plateR + 54.0F),
                dotsW, Ui.alpha(Ui.TEXT_DIM, open), 0, 12);
        Ui.dotted(g, line2, Math.round(cx), Math.round(cy + plateR + 54.0F) + modeLines * 12,
                dotsW, Ui.alpha(Ui.TEXT_DIM, open), 0, 12);
    }

    private void drawPanel(GuiGraphicsExtractor g, Ui.View view, ShipForm form, float open, long now) {
        int panelX = originX + PANEL_X;
        int y = originY + LIST_Y;
        int panelW = 214;
        ConsoleArt.glass(g, panelX - 8, originY + LIST_Y - 8, panelW, LIST_H,
                Ui.SLATE);

        // A ship being assembled or dismantled shows its progress
        ShipEntity slip = slipShip();
        // Progress takes priority over every other panel while the slip ship's kit reports
        // assembling at the current game time, and this view adds no buttons.
        if (slip != null && slip.kit().assembling(minecraft.level.getGameTime())) {
            boolean dismantling = slip.kit().dismantling();
            float assembly = slip.kit().assembly(minecraft.level.getGameTime(), 0.0F);
            // Dismantling counts down: assembly 0.25 while dismantling fills the bar to 75
            // percent, 147 of 196 pixels.
            float assembled = dismantling ? 1.0F - assembly : assembly;
            Ui.text(g, Component.translatable(KEY + (dismantling ? "dismantling" : "assembling"),
                            Component.translatable("ship.unbound.form." + slip.base().id())),
                    panelX, y, Ui.alpha(dismantling ? Ui.RED : Ui.GOLD, open), 1);
            g.fill(panelX, y + 16, panelX + 196, y + 20, Ui.alpha(Ui.SLATE, 0.6F));
            g.fill(panelX, y + 16, panelX + Math.round(196.0F * assembled), y + 20,
                    slip.base().extras().accent());
            Ui.text(g, Component.literal(Math.round(assembled * 100.0F) + "%"),
                    panelX, y + 26, Ui.alpha(Ui.TEXT_DIM, open), 1);
            return;
        }

        // A ship on the slip: offer the class upgrade and dismantling
        if (slip != null) {
            drawUpgrade(g, panelX, y, slip, open);
            return;
        }

        // A trophy on the slip: offer refit and scrap
        ShipForm trophyForm = trophyForm();
        if (trophyForm != null) { drawTrophy(g, panelX, y, trophyForm, open); return; }

        Ui.text(g, Component.translatable(KEY + "nodes"), panelX, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
        y += 18;

        boolean allMet = true;
        // allMet starts true, so a form with no nodes counts as fully supplied; each count matches
        // inventory items against the cost item for the form's road.
        for (ShipForm.Cost cost : form.extras().nodes()) {
            int have = ShipyardWork.count(minecraft.player.getInventory(),
                    ShipyardWork.matcher(cost.item(), form.road()));
            allMet &= have >= cost.count();
            drawCost(g, panelX, y, cost, have, form.road(), open);
            y += 26;
        }

        boolean knownForm = known(form);
        // Creative building skips the material check but still needs a known form and an idle
        // yard.
        boolean creative = minecraft.player.getAbilities().instabuild;
        if (!knownForm) {
            Ui.paragraph(g, unknown(form), panelX, y + 6, 196, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }

        Ui.text(g, Component.translatable(KEY + "time", form.extras().build()),
                panelX, originY + 360, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // Build is action 0, and mouseClicked sends the selected form id with it.
        boolean canBuild = knownForm && (allMet || creative) && !busy();
        buttons.add(new Button(panelX, originY + 384, 196.0F, 28.0F, 0, canBuild));
    }

    /** Hint on how to learn a form the player doesn't know yet. */
    private static Component unknown(ShipForm form) {
        ShipCatalog.Road road = ShipCatalog.road(form.road());
        // Scouts point to the road's first entity, haulers to its master
        String hunt = road == null ? null : switch (form.role()) {
            case "scout" -> road.first();
            case "hauler" -> road.master();
            default -> null;
        };
        return hunt == null
                ? Component.translatable(KEY + "unknown")
                : Component.translatable(KEY + "unknown_" + form.role(),
                        Component.translatable("entity.unbound." + hunt));
    }

    /** Trophy panel: refit recipe, scrap yield and their buttons. */
    private void drawTrophy(GuiGraphicsExtractor g, int panelX, int y, ShipForm form, float open) {
        RaiderKind kind = trophyKind();
        // Forces full alpha onto the kind's colour, with a fixed fallback colour when no kind is
        // parsed.
        int colour = 0xFF000000 | (kind == null ? 0xFF8060 : kind.colour());
        Ui.text(g, Component.translatable(KEY + "trophy_on_slip",
                        Component.translatable("raider.unbound.class." + (kind == null ? "shell" : kind.cls())),
                        trophyHull()),
                panelX, y, Ui.alpha(colour, open), 1);
        Ui.text(g, Component.translatable(KEY + "trophy_refit_title"),
                panelX, y + 16, Ui.alpha(Ui.TEXT_DIM, open), 1);

        boolean allMet = true;
        int cy = y + 32;
        for (ShipForm.Cost cost : form.extras().nodes()) {
            int have = ShipyardWork.count(minecraft.player.getInventory(),
                    ShipyardWork.matcher(cost.item(), form.road()));
            allMet &= have >= cost.count();
            drawCost(g, panelX, cy, cost, have, form.road(), open);
            cy += 26;
        }

        // Scrap yield, scaled by the trophy's remaining hull
        int scrapY = originY + LIST_Y + 176;
        g.fill(panelX, scrapY - 6, panelX + 196, scrapY - 5, Ui.alpha(Ui.TEXT_FAINT, 0.5F * open));
        Ui.text(g, Component.translatable(KEY + "trophy_scrap_title"),
                panelX, scrapY, Ui.alpha(Ui.TEXT_DIM, open), 1);
        ShipCatalog.Trophy wreck = ShipCatalog.trophy(form.id());
        int sx = panelX;
        // The yield factor runs from 0.5 at zero hull to 1 at full hull: hull 40 gives 0.7, so a
        // cost of 5 becomes round(3.5) = 4, and the max keeps at least one item.
        float stripped = 0.5F + 0.5F * trophyHull() / 100.0F;
        if (wreck != null) for (ShipForm.Cost cost : wreck.scrap()) {
            int scrapCount = Math.max(1, Math.round(cost.count() * stripped));
            ItemStack stack = new ItemStack(ShipyardWork.item(cost.item()), scrapCount);
            g.pose().pushMatrix();
            g.pose().translate(sx, scrapY + 14);
            g.item(stack, 0, 0);
            g.itemDecorations(minecraft.font, stack, 0, 0);
            g.pose().popMatrix();
            // Each yield icon steps 20 pixels to the right.
            sx += Mth.floor(20.0F);
        }
        Ui.paragraph(g, Component.translatable(KEY + "trophy_scrap_hint"),
                panelX, scrapY + 36, 196, Ui.alpha(Ui.TEXT_FAINT, open), 1);

        // Scrap is action 4, a held action, and needs only an idle yard.
        buttons.add(new Button(panelX, originY + 348, 196.0F, 22.0F, 4, !busy()));

        Ui.text(g, Component.translatable(KEY + "time", form.extras().build()),
                panelX, originY + 374, Ui.alpha(Ui.TEXT_DIM, open), 1);
        // Refit is action 5; as with building, creative skips the materials.
        boolean canRefit = (allMet || minecraft.player.getAbilities().instabuild) && !busy();
        buttons.add(new Button(panelX, originY + 388, 196.0F, 26.0F, 5, canRefit));
    }

    private void drawUpgrade(GuiGraphicsExtractor g, int panelX, int y, ShipEntity slip, float open) {
        // cls indexes ShipCatalog.CLASSES; the offered upgrade targets cls + 1.
        int cls = slip.kit().shipClass();
        ShipCatalog.ShipClass current = ShipCatalog.shipClass(cls);
        MutableComponent formName = Component.translatable("ship.unbound.form." + slip.base().id());
        Ui.text(g, Component.translatable(KEY + "on_slip", formName, current.letter()),
                panelX, y, Ui.alpha(current.colour(), open), 1);
        // Dismantling is offered even at the top class
        drawDismantle(g, panelX, slip, open);
        // With 3 classes, cls 2 is the top, since 2 + 1 >= 3; the upgrade section and its button
        // are then left out.
        if (cls + 1 >= ShipCatalog.CLASSES.size()) {
            Ui.text(g, Component.translatable(KEY + "top_class"),
                    panelX, y + 18, Ui.alpha(Ui.GOLD, open), 1);
            return;
        }
        ShipCatalog.ShipClass next = ShipCatalog.shipClass(cls + 1);
        Ui.text(g, Component.translatable(KEY + "next_class", next.letter()),
                panelX, y + 18, Ui.alpha(next.colour(), open), 1);
        y += 36;

        boolean allMet = true;
        // Costs come from ShipyardWork.upgradeCost for the target class and are matched against
        // the ship's road.
        for (ShipForm.Cost cost : ShipyardWork.upgradeCost(slip.base(), cls + 1)) {
            int have = ShipyardWork.count(minecraft.player.getInventory(),
                    ShipyardWork.matcher(cost.item(), slip.base().road()));
            allMet &= have >= cost.count();
            drawCost(g, panelX, y, cost, have, slip.base().road(), open);
            y += 26;
        }

        Ui.paragraph(g, Component.translatable(KEY + "class_gain"),
                panelX, y + 6, 196, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // Upgrade is action 1 and, unlike building, also requires payload.owned().
        boolean canUpgrade = payload.owned() && (allMet || minecraft.player.getAbilities().instabuild) && !busy();
        buttons.add(new Button(panelX, originY + 384, 196.0F, 28.0F, 1, canUpgrade));
    }
    /** The dismantle section: module count, salvage and warnings. */
    private void drawDismantle(GuiGraphicsExtractor g, int panelX, ShipEntity slip, float open) {
        // Uses the same height as the trophy scrap section, since only one of the two panels draws
        // in a frame.
        int y = originY + LIST_Y + 176;
        g.fill(panelX, y - 6, panelX + 196, y - 5, Ui.alpha(Ui.TEXT_FAINT, 0.5F * open));
        Ui.text(g, Component.translatable(KEY + "dismantle_title"), panelX, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
        // Module slots with an empty id are not counted.
        int modules = (int) slip.kit().moduleIds().stream().filter(s -> !s.isEmpty()).count();
        Ui.text(g, Component.translatable(KEY + "salvage", modules, payload.hold()),
                panelX, y + 12, Ui.alpha(Ui.TEXT_FAINT, open), 1);

        int sx = panelX;
        // The salvage items come from ShipYardWork.salvage for this ship and are drawn 20 pixels
        // apart with their counts.
        for (ShipForm.Cost cost : ShipYardWork.salvage(slip)) {
            ItemStack stack = new ItemStack(ShipyardWork.item(cost.item()), cost.count());
            g.pose().pushMatrix();
            g.pose().translate(sx, y + 24);
            g.item(stack, 0, 0);
            g.itemDecorations(minecraft.font, stack, 0, 0);
            g.pose().popMatrix();
            sx += Mth.floor(20.0F);
        }
        // Warn about crew aboard, otherwise about the fuel that will be drained
        float fuel = slip.fuel() / 1000.0F;
        // Crew aboard takes precedence over the fuel note, and fuel below 0.05 shows no note.
        if (payload.aboard())
            Ui.paragraph(g, Component.translatable(KEY + "crew"), panelX, y + 44, 196,
                    Ui.alpha(Ui.RED, open), 1);
        else if (fuel >= 0.05F) {
            // held is the amount from ShipYardWork.drainable for this player and ship, shown in
            // the note.
            int held = ShipYardWork.drainable(minecraft.player, slip);
            // The note stays dim when held reaches the whole units of fuel and turns orange
            // otherwise: fuel 2.5 with held 2 stays dim, held 1 turns orange.
            Ui.paragraph(g, Component.translatable(KEY + "fuel_drain", Texts.decimal(fuel, 1), held),
                    panelX, y + 44, 196,
                    Ui.alpha(held >= Math.floor(fuel) ? Ui.TEXT_DIM : 0xFFFFB050, open), 1);
        }

        // No dismantling while someone is aboard
        boolean canDismantle = payload.owned() && !payload.aboard() && !busy();
        // Dismantle is action 2, a held action, and needs ownership, nobody aboard and an idle
        // yard.
        buttons.add(new Button(panelX, originY + 348, 196.0F, 22.0F, 2, canDismantle));
    }

    /** Button to take out the stored ships. */
    private void drawStorage(GuiGraphicsExtractor g, float open) {
        // With nothing stored no take button is added; its label shows the stored count.
        if (payload.stored() <= 0) return;
        // x at CX - 110 with width 220 centres the button under the plate, 64 above the layout's
        // bottom.
        buttons.add(new Button(originX + CX - 110, originY + HEIGHT - 64, 220.0F, 24.0F, 3, true));
    }

    private void drawCost(GuiGraphicsExtractor g, int x, int y, ShipForm.Cost cost, int have,
                          String road, float open) {
        // "#hearts" is no item: it cycles through the road's heart items
        ItemStack stack = cost.item().equals("#hearts") ? heart(road)
                : new ItemStack(ShipyardWork.item(cost.item()));
        if (!stack.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.item(stack, 0, 0);
            g.pose().popMatrix();
        }
        boolean met = have >= cost.count();
        Ui.text(g, ShipyardWork.name(cost.item(), road), x + 22, y + 1, Ui.alpha(Ui.TEXT, open), 1);
        // Counts above 999 display as 999, while the colour still compares the true count.
        Ui.text(g, Component.literal(Math.min(have, 999) + " / " + cost.count()),
                x + 22, y + 11, Ui.alpha(met ? 0xFF7CE08C : Ui.RED, open), 1);
    }

    /** The road's hearts, changing every 1.2 seconds. */
    private ItemStack heart(String road) {
        ShipCatalog.Road here = ShipCatalog.road(road);
        if (here == null || here.hearts().isEmpty()) return ItemStack.EMPTY;
        // With three hearts at 3700 ms, 3700 / 1200 gives 3 and 3 % 3 picks the first.
        long turn = Util.getMillis() / 1200L % here.hearts().size();
        return new ItemStack(ShipyardWork.item(here.hearts().get((int) turn)));
    }

    private void drawButtons(GuiGraphicsExtractor g, Ui.View view) {
        for (Button button : buttons) {
            // Inactive buttons never show hover.
            boolean hover = button.active() && button.holds(view.mouseX(), view.mouseY());
            // Held (destructive) actions wear the danger colour
            int base = held(button.action()) ? Ui.RED
                    : button.action() == 3 ? Ui.CYAN
                    : Ui.GOLD;
            // Inactive buttons use a flat grey edge; hover mixes the base colour halfway to white.
            int edge = !button.active() ? 0xFF3A4266
                    : hover ? Ui.mix(base, 0xFFFFFFFF, 0.5F) : base;
            int x = Math.round(button.x());
            int y = Math.round(button.y());
            ConsoleArt.button(g, x, y, Math.round(button.w()), Math.round(button.h()),
                    hover ? Ui.mix(0xFF0A0D1C, edge, 0.3F) : 0xF00A0D1C, edge);

            // Action 1 falls to the default label, upgrade.
            MutableComponent label = switch (button.action()) {
                case 0 -> Component.translatable(KEY + "build");
                case 2 -> Component.translatable(KEY + "dismantle");
                case 3 -> Component.translatable(KEY + "take", payload.stored());
                case 4 -> Component.translatable(KEY + "trophy_scrap");
                case 5 -> Component.translatable(KEY + "trophy_refit");
                default -> Component.translatable(KEY + "upgrade");
            };

            // The red fill counts from the press time and shows only while holding over the
            // button; off the button it reads 0 while the time since the press keeps counting.
            if (held(button.action()) && button.active()) {
                float pressed = holding && hover
                        ? Math.min(1.0F, (Util.getMillis() - holdStart) / (float) HOLD_MS) : 0.0F;
                g.fill(x + 2, y + 2, x + 2 + Math.round((button.w() - 4.0F) * pressed),
                        y + Math.round(button.h()) - 2, Ui.alpha(Ui.RED, 0.55F));
                // Clearing holding before sending makes each hold fire its action once.
                if (pressed >= 1.0F) {
                    holding = false;
                    Ui.play(ModSounds.layer(SoundEvents.ANVIL_USE), 0.7F, 0.5F);
                    // Held actions send an empty form id.
                    Services.NETWORK.sendToServer(new ShipyardActionPayload(payload.pos(), button.action(), ""));
                }
            }
            Ui.textCentered(g, label, x + Math.round(button.w()) / 2, y + (Math.round(button.h()) - 8) / 2,
                    !button.active() ? 0xFF3A4266 : hover ? 0xFFFFFFFF : Ui.TEXT, 1);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts event coordinates into the same view units the buttons were recorded in.
        Ui.View view = Ui.view(event.x(), event.y());
        // Buttons are tested before the list, and the first active button under the cursor takes
        // the click.
        for (Button button : buttons) {
            if (!button.active() || !button.holds(view.mouseX(), view.mouseY())) continue;
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 0.8F, 0.6F);
            // Held actions only start the timer here; drawButtons sends them once the hold
            // completes.
            if (held(button.action())) {
                holding = true;
                holdStart = Util.getMillis();
                Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.6F, 0.4F);
            } else {
                Ui.play(button.action() == 3 ? ModSounds.of("act.yard.order")
                                : ModSounds.layer(SoundEvents.BEACON_ACTIVATE),
                        1.6F, 0.4F);
                // Every other action sends at once with the selected form id, or an empty id when
                // nothing is selected.
                Services.NETWORK.sendToServer(new ShipyardActionPayload(payload.pos(), button.action(),
                        selected == null ? "" : selected.id()));
            }
            return true;
        }
        if (view.mouseX() >= originX + LIST_X && view.mouseX() < originX + LIST_X + LIST_W
                && view.mouseY() >= originY + LIST_Y && view.mouseY() < originY + LIST_Y + LIST_H) {
            // The scroll is continuous and the list mixes heights, so walk
            // the rows to find the one under the cursor
            float y = originY + LIST_Y - shownScroll;
            for (Entry entry : entries) {
                int h = entry.road() != null ? HEAD : ROW;
                // Headers are never targets but still advance y by their height.
                if (entry.form() != null && view.mouseY() >= y && view.mouseY() < y + h) {
                    // Clicking the current selection changes nothing and restarts no timer.
                    if (entry.form() != selected) {
                        selected = entry.form();
                        selectedAt = Util.getMillis();
                        // Known forms click at a higher pitch than locked ones.
                        Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), known(selected) ? 1.4F : 0.7F, 0.35F);
                    }
                    break;
                }
                y += h;
            }
            return true;
        }
        // Every click is reported as handled, even outside all areas.
        return true;
    }

    private static boolean held(int action) {
        return action == 2 || action == 4;     // dismantle and trophy scrap need a hold
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release cancels a hold, wherever the cursor is.
        holding = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch moves the target by two rows, 44 pixels; scrolling up lowers it, and
        // drawList clamps it on the next frame.
        scroll -= (float) scrollY * ROW * 2;
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open, so the busy state and assembly progress
        // advance live.
        return false;
    }
}
