package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.compat.viewer.Windows;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.menu.RuledSlot;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.anti_ad.mc.ipn.api.IPNIgnore;
import org.jspecify.annotations.Nullable;

import yalter.mousetweaks.api.MouseTweaksIgnore;

/** Renders whatever a {@link Panel} describes. Knows nothing of machines. */
@MouseTweaksIgnore
@IPNIgnore
public class ConsoleScreen extends AbstractContainerScreen<PanelMenu> {
    /** Body copy, bright lettering. */
    private static final int TEXT = 0xFFE4EAFF;
    /** Captions and help text. */
    private static final int DIM = 0xFF7C86B4;
    /** Refusals and warnings. */
    private static final int ALERT = 0xFFFF6A5C;
    /** Outgoing slots. */
    private static final int OUTPUT = 0xFFFFE8A0;
    /** Upgrades. Violet stays violet. */
    private static final int UPGRADE = 0xFFB884FF;
    /** Cargo slots. */
    private static final int CARGO = 0xFF8C96C0;
    /** Console slide-in, seconds. */
    private static final float OPEN_SECONDS = 0.45f;

    /** The projector's face, before motion. */
    private static final int FACE = 104;
    /** The socket housing, before motion. */
    private static final int PROJECTOR = 74;
    /** The tray's item size, before scale. */
    private static final int TRAY_ITEM = 22;

    private final Panel panel;
    private final long openedAt = Util.getMillis();

    /** The filled portion of every ring shown last frame. See {@link #drawRings}. */
    private final float[] shown;

    /** Every wired slot, player backpack included. */
    private final List<Socket> sockets = new ArrayList<>();
    /** What a slot holds on screen, and the whole face to accept into it. */
    private record Socket(Slot slot, float cx, float cy, float radius, float item, Panel.Look look,
                          boolean active, boolean tray) {
        boolean holds(float x, float y) {
            // The hit box is a square around the centre, trimmed to 90% of the radius vertically.
            return Math.abs(x - cx) <= radius && Math.abs(y - cy) <= radius * 0.9f;
        }
    }

    private final List<Button> buttons = new ArrayList<>();
    private record Button(Panel.Press press, float x, float y, float w, float h, boolean active) {
        boolean holds(float px, float py) {
            // The box is half-open, so adjacent buttons never both claim an edge point.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** The active socket under the cursor this frame. */
    private @Nullable Socket pointed;
    /** The socket under the cursor, active or not: the slot a refusal is about. */
    private @Nullable Socket under;

    private final SlotRefusal refusal = new SlotRefusal();
    private @Nullable Button pressed;
    private long lastFrame;

    private int originX;
    private int originY;

    /** The slot whose refusal is on screen. */
    private @Nullable Slot said;

    /**
     * The console is a fixed 800 × 450 area, centred by layout().
     */
    public ConsoleScreen(PanelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 800, 450);
        panel = menu.panel();
        shown = new float[panel.rings().size()];
    }

    /** The panel's accent colour. */
    private int theme() {
        return panel.theme().color();
    }

    private int dim() {
        return panel.theme().dim();
    }

    private void layout(Ui.View view) {
        // The origin goes negative when the window is smaller than the console.
        originX = (view.width() - 800) / 2;
        originY = (view.height() - 450) / 2;

        sockets.clear();
        int furnished = panel.spots().size();

        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot instanceof PanelMenu.PanelSlot panelSlot) {
                Panel.Spot spot = panelSlot.spot();
                // A spot whose open() is Integer.MAX_VALUE gets no socket. It cannot be drawn,
                // hovered, clicked or found by spotAt or spotBox.
                if (spot.open() == Integer.MAX_VALUE) {
                    continue;
                }
                float radius = spot.radius();
                // The item is drawn 8% wider than the socket radius.
                sockets.add(new Socket(slot, originX + spot.cx(), originY + spot.cy(),
                        radius, radius * 1.08f, spot.look(), panelSlot.isActive(), false));
            } else {
                // Player slots are assumed to follow every panel spot in menu order, so n counts
                // from 0 at the first of them. For example, n = 28 gives column 1 and row 3, the
                // hotbar, centred at (originX + 292, originY + 430).
                int n = i - furnished;
                int col = n % 9;
                int row = n / 9;
                // The bottom row is the hotbar, set apart further than the inventory rows sit from each other.
                boolean hotbar = row >= 3;
                // Columns are 36 apart starting at 256. The inventory rows are 34 apart from 320,
                // and the hotbar sits at 430.
                float cx = originX + 256 + col * 36;
                float cy = originY + (hotbar ? 430 : 320 + row * 34);
                // Hotbar sockets are hit-tested slightly wider, 17 against 16. Every tray item is
                // 22 units.
                sockets.add(new Socket(slot, cx, cy, hotbar ? 17 : 16, TRAY_ITEM, Panel.Look.CARGO, true, true));
            }
        }

        buttons.clear();
        for (Panel.Press press : panel.presses()) {
            // A press is active when its gate passes with 1. Presses marked vanish are left out
            // entirely while inactive.
            boolean active = menu.passes(press.gate(), 1);
            if (press.vanish() && !active) {
                continue;
            }
            buttons.add(new Button(press, originX + press.x(), originY + press.y(), press.width(), 26, active));
        }
    }

    // The backdrop is drawn in extractRenderState.
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // The first frame gets dt = 0. After that, dt is capped at 0.1 s so a stall cannot jump
        // the ring easing.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        float open = Ui.easeOut((now - openedAt) / 1000f / OPEN_SECONDS);

        // Backdrop: the blurred world behind a dark veil.
        extractBlurredBackground(graphics);
        graphics.fill(0, 0, width, height, Ui.alpha(0xFF02030A, 0.78f * open));

        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        // Layout is rebuilt every frame. The origin follows window resizes, and sockets and
        // buttons follow live gate and active states.
        layout(view);

        // Hover is worked out every frame during drawing. If sockets overlap, the last one in the
        // list wins. keyPressed and mouseClicked read `under` as it was at the last frame.
        pointed = null;
        under = null;
        for (Socket socket : sockets) {
            if (socket.holds(view.mouseX(), view.mouseY())) {
                under = socket;
                if (socket.active()) {
                    pointed = socket;
                }
            }
        }
        // The hover tooltip follows the socket.
        hoveredSlot = pointed == null ? null : pointed.slot();

        drawTray(graphics, view, open);
        drawHeader(graphics, view, open);

        Ui.layer(graphics);
        drawConduits(graphics, view, now, open);
        drawProjector(graphics, view, now, open);
        decorate(graphics, view, now, open);

        Ui.layer(graphics);
        drawRings(graphics, view, dt, open);
        drawSockets(graphics, view, now, open);

        Ui.layer(graphics);
        drawNotes(graphics, open);
        drawButtons(graphics, view);
        drawRefusal(graphics, open);

        Ui.end(graphics);

        extractCarriedItem(graphics, mouseX, mouseY);
        tooltips(graphics, view, mouseX, mouseY);
    }

    // ----- glass -----------------------------------------------------------------------------------------------

    /** The title and the rule under it. */
    private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view, float open) {
        int x = originX + 28;
        int y = originY + 16;
        Ui.text(graphics, title, x, y, Ui.alpha(theme(), open), 2);
        int w = Ui.width(title, 2);
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            // The rule extends 40 units past the title and grows with the opening.
            brush.line(x, y + 22, x + (w + 40) * open, y + 22, 2f, theme());
        }
    }

    /**
     * The projector: a dark disc, rotating arcs, and the face on it. The face is a sprite when one is given, otherwise a
     * bobbing item when the machine has one, otherwise the player's figure when asked for.
     */
    private void drawProjector(GuiGraphicsExtractor graphics, Ui.View view, long now, float open) {
        Panel.Portrait portrait = panel.portrait();
        if (portrait == null) {
            return;
        }

        float cx = originX + portrait.cx();
        float cy = originY + portrait.cy();
        // A glow index of -1 means the projector is never lit.
        boolean lit = portrait.glow() != -1 && menu.value(portrait.glow()) > 0;

        // Opens from the lens.
        float extent = 0.60f + 0.40f * open;
        // The lens radius runs from 44.4 when opening starts to 74 when fully open.
        float radius = PROJECTOR * extent;

        if (lit) {
            // The glow's alpha swings between 0.30 and 0.70 before the opening fade.
            float breath = 0.50f + 0.20f * Mth.sin(now / 350f);
            int size = Math.round(radius * 3.2f);
            Ui.sprite(graphics, "console/glow",
                    Math.round(cx - size / 2f), Math.round(cy - size / 2f), size, size,
                    Ui.alpha(theme(), breath * open));
        }

        // The lens.
        ConsoleArt.disc(graphics, cx, cy, radius, Ui.alpha(0xFF05070F, 0.92f * open));
        ConsoleArt.ring(graphics, cx, cy, radius, Ui.alpha(lit ? theme() : dim(), 0.95f * open));
        // The outer arcs make one turn every 60 s. The inner ring runs 1.5 times faster in the
        // opposite direction, one turn every 40 s.
        float patrol = now % 60000 / 60000f * 360f;
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            // There are twelve 18° arcs, one every 30°.
            for (int i = 0; i < 12; i++) {
                float start = i * 30f + patrol;
                int tip = Ui.alpha(dim(), 0.90f * open);
                brush.arc(cx, cy, radius + 9, start, start + 18, 1.6f, tip, tip);
            }
            // There are eight 30° arcs, one every 45°.
            for (int i = 0; i < 8; i++) {
                float start = i * 45f - patrol * 1.5f;
                int side = Ui.alpha(theme(), 0.40f * open);
                brush.arc(cx, cy, radius - 9, start, start + 30, 1.2f, side, side);
            }
            if (lit) {
                // A sweeping hand, one turn every 2.4 seconds.
                float hand = (now % 2400) / 2400f * 360f * Mth.DEG_TO_RAD;
                float reach = radius - 4;
                brush.line(cx, cy, cx + Mth.sin(hand) * reach, cy - Mth.cos(hand) * reach,
                        2f, Ui.alpha(theme(), 0.35f));
            }
        }

        // The face itself, kept to the lens rather than cut off at its square.
        int size = Math.round(FACE * extent);
        Ui.layer(graphics);
        if (portrait.sprite() != null) {
            // The sprite is drawn 30% larger than the face. At full opening that is 104 × 1.30,
            // about 135 units square.
            int art = Math.round(size * 1.30f);
            graphics.blit(RenderPipelines.GUI_TEXTURED,
                    ModCommon.id("textures/" + portrait.sprite() + ".png"),
                    Math.round(cx - art / 2f), Math.round(cy - art / 2f), 0, 0, art, art, art, art);
        } else if (portrait.item() != null) {
            // The item face is chosen from the current value of the panel's badge.
            ItemStack face = portrait.item().apply(menu.value(panel.badge()));
            if (!face.isEmpty()) {
                // A gentle bob.
                float bob = Mth.sin(now / 900f) * 3f;
                Ui.item(graphics, face, Math.round(cx - size / 2f), Math.round(cy - size / 2f + bob), size);
            }
        } else if (portrait.figure() && minecraft.player != null) {
            // The entity renderer works in real pixels, so the box and scale are converted from console units.
            float s = view.scale();
            float body = portrait.size() * extent;
            int x0 = Math.round((cx - body * 0.60f) * s);
            int y0 = Math.round((cy - body * 0.80f) * s);
            int x1 = Math.round((cx + body * 0.60f) * s);
            int y1 = Math.round((cy + body * 0.80f) * s);
            // The entity scale is kept at least 1 however small the body gets.
            int scaleN = Math.max(1, Math.round(body * s / 2.10f));
            InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, x0, y0, x1, y1, scaleN, 0.0625f,
                    view.mouseX() * s, view.mouseY() * s, minecraft.player);
        }

    }

    // ----- rings -----------------------------------------------------------------------------------------------

    /** Filled segments of an arc. */
    private void drawRings(GuiGraphicsExtractor graphics, Ui.View view, float dt, float open) {
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            for (int i = 0; i < panel.rings().size(); i++) {
                Panel.Ring ring = panel.rings().get(i);
                // A limit below 1 is treated as 1, which avoids a division by zero. For example,
                // value 30 and limit 120 fill 0.25 of the arc.
                int limit = Math.max(1, menu.value(ring.limit()));
                float full = Mth.clamp(menu.value(ring.value()) / (float) limit, 0f, 1f);
                // The ring eases toward its target by a fraction of dt × 6 per frame. At 50 ms
                // that is 30% of the gap, and it is capped at 60% by the dt limit. `shown` is
                // indexed like panel.rings() and was sized in the constructor.
                shown[i] = Mth.lerp(Math.min(1f, dt * 6f), shown[i], full);

                int rimHeld = ring.theme() == null ? theme() : ring.theme().color();
                int rimEmpty = ring.theme() == null ? dim() : ring.theme().dim();

                float cx = originX + ring.cx();
                float cy = originY + ring.cy();

                // The faint track, swept out as the console opens, so emptiness is a gap rather than an absence.
                float sweptTo = Mth.lerp(open, ring.from(), ring.to());
                int clear = Ui.mix(0xFF080B18, rimEmpty, 0.55f);
                brush.arc(cx, cy, ring.radius(), ring.from(), sweptTo, ring.thickness(), clear, clear);

                // The fill, scaled by the opening too.
                float sweep = open * shown[i];
                float paintedTo = Mth.lerp(sweep, ring.from(), ring.to());
                // The fill and its cap are skipped until at least 0.5% is shown, so an empty ring
                // has no stray cap.
                if (shown[i] > 0.005f) {
                    int centre = Ui.mix(rimHeld, rimEmpty, 0.35f);
                    // The fill is drawn 4 units thinner than its track so the track's edge shows
                    // around it.
                    brush.arc(cx, cy, ring.radius(), ring.from(), paintedTo, ring.thickness() - 4, centre, rimHeld);

                    // A bright cap at the end of the fill.
                    float held = paintedTo * Mth.DEG_TO_RAD;
                    brush.dab(cx + Mth.sin(held) * ring.radius(), cy - Mth.cos(held) * ring.radius(),
                            ring.thickness(), Ui.mix(rimHeld, 0xFFFFFFFF, 0.60f));
                }

                // Quarter ticks across the track.
                for (int t = 1; t < 4; t++) {
                    float theta = Mth.lerp(t / 4f, ring.from(), ring.to()) * Mth.DEG_TO_RAD;
                    float r0 = ring.radius() - ring.thickness() / 2f + 1.5f;
                    float r1 = ring.radius() + ring.thickness() / 2f - 1.5f;
                    brush.line(cx + Mth.sin(theta) * r0, cy - Mth.cos(theta) * r0,
                            cx + Mth.sin(theta) * r1, cy - Mth.cos(theta) * r1,
                            1.5f, Ui.alpha(0xFF080B18, 0.85f));
                }
            }
        }
    }

    // ----- conduits --------------------------------------------------------------------------------------------

    /** Conduits between spots. Lit only while the gate passes. */
    private void drawConduits(GuiGraphicsExtractor graphics, Ui.View view, long now, float open) {
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            for (Panel.Flow flow : panel.flows()) {
                // A conduit is lit whenever its gate value is above 0.
                boolean lit = menu.value(flow.gate()) > 0;
                int hot = flow.theme() == null ? theme() : flow.theme().color();
                int cold = flow.theme() == null ? dim() : flow.theme().dim();

                float ax = originX + flow.x0();
                float ay = originY + flow.y0();
                float bx = originX + flow.x1();
                float by = originY + flow.y1();

                brush.conduit(ax, ay, bx, by, 3, Ui.mix(0xFF080B18, lit ? hot : cold, lit ? 0.60f : 0.55f));
                if (lit) {
                    // The charge beads along it, three at a time.
                    for (int i = 0; i < 3; i++) {
                        // Three beads are spaced a third of the path apart, and each pass takes
                        // 1.5 s. t % 1 wraps them back to the start.
                        float t = (now % 1500) / 1500f + i / 3f;
                        float[] bead = ConsoleArt.along(ax, ay, bx, by, t % 1f);
                        brush.dab(bead[0], bead[1], 9, Ui.alpha(0xFFFFFFFF, 0.30f));
                        brush.dab(bead[0], bead[1], 5, Ui.mix(hot, 0xFFFFFFFF, 0.50f));
                    }
                }
            }
        }
    }

    // ----- sockets ---------------------------------------------------------------------------------------------

    private void drawSockets(GuiGraphicsExtractor graphics, Ui.View view, long now, float open) {
        for (Socket socket : sockets) {
            if (socket.tray()) {
                continue;
            }

            // Locked sockets are always drawn at full size. Active ones grow from 70% to 100% of
            // their radius as the console opens.
            float settled = socket.active() ? open : 1f;
            float radius = socket.radius() * (0.70f + 0.30f * settled);

            float shake = refusal.shake(socket.slot());
            if (shake != 0) {
                // The shake moves only the copy drawn here. The socket in the list, which hit
                // tests use, keeps its place.
                socket = new Socket(socket.slot(), socket.cx() + shake, socket.cy(), socket.radius(),
                        socket.item(), socket.look(), socket.active(), socket.tray());
            }

            // The refused slot's flash, fading out.
            float flash = refusal.flash(socket.slot());

            // A locked slot is glass with a slash, so it cannot be mistaken for a usable one.
            if (!socket.active()) {
                ConsoleArt.hexagon(graphics, socket.cx(), socket.cy(), radius, 0x50070A18);
                ConsoleArt.hexRim(graphics, socket.cx(), socket.cy(), radius, false, 0x60505A80);
                try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
                    brush.line(socket.cx() - radius * 0.35f, socket.cy() - radius * 0.35f,
                            socket.cx() + radius * 0.35f, socket.cy() + radius * 0.35f, 2f, 0x80505A80);
                    brush.line(socket.cx() + radius * 0.35f, socket.cy() - radius * 0.35f,
                            socket.cx() - radius * 0.35f, socket.cy() + radius * 0.35f, 2f, 0x80505A80);
                }

                if (flash > 0) {
                    ConsoleArt.hexRim(graphics, socket.cx(), socket.cy(),
                            radius + 2 + 12 * (1 - flash), true, Ui.alpha(ALERT, flash));
                }
                continue;
            }

            // The rim colour says what the slot is for.
            int rim = switch (socket.look()) {
                case PLAIN -> theme();
                case OUTPUT -> OUTPUT;
                case UPGRADE -> UPGRADE;
                // Module slots take the ROCKET theme's colour whatever the panel's theme is.
                case MODULE -> Panel.Theme.ROCKET.color();
                case CARGO -> CARGO;
            };

            // While something is held, tint a machine slot by whether it would take it. Outputs and modules are left
            // as they are.
            ItemStack held = menu.getCarried();
            // Tinting applies only to RuledSlot machine slots. Refused stacks blend the rim toward
            // the alert colour at 0.7 alpha, and accepted ones brighten it.
            if (!held.isEmpty() && socket.look() != Panel.Look.OUTPUT && socket.look() != Panel.Look.MODULE
                    && socket.slot() instanceof RuledSlot slot) {
                rim = slot.refusal(held) != null
                        ? Ui.alpha(Ui.mix(rim, ALERT, 0.7f), 0.7f)
                        : Ui.mix(rim, 0xFFFFFFFF, 0.45f);
            }

            ConsoleArt.hexagon(graphics, socket.cx(), socket.cy(), radius, Ui.alpha(0xFF070A18, 0.88f));
            ConsoleArt.hexRim(graphics, socket.cx(), socket.cy(), radius, false, rim);

            if (flash > 0) {
                ConsoleArt.hexRim(graphics, socket.cx(), socket.cy(),
                        radius + 2 + 12 * (1 - flash), true, Ui.alpha(ALERT, flash));
            }

            // Slots are compared rather than sockets, because the socket may have been replaced by
            // its shaken copy above.
            if (pointed != null && socket.slot() == pointed.slot()) {
                hover(graphics, socket);
            }

            if (socket.look() == Panel.Look.OUTPUT) {
                // Take only, and saying so in the shape: a chevron beside the slot.
                try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
                    float ox = socket.cx() + radius + 4;
                    brush.line(ox, socket.cy() - 6, ox + 6, socket.cy(), 2f, rim);
                    brush.line(ox + 6, socket.cy(), ox, socket.cy() + 6, 2f, rim);
                }
            }

            drawItem(graphics, socket, settled);
        }
    }

    /** The player's inventory tray: three rows of glass and the hotbar below. */
    private void drawTray(GuiGraphicsExtractor graphics, Ui.View view, float open) {
        // The tray runs from x 230 to 570. That covers the nine column centres, 256 to 544, with
        // 26 units to spare on each side.
        int x = originX + 256 - 26;
        int w = 8 * 36 + 52;

        // Three inventory rows, then the hotbar set apart below.
        ConsoleArt.glass(graphics, x, originY + 320 - 20, w, 34 * 2 + 40, dim());
        // The hotbar panel spans originY + 412 to 448, around its centre at 430.
        ConsoleArt.glass(graphics, x, originY + 430 - 18, w, 36, dim());

        // Hover marks, under the items.
        int selected = minecraft.player.getInventory().getSelectedSlot();
        for (Socket socket : sockets) {
            if (!socket.tray()) {
                continue;
            }
            boolean hotbar = socket.cy() > originY + 430 - 1
                    && menu.slots.indexOf(socket.slot()) - panel.spots().size() - 27 == selected;
            if (socket == pointed) {
                hover(graphics, socket);
            }
        }

        // The selected hotbar slot gets a dash under it — not a frame, which reads as "holds this".
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            for (Socket socket : sockets) {
                // This repeats the hotbar test above. Only hotbar sockets sit below originY + 429,
                // since the inventory rows end at cy = originY + 388.
                boolean hotbar = socket.tray() && socket.cy() > originY + 430 - 1
                        && menu.slots.indexOf(socket.slot()) - panel.spots().size() - 27 == selected;
                if (!hotbar) {
                    continue;
                }
                float r = socket.radius() - 1;
                brush.line(socket.cx() - r + 4, socket.cy() + r - 3, socket.cx() + r - 4, socket.cy() + r - 3,
                        2.5f, theme());
            }
        }

        for (Socket socket : sockets) {
            if (socket.tray()) {
                // Tray items are always drawn at full size, whatever the opening.
                drawItem(graphics, socket, 1f);
            }
        }
    }

    /** The hover mark: a fill, never a frame, so it cannot be mistaken for a slot's edge. */
    private void hover(GuiGraphicsExtractor graphics, Socket socket) {
        // The hover fill is one unit larger on each side than the item. A 22-unit item gives a
        // 24-unit square.
        int half = Math.round(socket.item() / 2f) + 1;
        graphics.fill(Math.round(socket.cx()) - half, Math.round(socket.cy()) - half,
                Math.round(socket.cx()) + half, Math.round(socket.cy()) + half, 0x80FFFFFF);
    }

    /** A socket's item, scaled with the opening. */
    private void drawItem(GuiGraphicsExtractor graphics, Socket socket, float open) {
        ItemStack stack = socket.slot().getItem();
        if (stack.isEmpty()) {
            return;
        }
        // The item grows from 70% to 100% of its size as the console opens.
        float size = socket.item() * (0.70f + 0.30f * open);
        graphics.pose().pushMatrix();
        graphics.pose().translate(socket.cx() - size / 2, socket.cy() - size / 2);
        // Items render at a base of 16, so they are scaled to the socket's item size.
        graphics.pose().scale(size / 16f, size / 16f);
        graphics.item(stack, 0, 0);
        graphics.itemDecorations(font, stack, 0, 0, null);
        graphics.pose().popMatrix();
    }

    // ----- notes -----------------------------------------------------------------------------------------------

    /** Notes whose condition holds. */
    private void drawNotes(GuiGraphicsExtractor graphics, float open) {
        Panel.Starved starved = panel.starved();
        // Starving means both the gate value and the working value read exactly 0.
        boolean starving = starved != null
                && menu.value(starved.gate()) == 0 && menu.value(starved.working()) == 0;

        // A panel's own alert in the starved row supersedes the common one.
        boolean own = false;
        if (starving) {
            for (Panel.Note note : panel.notes()) {
                if (note.style() == Panel.Style.ALERT && shown(note) && inRow(note, starved)) {
                    own = true;
                    break;
                }
            }
        }

        for (Panel.Note note : panel.notes()) {
            if (!shown(note)) {
                continue;
            }
            // Without a panel alert of its own in the starved row, every centred note in that row
            // and any own no_energy alert give way to the common line drawn below.
            if (starving && !own && (inRow(note, starved) || ownNoPower(note))) {
                continue;
            }

            Component text = text(note.label(), note.values());
            // Readouts are drawn at twice the text scale.
            int scale = note.style() == Panel.Style.READOUT ? 2 : 1;
            int x = originX + note.x() - (note.centered() ? Ui.width(text, scale) / 2 : 0);
            int colour = switch (note.style()) {
                case TEXT -> TEXT;
                case CAPTION -> DIM;
                case READOUT -> theme();
                case ALERT -> ALERT;
            };
            Ui.text(graphics, text, x, originY + note.y(), Ui.alpha(colour, open), scale);
        }

        if (starving && !own) {
            Component text = Component.translatable(Panel.common("no_power"));
            Ui.text(graphics, text, originX + starved.cx() - Ui.width(text, 1) / 2, originY + starved.y(),
                    Ui.alpha(ALERT, open), 1);
        }
    }

    private boolean shown(Panel.Note note) {
        // A gated note shows only when its gate value equals note.shown() exactly.
        return note.gate() == -1 || menu.value(note.gate()) == note.shown();
    }

    /** A panel's own no-energy alert. */
    private static boolean ownNoPower(Panel.Note note) {
        return note.style() == Panel.Style.ALERT && note.label().equals("no_energy");
    }

    /** Centred notes in the row the common no-power line takes. */
    private static boolean inRow(Panel.Note note, Panel.Starved starved) {
        // "In the row" means centred, within 10 units vertically and within 160 horizontally of
        // the starved line.
        return note.centered() && Math.abs(note.y() - starved.y()) < 10 && Math.abs(note.x() - starved.cx()) < 160;
    }

    // ----- buttons ---------------------------------------------------------------------------------------------

    private void drawButtons(GuiGraphicsExtractor graphics, Ui.View view) {
        for (Button button : buttons) {
            boolean held = button.active() && button.holds(view.mouseX(), view.mouseY());
            int fill = !button.active() ? 0xFF3A4266 : held ? Ui.mix(theme(), 0xFFFFFFFF, 0.5f) : theme();
            int x = Math.round(button.x());
            int y = Math.round(button.y());
            int w = Math.round(button.w());
            int h = Math.round(button.h());

            ConsoleArt.button(graphics, x, y, w, h, held ? Ui.mix(0xFF0A0D1C, fill, 0.30f) : 0xF00A0D1C, fill);

            Component label = Component.translatable(panel.key(button.press().label()));
            // This centres the label vertically in the button, (26 - 8) / 2 = 9 units down.
            Ui.textCentered(graphics, label, x + w / 2, y + (h - 8) / 2,
                    !button.active() ? 0xFF3A4266 : held ? 0xFFFFFFFF : TEXT, 1);
        }
    }

    private Component text(String label, int... values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values are indices into the menu's data. Each is replaced by its current number as a
            // translation argument.
            args[i] = menu.value(values[i]);
        }
        return Component.translatable(panel.key(label), args);
    }

    // ----- the reason a slot said no ---------------------------------------------------------------------------

    private void drawRefusal(GuiGraphicsExtractor graphics, float open) {
        // The refusal stays hidden while the cursor is over some other machine socket, or over its
        // own socket with a stack in hand. It shows elsewhere, over the tray, or over its socket
        // empty-handed.
        if (under != null && !under.tray() && (under.slot() != said || !menu.getCarried().isEmpty())) {
            return;
        }
        for (Socket socket : sockets) {
            if (socket.slot() == said) {
                refusal.draw(graphics, socket.cx(), socket.cy() - socket.radius(), socket.cy() + socket.radius(),
                        originX, originX + 800, originY, open);
                return;
            }
        }
    }

    private void refuse(Component text, Socket socket) {
        // The slot is kept so drawRefusal can place the message by that slot's socket.
        said = socket.slot();
        refusal.say(text, socket.slot());
    }

    /** The refusal currently on screen, if any. */
    public @Nullable Component refusalShown() {
        return refusal.current();
    }

    // ----- tooltips --------------------------------------------------------------------------------------------

    private void refusalHint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Slot slot, Component reason) {
        // The reason and the help are wrapped at 180 units wide.
        List<FormattedCharSequence> tip = new ArrayList<>(font.split(reason.copy().withColor(ALERT), 180));
        // The slot's help follows the reason.
        Component help = slot instanceof RuledSlot ruled ? ruled.help() : null;
        if (help != null) {
            tip.addAll(font.split(help.copy().withColor(DIM), 180));
        }
        graphics.setTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    private void tooltips(GuiGraphicsExtractor graphics, Ui.View view, int mouseX, int mouseY) {
        // What the hovered slot refuses of the held stack, before the vanilla tooltips.
        ItemStack held = menu.getCarried();
        if (!held.isEmpty() && under != null && !under.tray() && under.slot() instanceof RuledSlot slot) {
            Component reason = slot.refusal(held);
            if (reason != null) {
                refusalHint(graphics, mouseX, mouseY, under.slot(), reason);
                return;
            }
        }

        // And empty-handed, over a locked one, why it stays locked.
        if (held.isEmpty() && under != null && !under.active() && under.slot() instanceof RuledSlot slot) {
            Component reason = slot.refusal(ItemStack.EMPTY);
            if (reason != null) {
                refusalHint(graphics, mouseX, mouseY, under.slot(), reason);
                return;
            }
        }

        // Decoration tooltips, off the sockets.
        if (pointed == null && menu.getCarried().isEmpty() && decorTooltip(graphics, view)) {
            return;
        }

        // The hovered item's own tooltip, empty-handed only.
        if (pointed != null && pointed.slot().hasItem()) {
            // Over an item with a stack in hand, nothing is shown, and ring and help tooltips are
            // skipped as well.
            if (menu.getCarried().isEmpty()) {
                ItemStack stack = pointed.slot().getItem();
                graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(stack), stack.getTooltipImage(), mouseX, mouseY, stack.get(DataComponents.TOOLTIP_STYLE), true);
            }
            return;
        }

        // Nothing more while something is held.
        if (!menu.getCarried().isEmpty()) {
            return;
        }

        // A ring's band, with a few degrees of slack at its ends, shows its reading.
        for (Panel.Ring ring : panel.rings()) {
            float dx = view.mouseX() - (originX + ring.cx());
            float dy = view.mouseY() - (originY + ring.cy());
            float radius = Mth.sqrt(dx * dx + dy * dy);
            // Angles are in degrees, with 0 straight up and increasing clockwise, in the range
            // -180..180. This is the same convention the rings use when drawing with sin for x and
            // -cos for y.
            float theta = (float) Math.toDegrees(Math.atan2(dx, -dy));
            // The band is accepted up to a full thickness from the radius, with 4° of slack past
            // each end.
            if (Math.abs(radius - ring.radius()) <= ring.thickness()
                    && theta >= ring.from() - 4 && theta <= ring.to() + 4) {
                // With no limit, the idle line stands in for the reading where one exists.
                String idle = panel.key(ring.label() + ".idle");
                // An idle reading replaces the value only when the limit is 0 or less and a
                // translation for the idle key exists.
                if (menu.value(ring.limit()) <= 0 && Language.getInstance().has(idle)) {
                    graphics.setTooltipForNextFrame(font, Component.translatable(idle), mouseX, mouseY);
                    return;
                }
                graphics.setTooltipForNextFrame(font, text(ring.label(), ring.value(), ring.limit()), mouseX, mouseY);
                return;
            }
        }

        // Otherwise a machine slot's help.
        if (pointed != null && !pointed.tray() && pointed.slot() instanceof PanelMenu.PanelSlot panelSlot) {
            Component help = panelSlot.help();
            if (help != null) {
                graphics.setTooltipForNextFrame(font, font.split(help, 180), mouseX, mouseY);
            }
        }
    }

    /** Paint ornament that carries no slot of its own, over the conduits and projector. */
    protected void decorate(GuiGraphicsExtractor graphics, Ui.View view, long now, float open) {}

    /** Offer a tooltip for a decoration under the cursor. True only when one was set. */
    protected boolean decorTooltip(GuiGraphicsExtractor graphics, Ui.View view) {
        return false;
    }

    /** A decoration click. True consumes it. */
    protected boolean clickedDecor(float mouseX, float mouseY) {
        return false;
    }

    protected int left() {
        return originX;
    }

    protected int top() {
        return originY;
    }

    // ----- clicks ----------------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Ui.View view = Ui.view(event.x(), event.y());

        // Decoration, before anything touches the menu.
        if (menu.getCarried().isEmpty() && clickedDecor(view.mouseX(), view.mouseY())) {
            return true;
        }

        // Buttons claim the click before it reaches the menu.
        for (Button button : buttons) {
            if (button.active() && button.holds(view.mouseX(), view.mouseY())) {
                pressed = button;
                Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.6f);
                // The press id goes to the server as a container button click. Nothing changes on
                // the client here.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button.press().id());
                return true;
            }
        }

        for (Socket socket : sockets) {
            if (!socket.active() || !socket.holds(view.mouseX(), view.mouseY())) {
                continue;
            }
            // Shift, from the event or the keyboard.
            boolean swing = event.hasShiftDown() || minecraft.hasShiftDown();

            // Snapshot what is in play, because the menu does not answer in words.
            ItemStack carried = menu.getCarried().copy();
            ItemStack before = socket.slot().getItem().copy();

            slotClicked(socket.slot(), socket.slot().index, Ui.slotButton(event),
                    swing ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);

            boolean unchanged = ItemStack.matches(carried, menu.getCarried())
                    && ItemStack.matches(before, socket.slot().getItem());

            // Something moved, so the last answer is no longer about anything.
            if (!unchanged) {
                refusal.clear();
            }

            // A refusal is shown only for a plain click with a stack in hand that moved nothing.
            // Shift-clicks from the tray go through quickRefusal instead.
            if (unchanged && !carried.isEmpty() && !swing && socket.slot() instanceof RuledSlot ruled) {
                Component reason = ruled.refusal(carried);
                if (reason != null) {
                    refuse(reason, socket);
                }
            } else if (unchanged && swing && socket.tray() && !before.isEmpty()) {
                // A shift-click from the tray that moved nothing: say why.
                Component reason = quickRefusal(before);
                if (reason != null) {
                    refuse(reason, socket);
                }
            }
            return true;
        }

        // Held, over a locked socket: say why it refuses.
        if (!menu.getCarried().isEmpty() && under != null && under.holds(view.mouseX(), view.mouseY())
                && under.slot() instanceof RuledSlot ruled) {
            Component reason = ruled.refusal(menu.getCarried());
            if (reason != null) {
                refuse(reason, under);
            }
            return true;
        }

        // Held and off the tray: drop it.
        if (!menu.getCarried().isEmpty() && !onTray(view.mouseX(), view.mouseY())) {
            // Slot index -999 with PICKUP is the container's click outside any slot. It drops the
            // carried stack. The gap between the two tray panels, originY + 408 to 412, counts as
            // off the tray.
            slotClicked(null, -999, Ui.slotButton(event), ContainerInput.PICKUP);
        }

        // Every click is consumed here and super.mouseClicked is never reached. The vanilla slot
        // handling only runs through the slotClicked calls above.
        return true;
    }

    /**
     * Why a shift-click from the tray moved nothing: "full" when some machine slot would take the stack, the shared
     * reason when every non-upgrade slot refused for the same one, otherwise "nowhere".
     */
    private @Nullable Component quickRefusal(ItemStack stack) {
        String seen = null;
        Component first = null;
        boolean mixed = false;
        for (Socket socket : sockets) {
            if (socket.tray() || !socket.active() || socket.look() == Panel.Look.OUTPUT
                    || !(socket.slot() instanceof RuledSlot ruled)) {
                continue;
            }
            Component reason = ruled.refusal(stack);
            if (reason == null) {
                // The first machine slot that would accept the stack decides "full". The
                // shift-click moved nothing even though a slot would take this stack.
                return Component.translatable("gui.unbound.slot.full", stack.getHoverName());
            }
            if (socket.look() == Panel.Look.UPGRADE) {
                // Upgrade slots take part in the "full" check only.
                continue;
            }
            String text = reason.getString();
            // Reasons are compared by their rendered text. Any two that differ mark the result as
            // mixed, and mixed reasons fall back to "nowhere".
            mixed |= seen != null && !seen.equals(text);
            seen = text;
            first = reason;
        }
        // "nowhere" is also returned when no eligible non-upgrade slot exists at all, because then
        // first stays null.
        return first != null && !mixed ? first : Component.translatable("gui.unbound.slot.nowhere", stack.getHoverName());
    }

    /** Swap and hotbar keys over a machine slot get the same refusal a drop would. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (menu.getCarried().isEmpty() && under != null && !under.tray()
                && under.slot() instanceof RuledSlot slot) {
            // The stack the key would bring, sampled before `super` moves it.
            ItemStack stack = ItemStack.EMPTY;
            if (minecraft.options.keySwapOffhand.matches(event)) {
                stack = minecraft.player.getOffhandItem();
            }
            // If several keys match, the later assignment wins, so a hotbar key overrides the
            // offhand swap key.
            for (int hotbar = 0; hotbar < 9; hotbar++) {
                if (minecraft.options.keyHotbarSlots[hotbar].matches(event)) {
                    stack = minecraft.player.getInventory().getItem(hotbar);
                }
            }
            Component reason = stack.isEmpty() ? null : slot.refusal(stack);
            if (reason != null) {
                refuse(reason, under);
                // A locked slot consumes the key.
                if (!under.active()) {
                    return true;
                }
            }
        }
        return super.keyPressed(event);
    }

    /** Whether a point lies on the tray's glass. */
    private boolean onTray(double mouseX, double mouseY) {
        float x = originX + 256 - 26;
        float w = 8 * 36 + 52;
        // These bounds must match the glass drawn in drawTray, or clicks on the glass would drop
        // the carried stack.
        return mouseX >= x && mouseX < x + w
                && ((mouseY >= originY + 320 - 20 && mouseY < originY + 320 + 34 * 2 + 20)
                || (mouseY >= originY + 430 - 18 && mouseY < originY + 430 + 18));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases are always consumed and never passed to super.
        pressed = null;
        return true;
    }

    /** Drags are swallowed. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double ox, double oy) {
        // Drags are not passed to super, so the container's drag handling never runs on this
        // screen.
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** A socket's item area, in real pixels. */
    private static Windows.Box box(Socket socket) {
        float scale = Ui.scale();
        float half = socket.item() / 2f;
        // Console units are multiplied by the scale to give real pixels.
        return new Windows.Box(Math.round((socket.cx() - half) * scale), Math.round((socket.cy() - half) * scale),
                Math.round(socket.item() * scale), Math.round(socket.item() * scale));
    }

    /** The item under a point in real pixels, if the socket there holds one. */
    public Windows.@Nullable Spot spotAt(double mouseX, double mouseY) {
        Ui.View view = Ui.view(mouseX, mouseY);
        for (Socket socket : sockets) {
            if (socket.holds(view.mouseX(), view.mouseY())) {
                // The first socket under the point decides. It returns null when that socket is
                // empty, even if another overlaps.
                return socket.slot().hasItem() ? new Windows.Spot(socket.slot().getItem(), box(socket)) : null;
            }
        }
        return null;
    }

    /** Where an active machine slot sits on screen, by menu index. */
    public Windows.@Nullable Box spotBox(int index) {
        for (Socket socket : sockets) {
            // Only active machine slots are reported, and tray slots are never reported.
            if (!socket.tray() && socket.active() && socket.slot().index == index) {
                return box(socket);
            }
        }
        return null;
    }

}
