package me.welbevik.unbound.client.space;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.SlotRefusal;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.rescue.HoldCargo;
import me.welbevik.unbound.menu.RuledSlot;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.ship.ShipMenu;
import me.welbevik.unbound.space.ship.ShipStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.anti_ad.mc.ipn.api.IPNIgnore;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

import yalter.mousetweaks.api.MouseTweaksIgnore;

/**
 * The ship hangar console, which does not pause the game. The ship turns in
 * the projector, the modules and weapons sit in sockets beside it, the fuel
 * and hull run in rings round it, and the hold and the player's inventory
 * fill the rest of the panel.
 */
@MouseTweaksIgnore
@IPNIgnore
public class ShipScreen extends AbstractContainerScreen<ShipMenu> {
    /** Prefix of the screen's translation keys. */
    private static final String KEY = "gui.unbound.ship.";

    /** Size of the panel, and how long it takes to open. */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 450;
    private static final float OPEN_SECONDS = 0.45f;

    /** The seven module sockets. */
    private static final int[][] MODULE_SPOTS = {
        {64, 98}, {112, 122}, {64, 146}, {112, 170}, {64, 194}, {112, 218}, {64, 242}
    };

    /** The two weapon sockets. */
    private static final int[][] WEAPON_SPOTS = {
        {168, 98}, {168, 146}
    };

    /** Socket size, projector centre and radius, and the radius of the gauge rings. */
    private static final int MODULE_RADIUS = 22;
    private static final int CX = 330;
    private static final int CY = 140;
    private static final int PROJECTOR = 70;
    private static final int RING = 94;

    /** The fuel and repair service sockets. */
    private static final int[] FUEL_SPOT = {222, 238};
    private static final int[] REPAIR_SPOT = {438, 238};
    private static final int SERVICE_RADIUS = 17;

    /** Width hints are wrapped to. */
    private static final int HINT_WIDTH = 180;

    /** The hold shelf along the right wall, and the grid of cells inside it. */
    private static final int HOLD_LEFT = 470;
    private static final int HOLD_TOP = 58;
    private static final int HOLD_RIGHT = 786;
    private static final int HOLD_BOTTOM = 292;
    private static final int HOLD_COLUMNS = 8;
    private static final int HOLD_ROWS = 6;
    private static final int HOLD_X = 492;
    private static final int HOLD_Y = 98;
    private static final int HOLD_STEP_X = 34;
    private static final int HOLD_STEP_Y = 32;

    /** The player's three inventory rows, and the hotbar below them. */
    private static final int TRAY_X = 256;
    private static final int TRAY_Y = 320;
    private static final int TRAY_STEP = 36;
    private static final int TRAY_ROW = 34;
    private static final int HOTBAR_Y = 430;

    /**
     * A place on the console that shows a slot: where it is drawn, how large
     * it and its item are, what kind it is and whether it takes items.
     */
    private record Socket(
        Slot slot, float cx, float cy, float radius, float item, Kind kind, boolean active
    ) {

        boolean holds(float mouseX, float mouseY) {
            // The hit box is a square, slightly flattened vertically to suit the hexagon. At
            // radius 22 it spans ±22 horizontally and ±20.24 vertically.
            return Math.abs(mouseX - this.cx) <= this.radius
                && Math.abs(mouseY - this.cy) <= this.radius * 0.92f;
        }
    }

    private enum Kind { MODULE, WEAPON, HOLD, FUEL, REPAIR, TRAY }

    /**
     * The opening animation is timed from when the screen object is created.
     */
    private final long openedAt = Util.getMillis();
    private final List<Socket> sockets = new ArrayList<>();
    private @Nullable Socket pointed;

    /**
     * Both readouts start at zero, so the rings fill up from empty when the screen opens.
     */
    private float shownFuel;
    private float shownHull;
    /**
     * Zero means no frame has been drawn yet; the first frame then uses a dt of 0.
     */
    private long lastFrame;
    private int originX;
    private int originY;

    /** How far down the hold the shelf is scrolled, in rows. */
    private int scroll;

    /** The last refusal, and when it was given. */
    private @Nullable Component refused;
    private long refusedAt;

    /**
     * Where the {@code index}-th matching socket or cargo cell sits on screen,
     * or {@code null} when there is none shown.
     */
    public float @Nullable [] socketPoint(String asked, int index, @Nullable Item item) {
        if (asked.equals("cargo")) {
            return HoldCargo.point(this, this.menu, index);
        }

        if (asked.equals("friend")) {
            return HoldCargo.friendPoint(this, this.menu, index);
        }

        // With an item: a socket holding it. Without: an empty active socket
        // of the asked kind.
        for (Socket socket : this.sockets) {
            // With an item, any socket holding it matches, whatever its kind or state. Without
            // one, only empty active sockets match, and every asked value other than "weapon"
            // means module sockets.
            boolean match = item != null
                ? socket.slot().getItem().is(item)
                : (socket.active()
                    && socket.kind() == (asked.equals("weapon") ? Kind.WEAPON : Kind.MODULE)
                    && !socket.slot().hasItem());

            if (match) {
                // The index counts down through the matches, so 0 returns the first match and 1
                // returns the second.
                if (index-- <= 0) {
                    return new float[] { socket.cx(), socket.cy() };
                }
            }
        }

        return null;
    }
    /** Shakes a socket that refused an item and shows the reason beside it. */
    private final SlotRefusal plate = new SlotRefusal();
    private @Nullable Slot refusedSlot;

    /**
     * Both arrays have one entry per container slot 0 to 8: the seven modules, then the two
     * weapons.
     */
    private final long[] flashed = new long[9];
    private final String[] lastModules = new String[9];
    private static final int CELL = 0xFF26304E;

    public ShipScreen(ShipMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    /** The ship's accent colour, or a default without a base form. */
    private int accent() {
        ShipForm form = this.menu.base();
        return form == null ? Ui.GOLD : form.extras().accent();
    }

    // The hold-only view gets a larger grid on a wider shelf.
    private int holdColumns() {
        return this.menu.holdOnly() ? 9 : HOLD_COLUMNS;
    }

    private int holdRows() {
        return this.menu.holdOnly() ? 7 : HOLD_ROWS;
    }

    private int holdX() {
        return this.menu.holdOnly() ? 256 : HOLD_X;
    }

    private int holdY() {
        return this.menu.holdOnly() ? 76 : HOLD_Y;
    }

    private int holdStepX() {
        return this.menu.holdOnly() ? 36 : HOLD_STEP_X;
    }

    /** The shelf box, in panel coordinates. */
    private int[] holdShelf() {
        return this.menu.holdOnly()
            ? new int[] { 230, 40, 570, 290 }
            : new int[] { HOLD_LEFT, HOLD_TOP, HOLD_RIGHT, HOLD_BOTTOM };
    }

    private void layout(Ui.View view) {
        this.originX = (view.width() - WIDTH) / 2;
        this.originY = (view.height() - HEIGHT) / 2;
        this.sockets.clear();

        // The shelf scrolls over the open hold cells and the cargo cells.
        int open = this.menu.openHold();
        int columns = this.holdColumns();
        // Rows are the ceiling of open hold cells plus cargo cells over the column count, and
        // never fewer than one. For example, 20 open and 5 cargo in 8 columns gives (25 + 7) / 8 =
        // 4 rows.
        int rows = Math.max(1, (open + HoldCargo.cells(this.menu) + columns - 1) / columns);
        // The scroll is re-clamped on every layout so that a shrinking hold cannot leave the shelf
        // scrolled past its last row. With 4 rows and 6 shown, the upper bound is max(0, -2) = 0.
        this.scroll = Mth.clamp(this.scroll, 0, Math.max(0, rows - this.holdRows()));

        for (int slotIndex = 0; slotIndex < this.menu.slots.size(); slotIndex++) {
            Slot slot = this.menu.slots.get(slotIndex);

            if (slot instanceof ShipMenu.ModuleSlot module) {
                // The hold-only view shows no module sockets.
                if (this.menu.holdOnly()) {
                    continue;
                }

                // Container slots 0 to 6 are modules and 7 to 8 are weapons, so index - 7 picks
                // the weapon spot.
                int index = slot.getContainerSlot();
                boolean weapon = module.weapon();

                // Only as many weapon sockets as the ship has.
                if (weapon && index - 7 >= this.menu.value(8)) {
                    continue;
                }

                int[] spot = weapon ? WEAPON_SPOTS[index - 7] : MODULE_SPOTS[index];

                this.sockets.add(new Socket(
                    slot, this.originX + spot[0], this.originY + spot[1],
                    MODULE_RADIUS, 24, weapon ? Kind.WEAPON : Kind.MODULE, module.isActive()
                ));
            } else if (slot instanceof ShipMenu.HoldSlot hold) {
                // A hold index becomes a visible cell by skipping the scrolled rows. With a scroll
                // of 1 in 8 columns, index 10 becomes cell 2, which is column 2 of the top row.
                int cell = hold.index() - this.scroll * columns;

                // Hold slots past the open count are not shown, and neither are cells scrolled
                // above or below the shelf.
                if (hold.index() >= open || cell < 0 || cell >= columns * this.holdRows()) {
                    continue;
                }

                this.sockets.add(new Socket(
                    slot,
                    this.originX + this.holdX() + cell % columns * this.holdStepX(),
                    this.originY + this.holdY() + cell / columns * HOLD_STEP_Y,
                    15, 20, Kind.HOLD, true
                ));
            } else if (slot instanceof ShipMenu.ServiceSlot service) {
                // The hold-only view shows no service sockets.
                if (this.menu.holdOnly()) {
                    continue;
                }

                int[] spot = service.fuel() ? FUEL_SPOT : REPAIR_SPOT;

                this.sockets.add(new Socket(
                    slot, this.originX + spot[0], this.originY + spot[1],
                    SERVICE_RADIUS, 20, service.fuel() ? Kind.FUEL : Kind.REPAIR, true
                ));
            } else {
                // Every other slot is placed as a player slot, counted from menu index 110 and
                // nine to a row.
                int tray = slotIndex - 110;
                int column = tray % 9;
                int row = tray / 9;

                // The fourth row is the hotbar, set apart below the others.
                boolean flat = row >= 3;

                this.sockets.add(new Socket(
                    slot,
                    this.originX + TRAY_X + column * TRAY_STEP,
                    this.originY + (flat ? HOTBAR_Y : TRAY_Y + row * TRAY_ROW),
                    flat ? 17 : 16, 22, Kind.TRAY, true
                ));
            }
        }
    }

    /** Centre of a hold cell on screen, or {@code null} when it is scrolled out of view. */
    public float @Nullable [] holdCell(int index) {
        int columns = this.holdColumns();
        int cell = index - this.scroll * columns;
        return cell < 0 || cell >= columns * this.holdRows() ? null : new float[] {
            this.originX + this.holdX() + cell % columns * this.holdStepX(),
            this.originY + this.holdY() + cell / columns * HOLD_STEP_Y
        };
    }

    public int originX() {
        return this.originX;
    }

    public int originY() {
        return this.originY;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int sx, int sy, float a) {
        // The console draws its own background in extractRenderState.
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        // Flash and sound a module or weapon socket whose item changed to a new one.
        for (int index = 0; index < 9; index++) {
            // Only menu slots 0 to 8, the module and weapon sockets, are watched.
            ItemStack stack = this.menu.slots.get(0 + index).getItem();
            String tag = stack.isEmpty() ? "" : stack.getItem().toString();

            // On the first tick lastModules is still null, so opening the screen only records the
            // current items. Emptying a socket does not flash either.
            if (this.lastModules[index] != null && !this.lastModules[index].equals(tag)
                && !tag.isEmpty()) {
                this.flashed[index] = Util.getMillis();
                Ui.play(ModSounds.of("act.ship.module"), 1.6f, 0.35f);
            }

            this.lastModules[index] = tag;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float a) {
        long now = Util.getMillis();
        // dt is capped at a tenth of a second, so a stalled frame cannot make the gauges jump.
        float dt = this.lastFrame == 0 ? 0 : Math.min(0.1f, (now - this.lastFrame) / 1000f);
        this.lastFrame = now;

        // t runs the opening animation over OPEN_SECONDS. Most pieces scale or fade with it.
        float t = Ui.easeOut((now - this.openedAt) / 1000f / OPEN_SECONDS);

        this.extractBlurredBackground(gui);
        gui.fill(0, 0, this.width, this.height, Ui.alpha(0xFF02030A, 0.80f * t));

        Ui.View view = Ui.begin(gui, mx, my);
        // Layout runs every frame, so the origin, scroll and sockets follow window resizes and
        // changes to the hold. Click handling uses the sockets from the last frame.
        this.layout(view);
        this.pointed = null;

        for (Socket socket : this.sockets) {
            // Inactive module and weapon sockets can still be pointed at, for their hints.
            boolean act = socket.active() || socket.kind() == Kind.WEAPON || socket.kind() == Kind.MODULE;

            if (act && socket.holds(view.mouseX(), view.mouseY())) {
                this.pointed = socket;
            }
        }

        // The base screen only sees active slots as hovered, so inactive sockets can show hints
        // without taking part in vanilla slot handling.
        this.hoveredSlot = this.pointed != null && this.pointed.active() ? this.pointed.slot() : null;

        // The tray and header are drawn first, and Ui.layer separates each later group so it draws
        // above the ones before it.
        this.drawTray(gui, t);
        this.drawHeader(gui, view, t, now);

        Ui.layer(gui);
        this.drawHoldShelf(gui, view, t);

        // The hold-only view has no projector and no gauges.
        if (!this.menu.holdOnly()) {
            this.drawProjector(gui, view, now, t, a);

            Ui.layer(gui);
            this.drawRings(gui, view, dt, t);
        }

        this.drawSockets(gui, view, now, t);

        Ui.layer(gui);

        if (!this.menu.holdOnly()) {
            this.drawNotes(gui, t, now);
        }

        this.drawRefusal(gui, t);

        Ui.end(gui);
        this.extractCarriedItem(gui, mx, my);
        this.tooltips(gui, view, mx, my);
    }

    private void drawHeader(GuiGraphicsExtractor gui, Ui.View view, float t, long now) {
        ShipForm form = this.menu.form();

        int left = this.originX + 28;
        int top = this.originY + 14;

        Ui.text(gui, this.title, left, top, Ui.alpha(this.accent(), t), 2);
        int width = Ui.width(this.title, 2);

        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(gui, view)) {
            brush.line(left, top + 22, left + (width + 40) * t, top + 22, 2f, this.accent());
        }

        // The hold-only view shows just the title.
        if (this.menu.holdOnly()) {
            return;
        }

        // The second line: role, fuel and abilities of the ship.
        if (form != null) {
            Component role = Component.translatable("ship.unbound.role." + form.role());
            Component fuel = Component.translatable("ship.unbound.fuel." + form.extras().fuel());
            Component tags = role.copy().append("  ·  ").append(fuel);

            // Narrowest first, ties by text, so the order is always the same.
            List<Component> abilities = new ArrayList<>();

            for (String name : form.extras().abilities()) {
                abilities.add(Component.translatable("ship.unbound.ability." + name));
            }

            Comparator<Component> byWidth =
                Comparator.<Component>comparingInt(c -> Ui.width(c, 1))
                    .thenComparing(Component::getString);
            abilities.sort(byWidth);

            for (Component ability : abilities) {
                tags = tags.copy().append("  ·  ").append(ability);
            }

            // A tag line up to 248 wide fits on one line; anything wider goes to Ui.dotted with a
            // 236 margin.
            int widest = 248;
            int margin = 236;

            if (Ui.width(tags, 1) <= widest) {
                Ui.text(gui, tags, left, top + 30, Ui.alpha(Ui.TEXT_DIM, t), 1);
            } else {
                Ui.dotted(gui, tags, left, top + 27, margin, Ui.alpha(Ui.TEXT_DIM, t), -1, 11);
            }
        }

        // The class gauge: the current class letter in a pulsing hexagon.
        ShipCatalog.ShipClass shipClass = ShipCatalog.shipClass(this.menu.value(1));
        // The class badge sits at the top right of the panel, 762 across and 30 down.
        float disc = this.originX + 762, stampY = this.originY + 30;
        float stampPulse = 0.75f + 0.25f * Mth.sin(now / 420f);
        ConsoleArt.hexagon(gui, disc, stampY, 21, Ui.alpha(0xFF070A18, 0.92f * t));
        ConsoleArt.hexRim(gui, disc, stampY, 21, true, Ui.alpha(shipClass.colour(), t * stampPulse));
        Ui.textCentered(gui, Component.literal(shipClass.letter()), Math.round(disc),
            Math.round(stampY - 4 * 2), Ui.alpha(shipClass.colour(), t), 2);

        // One small hexagon per class, lit up to the current one.
        for (int i = 0; i < ShipCatalog.CLASSES.size(); i++) {
            ShipCatalog.ShipClass def = ShipCatalog.CLASSES.get(i);
            // The small hexagons start 96 left of the badge and are spaced 15 apart.
            float mx = disc - 6 * 16 + i * 15.0f, my = stampY;
            // Every class up to and including the current one is lit.
            boolean lit = i <= this.menu.value(1);
            ConsoleArt.hexagon(gui, mx, my, 5.5f, lit ? Ui.alpha(def.colour(), t) : Ui.alpha(0xFF151A30, t));
            ConsoleArt.hexRim(gui, mx, my, 5.5f, false, Ui.alpha(lit ? def.colour() : Ui.SLATE, 0.9f * t));
        }

        Ui.textRight(gui, Component.translatable(KEY + "class", shipClass.letter()),
            Math.round(disc - 6 * 16 - 10), Math.round(stampY - 4), Ui.alpha(Ui.TEXT_DIM, t), 1);
    }

    private void drawProjector(
        GuiGraphicsExtractor gui, Ui.View view, long now, float t, float partialTick
    ) {
        float cx = this.originX + CX, cy = this.originY + CY;
        // A positive value(6) marks the ship as wrecked, and this also turns the repair hint into
        // the wreck hint.
        int active = this.menu.value(6) > 0 ? 1 : 0;
        float grow = PROJECTOR * (0.6f + 0.4f * t);

        // The projector glows red while the ship is wrecked, else in the accent colour.
        int glow = active != 0 ? Ui.RED : this.accent();

        float pulse = 0.45f + 0.15f * Mth.sin(now / 380f);
        // The glow sprite is three times the projector radius and centred on the disc.
        int plumeSize = Math.round(grow * 3);
        Ui.sprite(gui, "console/glow", Math.round(cx - plumeSize / 2f),
            Math.round(cy - plumeSize / 2f), plumeSize, plumeSize, Ui.alpha(glow, pulse * t));
        ConsoleArt.disc(gui, cx, cy, grow, Ui.alpha(0xFF05070F, 0.92f * t));
        ConsoleArt.ring(gui, cx, cy, grow, Ui.alpha(glow, 0.95f * t));

        // Dashes turning round the disc; the inner ones turn the other way.
        float spin = (now % 60_000) / 60_000f * 360;
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(gui, view)) {
            for (int i = 0; i < 12; i++) {
                float start = i * 30 + spin;
                brush.arc(cx, cy, grow + 9, start, start + 18, 1.6f,
                    Ui.alpha(Ui.SLATE, 0.9f * t), Ui.alpha(Ui.SLATE, 0.9f * t));
            }

            for (int i = 0; i < 8; i++) {
                float start = i * 45 - spin * 1.5f;
                brush.arc(cx, cy, grow - 9, start, start + 30, 1.2f,
                    Ui.alpha(glow, 0.35f * t), Ui.alpha(glow, 0.35f * t));
            }

            // A sweeping scan line.
            float sweep = (now % 3000) / 3000f * 360 * Mth.DEG_TO_RAD;
            brush.line(cx, cy, cx + Mth.sin(sweep) * (grow - 4), cy - Mth.cos(sweep) * (grow - 4),
                2f, Ui.alpha(glow, 0.25f));
        }

        Ui.layer(gui);

        // The ship's own model, turning in the projector.
        ShipForm form = this.menu.base();

        // The model only appears once the opening animation has passed 0.3.
        if (form != null && t > 0.3f) {
            this.drawShip(gui, view, form, cx, cy, grow * 1.25f, now);
        }

        if (active != 0) {
            boolean sparkle = (now / 450) % 2 == 0;
            Ui.textCentered(gui, Component.translatable(KEY + "wrecked"),
                Math.round(cx), Math.round(cy + grow * 0.55f), Ui.alpha(Ui.RED, sparkle ? 1 : 0.6f), 1);
        }
    }

    /**
     * The ship's item model as an item display, slowly turning and bobbing
     * inside the projector disc. Nothing is drawn when the ship has no item.
     */
    private void drawShip(
        GuiGraphicsExtractor gui, Ui.View view, ShipForm form,
        float cx, float cy, float radius, long now
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack stack;

        try {
            stack = new ItemStack(ModShips.item(form.id()));
        } catch (IllegalArgumentException e) {
            return;
        }

        // A fresh item display state is built every frame, with an identity transform and a fixed
        // billboard, so only the pose below turns the model.
        ItemDisplayEntityRenderState state = new ItemDisplayEntityRenderState();
        state.entityType = EntityTypes.ITEM_DISPLAY;
        minecraft.getItemModelResolver()
            .updateForTopItem(state.item, stack, ItemDisplayContext.NONE, minecraft.level, minecraft.player, 0);
        state.renderState = new Display.RenderState(
            Display.GenericInterpolator.constant(new Transformation(new Matrix4f())),
            Display.BillboardConstraints.FIXED, -1, Display.FloatInterpolator.constant(0f),
            Display.FloatInterpolator.constant(0f), -1);

        float view3D = view.scale();

        // Slow spin and bob, on the wall clock.
        float floatY = Mth.sin(now / 900f) * 2.5f;
        float spin = (now % 24_000) / 24_000f * 360;

        // The model is flipped half a turn about Z, tilted back 0.4189 rad (24°), then spun about
        // Y.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).rotateX(-0.41887903f)
            .rotateY(spin * Mth.DEG_TO_RAD);
        // The scale fits the model's width into 62% of the disc, with the width treated as at
        // least 2. For example, radius 87.5, view scale 1 and width 4 give 175 × 0.62 / 6 ≈ 18.1.
        float scale = radius * 2 * view3D * 0.62f / Math.max(form.width() * 1.5f, 3.0f);

        // Turn about the middle of the model.
        Vector3f origin = pose.transform(new Vector3f(0, form.height() * 0.5f, 0)).negate();

        // The entity box is given in unscaled screen pixels, so panel coordinates are multiplied
        // by the view scale.
        gui.entity(state,
            scale, origin, pose, null,
            Math.round((cx - radius) * view3D), Math.round((cy - radius + floatY) * view3D),
            Math.round((cx + radius) * view3D), Math.round((cy + radius + floatY) * view3D));
    }

    private void drawRings(
        GuiGraphicsExtractor gui, Ui.View view, float dt, float t
    ) {
        ShipForm form = this.menu.form();
        // A floor of 1 keeps a zero capacity from dividing by zero.
        int tank = Math.max(1, this.menu.value(3));
        int hull = Math.max(1, this.menu.value(5));

        float fuel = Mth.clamp(this.menu.value(2) / (float) tank, 0, 1);
        float health = Mth.clamp(this.menu.value(4) / (float) hull, 0, 1);

        // The shown values ease toward the real ones. At 60 frames a second, dt × 6 ≈ 0.1 closes a
        // tenth of the gap each frame.
        this.shownFuel = Mth.lerp(Math.min(1, dt * 6), this.shownFuel, fuel);
        this.shownHull = Mth.lerp(Math.min(1, dt * 6), this.shownHull, health);

        int fuelColour = form == null ? Ui.CYAN : ShipStatusHud.fuelColour(form);
        // The hull turns red below a quarter, based on the actual health rather than the eased
        // value.
        int hullColour = health < 0.25f ? Ui.RED : Ui.mix(Ui.CYAN, Ui.TEXT, 0.4f);

        float cx = this.originX + CX, cy = this.originY + CY;

        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(gui, view)) {
            // Fuel on the left arc, hull on the right.
            this.ring(brush, cx, cy, -160, -20, this.shownFuel, fuelColour, t, true);
            this.ring(brush, cx, cy, 20, 160, this.shownHull, hullColour, t, false);
        }
    }

    private void ring(
        ConsoleArt.Brush brush, float cx, float cy, float l, float r, float shown,
        int colour, float t, boolean left
    ) {
        int track = Ui.mix(0xFF080B18, colour, 0.30f);
        // Angles are in degrees clockwise from straight up. The track opens from l toward r as the
        // screen opens.
        float target = Mth.lerp(t, l, r);

        brush.arc(cx, cy, RING, l, target, 12, track, track);

        // Nearly empty gauges draw no fill and no end dot.
        if (shown > 0.005f) {
            // The left arc fills from its far end, the right one from its near end.
            float tip, edge;

            if (left) {
                tip = r;
                // On the fuel arc from -160 to -20, half a tank puts the edge at -90, straight to
                // the left.
                edge = Mth.lerp(shown * t, r, l);
            } else {
                tip = l;
                edge = Mth.lerp(shown * t, l, r);
            }

            brush.arc(cx, cy, RING, Math.min(tip, edge), Math.max(tip, edge), 8,
                Ui.mix(colour, track, 0.35f), colour);

            // A dot at the end of the filled part.
            float needle = edge * Mth.DEG_TO_RAD;
            brush.dab(cx + Mth.sin(needle) * RING, cy - Mth.cos(needle) * RING, 12,
                Ui.mix(colour, 0xFFFFFFFF, 0.6f));
        }

        // Tick marks so the ring reads as a gauge.
        for (int i = 1; i < 4; i++) {
            // Three ticks split the arc into quarters; for the fuel ring they fall at -125, -90
            // and -55.
            float angle = Mth.lerp(i / 4f, l, r) * Mth.DEG_TO_RAD;
            float inner = RING - 4.5f, outer = RING + 4.5f;
            brush.line(cx + Mth.sin(angle) * inner, cy - Mth.cos(angle) * inner,
                cx + Mth.sin(angle) * outer, cy - Mth.cos(angle) * outer, 1.5f, Ui.alpha(0xFF080B18, 0.85f));
        }
    }

    /** The hold shelf: its box, fill count, scroll rail, empty cells and cargo. */
    private void drawHoldShelf(GuiGraphicsExtractor gui, Ui.View view, float t) {
        int open = this.menu.openHold();
        int[] shelf = this.holdShelf();

        ConsoleArt.glass(
            gui, this.originX + shelf[0], this.originY + shelf[1],
            shelf[2] - shelf[0], shelf[3] - shelf[1], Ui.SLATE
        );

        // How many of the open hold slots are filled.
        int loaded = 0;

        // Hold slots start at menu index 9, right after the nine module and weapon slots.
        for (int index = 0; index < open; index++) {
            if (this.menu.slots.get(9 + index).hasItem()) {
                loaded++;
            }
        }

        Ui.text(gui, Component.translatable(KEY + "hold", loaded, open),
            this.originX + shelf[0] + 14, this.originY + shelf[1] + 10, Ui.alpha(Ui.TEXT_DIM, t), 1);

        // A scroll rail while the hold has more rows than the shelf shows.
        int rows = this.menu.openHold() + HoldCargo.cells(this.menu);
        // Despite the names, rows counts cells and pages counts rows.
        int pages = Math.max(1, (rows + this.holdColumns() - 1) / this.holdColumns());

        if (pages > this.holdRows()) {
            float top = this.originY + this.holdY() - 14;
            float bottom = this.originY + this.holdY() + (this.holdRows() - 1) * HOLD_STEP_Y + 14;
            // The thumb's share of the track matches the visible share of rows. For example, 6 of
            // 10 rows gives a thumb 60% of the track.
            float height = (bottom - top) * this.holdRows() / pages;
            // The thumb moves across the free part of the track in proportion to the scroll out of
            // its maximum.
            float at = top + (bottom - top - height) * this.scroll / Math.max(1, pages - this.holdRows());
            int x = this.originX + shelf[2] - 12;

            gui.fill(x, Math.round(top), x + 2, Math.round(bottom), Ui.alpha(Ui.SLATE, 0.5f));
            gui.fill(x - 1, Math.round(at), x + 3, Math.round(at + height), this.accent());
        }

        // Empty cells get a tile.
        for (Socket socket : this.sockets) {
            if (socket.kind() == Kind.HOLD && !socket.slot().hasItem()) {
                ConsoleArt.tile(gui, socket.cx(), socket.cy(), 11, Ui.alpha(CELL, 0.85f * t));
            }
        }

        HoldCargo.draw(gui, this, this.menu, t);
        HoldCargo.mouse(view.mouseX(), view.mouseY());
        HoldCargo.drawFriends(gui, this, this.menu, t);
    }

    private void drawSockets(GuiGraphicsExtractor gui, Ui.View view, long now, float t) {
        // Module, weapon and service sockets first; hold cells after them.
        for (Socket socket : this.sockets) {
            if (socket.kind() == Kind.TRAY || socket.kind() == Kind.HOLD) {
                continue;
            }

            // Sockets grow from 70% to full size as the screen opens.
            float radius = socket.radius() * (0.7f + 0.3f * t);

            // A socket that just refused an item shakes sideways and flashes red.
            float jolt = this.plate.shake(socket.slot());

            if (jolt != 0) {
                socket = new Socket(socket.slot(), socket.cx() + jolt, socket.cy(),
                    socket.radius(), socket.item(), socket.kind(), socket.active());
            }

            float shock = this.plate.flash(socket.slot());

            if (shock > 0) {
                ConsoleArt.hexRim(gui, socket.cx(), socket.cy(), radius + 2 + 12 * (1 - shock),
                    true, Ui.alpha(Ui.RED, shock));
            }

            // An inactive socket is dimmed and crossed out.
            if (!socket.active()) {
                ConsoleArt.hexagon(gui, socket.cx(), socket.cy(), radius, 0x50070A18);
                ConsoleArt.hexRim(gui, socket.cx(), socket.cy(), radius, false, 0x60505A80);

                try (ConsoleArt.Brush brush = new ConsoleArt.Brush(gui, view)) {
                    float arm = radius * 0.32f;
                    brush.line(socket.cx() - arm, socket.cy() - arm, socket.cx() + arm, socket.cy() + arm,
                        2, 0x80505A80);
                    brush.line(socket.cx() + arm, socket.cy() - arm, socket.cx() - arm, socket.cy() + arm,
                        2, 0x80505A80);
                }

                continue;
            }

            int colour = switch (socket.kind()) {
                case MODULE -> this.accent();
                case FUEL -> ShipStatusHud.fuelColour(
                    this.menu.base() == null ? ShipCatalog.FORMS.getFirst() : this.menu.base());
                case REPAIR -> Ui.GOLD;
                default -> Ui.SLATE;
            };

            ConsoleArt.hexagon(gui, socket.cx(), socket.cy(), radius, Ui.alpha(0xFF070A18, 0.88f));

            // With an item in hand, the rim shows whether this socket takes it.
            ItemStack hand = this.menu.getCarried();

            if (!hand.isEmpty() && socket.kind() != Kind.HOLD) {
                // A socket that would take the carried item gets a lightened rim; one that refuses
                // it gets a red rim.
                colour = this.refusal(socket, hand) == null ? Ui.mix(colour, 0xFFFFFFFF, 0.45f) : Ui.alpha(Ui.RED, 0.75f);
            }

            ConsoleArt.hexRim(gui, socket.cx(), socket.cy(), radius, false, colour);

            if (socket.kind() == Kind.MODULE) {
                // Flashes are indexed by container slot, matching containerTick. A new module
                // flashes for 900 ms, and its ring shrinks from 4 pixels out back to the rim.
                long since = now - this.flashed[socket.slot().getContainerSlot()];

                if (since < 900) {
                    float fade = 1 - since / 900f;
                    ConsoleArt.hexRim(gui, socket.cx(), socket.cy(), radius + 4 * fade, true,
                        Ui.alpha(0xFFFFFFFF, fade));
                }
            }

            if (socket == this.pointed) {
                this.hover(gui, socket);
            }

            this.drawItem(gui, socket, t);
        }

        for (Socket socket : this.sockets) {
            if (socket.kind() != Kind.HOLD) {
                continue;
            }

            if (socket == this.pointed) {
                this.hover(gui, socket);
            }

            this.drawItem(gui, socket, 1);
        }
    }

    private void drawTray(GuiGraphicsExtractor gui, float t) {
        int boxLeft = this.originX + TRAY_X - 26, width = 340;

        ConsoleArt.glass(gui, boxLeft, this.originY + TRAY_Y - 20, width, 108, Ui.SLATE);
        ConsoleArt.glass(gui, boxLeft, this.originY + HOTBAR_Y - 18, width, 36, Ui.SLATE);

        int selected = this.minecraft.player.getInventory().getSelectedSlot();

        for (Socket socket : this.sockets) {
            if (socket.kind() != Kind.TRAY) {
                continue;
            }

            if (socket == this.pointed) {
                this.hover(gui, socket);
            }

            ConsoleArt.tile(gui, socket.cx(), socket.cy(), 11, Ui.alpha(CELL, 0.85f * t));

            // Underline the selected hotbar slot.
            int index = this.menu.slots.indexOf(socket.slot()) - 110;

            if (index >= 27 && index - 27 == selected) {
                float side = socket.radius() - 1;
                gui.fill(Math.round(socket.cx() - side + 4), Math.round(socket.cy() + side - 4),
                    Math.round(socket.cx() + side - 4), Math.round(socket.cy() + side - 2), this.accent());
            }

            this.drawItem(gui, socket, 1);
        }
    }

    private void hover(GuiGraphicsExtractor gui, Socket socket) {
        // The highlight is one pixel wider than the item on each side. An item size of 20 gives a
        // 22-pixel square.
        int pad = Math.round(socket.item() / 2f) + 1;
        gui.fill(Math.round(socket.cx()) - pad, Math.round(socket.cy()) - pad,
            Math.round(socket.cx()) + pad, Math.round(socket.cy()) + pad, 0x80FFFFFF);
    }

    private void drawItem(GuiGraphicsExtractor gui, Socket socket, float t) {
        ItemStack stack = socket.slot().getItem();

        if (stack.isEmpty()) {
            return;
        }

        // The item grows with t, from 70% to its full size; the pose scale maps the 16-pixel item
        // onto that size.
        float scale = socket.item() * (0.7f + 0.3f * t);

        gui.pose().pushMatrix();
        gui.pose().translate(socket.cx() - scale / 2, socket.cy() - scale / 2);
        gui.pose().scale(scale / 16, scale / 16);
        gui.item(stack, 0, 0);
        // Count and durability bar.
        gui.itemDecorations(this.font, stack, 0, 0, null);
        gui.pose().popMatrix();
    }

    /** Module count, weapons label, fuel and hull readouts, speeds and reach. */
    private void drawNotes(GuiGraphicsExtractor gui, float t, long now) {
        ShipForm form = this.menu.form();
        int dim = Ui.alpha(Ui.TEXT_DIM, t);

        Ui.text(gui,
            Component.translatable(KEY + "modules", this.countModules(), this.menu.openSlots()),
            this.originX + 40, this.originY + 64, dim, 1);

        // Only ships with weapon sockets get the label.
        if (this.menu.value(8) > 0) {
            Ui.textCentered(gui, Component.translatable(KEY + "weapons"),
                this.originX + WEAPON_SPOTS[0][0], this.originY + 64, dim, 1);
        }

        if (form == null) {
            return;
        }

        // The fuel value is divided by 1000 and shown with one decimal, so 12500 shows as 12.5.
        float litres = this.menu.value(2) / 1000f;
        Component fuel = Component.translatable(KEY + "fuel",
            Texts.decimal(litres, 1), form.tank());
        // The hull value is divided by ten and rounded, so 853 shows as 85.
        Component hull = Component.translatable(KEY + "hull",
            Math.round(this.menu.value(4) / 10f), form.hull());

        Ui.textCentered(gui, fuel, this.originX + CX - 46, this.originY + RING + 140, Ui.alpha(ShipStatusHud.fuelColour(form), t), 1);
        Ui.textCentered(gui, hull, this.originX + CX + 46, this.originY + RING + 140,
            Ui.alpha(Ui.mix(Ui.CYAN, Ui.TEXT, 0.4f), t), 1);

        // Cruise and boost speeds in atmosphere and space, then jump, scanner
        // and beam range.
        Component speeds = Component.translatable(KEY + "speeds",
            Math.round(form.atmosphere().cruise()),
            Math.round(form.atmosphere().boost()),
            Math.round(form.space().cruise()),
            Math.round(form.space().boost()));
        Component reach = Component.translatable(KEY + "reach",
            thousands(form.jump()), thousands(form.scanner()),
            form.extras().beamRange() > 0
                ? Component.translatable(KEY + "beam", form.extras().beamRange())
                : Component.translatable(KEY + "no_beam"));

        Ui.textCentered(gui, speeds, this.originX + CX, this.originY + CY + 112, dim, 1);
        Ui.textCentered(gui, reach, this.originX + CX, this.originY + CY + 124, dim, 1);
        Ui.textCentered(gui, Component.translatable("ship.unbound.ux.ship.dismantle"),
            this.originX + CX, this.originY + CY + 140, Ui.alpha(Ui.TEXT_FAINT, t), 1);
    }

    /** The reason a stack is kept out of this socket's slot, if any. */
    private static @Nullable Component refusal(Socket socket, ItemStack stack) {
        // Slots that are not RuledSlots never refuse anything.
        return socket.slot() instanceof RuledSlot ruled ? ruled.refusal(stack) : null;
    }

    /** A refusal hint, followed by the slot's help text when it has one. */
    private void refusalHint(
        GuiGraphicsExtractor gui, int mx, int my, Socket socket, Component reason
    ) {
        Component help = socket.slot() instanceof RuledSlot ruled ? ruled.help() : null;

        if (help == null) {
            this.hint(gui, mx, my, reason.copy().withColor(Ui.RED));
        } else {
            this.hint(gui, mx, my, reason.copy().withColor(Ui.RED),
                help.copy().withColor(Ui.TEXT_DIM));
        }
    }

    /** The stack a swap key would bring in: the offhand or a hotbar slot. */
    private ItemStack swapping(KeyEvent event) {
        // Only the offhand swap key and the nine hotbar keys bring in a stack; any other key
        // yields an empty stack.
        if (this.minecraft.options.keySwapOffhand.matches(event)) {
            return this.minecraft.player.getOffhandItem();
        }

        for (int i = 0; i < 9; i++) {
            if (this.minecraft.options.keyHotbarSlots[i].matches(event)) {
                return this.minecraft.player.getInventory().getItem(i);
            }
        }

        return ItemStack.EMPTY;
    }

    /** Shows the refusal on the pointed socket. */
    private void refuse(Component reason) {
        this.refused = reason;
        this.refusedAt = Util.getMillis();
        // With nothing pointed at, no slot is recorded, and drawRefusal then draws no plate.
        this.refusedSlot = this.pointed == null ? null : this.pointed.slot();
        this.plate.say(reason, this.refusedSlot);
    }

    private void drawRefusal(GuiGraphicsExtractor gui, float t) {
        // The plate shows while nothing or only the tray is pointed at, or the
        // refused socket itself with an empty hand.
        if (this.refusedSlot == null || (this.pointed != null
            && this.pointed.kind() != Kind.TRAY
            && (this.pointed.slot() != this.refusedSlot || !this.menu.getCarried().isEmpty()))) {
            return;
        }

        for (Socket socket : this.sockets) {
            if (socket.slot() == this.refusedSlot) {
                // If the refused slot is not laid out, for example because it is scrolled away,
                // the loop finds nothing and no plate is drawn.
                this.plate.draw(gui, socket.cx(), socket.cy() - socket.radius(),
                    socket.cy() + socket.radius(), this.originX, this.originX + WIDTH,
                    this.originY, t);

                return;
            }
        }
    }

    /**
     * Why a shift-clicked ship module found no socket: {@code null} when it is
     * no module or some open socket would take it.
     */
    private @Nullable Component quickRefusal(ItemStack stack) {
        // Only items in the unbound namespace that the catalog knows as modules get a reason.
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());

        if (!key.getNamespace().equals("unbound")
            || ShipCatalog.module(key.getPath()) == null) {
            return null;
        }

        // The first reason from an open socket, unless one of them takes it.
        Component said = null;
        boolean open = false;

        // Weapon sockets are asked first, then module sockets.
        for (int pass = 0; pass < 2; pass++) {
            for (Socket socket : this.sockets) {
                boolean matches = pass == 0
                    ? socket.kind() == Kind.WEAPON
                    : socket.kind() == Kind.MODULE;

                if (!matches || !socket.active() || socket.slot().hasItem()) {
                    continue;
                }

                open = true;
                Component reason = this.refusal(socket, stack);

                if (reason == null) {
                    return null;
                }

                if (said == null) {
                    said = reason;
                }
            }
        }

        // No open socket at all: the ship is full.
        return open ? said : Component.translatable(KEY + "refuse.full");
    }

    private int countModules() {
        int count = 0;

        // Only container slots 0 to 6 count as modules; the weapons are not counted.
        for (int index = 0; index < 7; index++) {
            if (this.menu.slots.get(0 + index).hasItem()) {
                count++;
            }
        }

        return count;
    }

    private static Component thousands(int ly) {
        // Values of 1000 and up are shown in thousands with no decimals, so 12400 shows as 12.
        // Lower values are shown as they are.
        return ly >= 1000
            ? Component.translatable(KEY + "thousands", String.format(Locale.ROOT, "%.0f", ly / 1000.0))
            : Component.literal(Integer.toString(ly));
    }

    private void tooltips(
        GuiGraphicsExtractor gui, Ui.View view, int mx, int my
    ) {
        // Cargo in the hold has its own tooltip.
        if (this.menu.getCarried().isEmpty()
            && HoldCargo.tooltip(gui, this.font, this, this.menu, view.mouseX(), view.mouseY(), mx, my)) {
            return;
        }

        if (this.pointed != null && this.pointed.slot().hasItem() && this.pointed.active()) {
            // With an empty hand, the item's own tooltip; otherwise why the
            // carried item does not fit here.
            if (this.menu.getCarried().isEmpty()) {
                ItemStack stack = this.pointed.slot().getItem();
                gui.setTooltipForNextFrame(this.font, getTooltipFromContainerItem(stack),
                    stack.getTooltipImage(), mx, my, stack.get(DataComponents.TOOLTIP_STYLE), true);
            } else {
                Component reason = this.refusal(this.pointed, this.menu.getCarried());

                if (reason != null) {
                    this.refusalHint(gui, mx, my, this.pointed, reason);
                }
            }

            return;
        }

        // Holding something: only a refusal is shown.
        if (!this.menu.getCarried().isEmpty()) {
            Component reason = this.pointed == null ? null : this.refusal(this.pointed, this.menu.getCarried());

            if (reason != null) {
                this.refusalHint(gui, mx, my, this.pointed, reason);
            }

            return;
        }

        // An inactive socket says why it is closed.
        if (this.pointed != null && !this.pointed.active()) {
            Component reason = this.refusal(this.pointed, ItemStack.EMPTY);

            if (reason != null) {
                this.refusalHint(gui, mx, my, this.pointed, reason);

                return;
            }
        }

        // A short hint for the kind of socket under the pointer.
        String memo = switch (this.pointed == null ? Kind.TRAY : this.pointed.kind()) {
            case MODULE -> this.pointed.active() ? "hint.module" : null;
            case WEAPON -> "hint.weapon";
            case FUEL -> "hint.fuel";
            case REPAIR -> this.menu.value(6) > 0 ? "hint.wreck" : "hint.repair";
            case TRAY, HOLD -> null;
        };

        if (memo != null) {
            // Module hints name the next class, the fuel hint names the ship's fuel.
            ShipForm form = this.menu.base();
            // Hints other than module and fuel get an empty argument.
            Object cable = this.pointed.kind() == Kind.MODULE
                ? this.nextClass(this.pointed.slot().getContainerSlot())
                : this.pointed.kind() == Kind.FUEL && form != null
                    ? Component.translatable("ship.unbound.fuel." + form.extras().fuel()) : "";

            this.hint(gui, mx, my, Component.translatable(KEY + memo, cable));

            return;
        }

        // Hints for the fuel and hull rings round the projector.
        float dx = view.mouseX() - (this.originX + CX);
        float dy = view.mouseY() - (this.originY + CY);
        float r = Mth.sqrt(dx * dx + dy * dy);
        // atan2(dx, -dy) measures clockwise from straight up, the same way the rings are drawn.
        float angle = (float) Math.toDegrees(Math.atan2(dx, -dy));

        // Ring hints only appear within 10 pixels of the ring radius.
        if (Math.abs(r - RING) > 10) {
            return;
        }

        ShipForm form = this.menu.form();

        // The fuel ring shows the take-off cost and how many boosts are possible.
        if (form != null && angle >= -164 && angle <= -16) {
            float meters = ShipStats.takeoffCost(form, 1) / 1000f;
            // The boost count is the rounded 2 / boostCost, so a cost of 0.5 gives 4. A cost of
            // zero or less gives 0 and avoids dividing by zero.
            int boosts = form.extras().boostCost() <= 0
                ? 0 : Math.round(2f / form.extras().boostCost());

            this.hint(gui, mx, my, Component.translatable(KEY + "fuel_title"),
                Component.translatable(KEY + "fuel_tip", Texts.decimal(meters, 2), boosts));
        } else if (form != null && angle >= 16 && angle <= 164) {
            this.hint(gui, mx, my, Component.translatable(KEY + "hull_title"),
                Component.translatable(KEY + "hull_tip"));
        }
    }

    private void hint(GuiGraphicsExtractor gui, int mx, int my, Component... lines) {
        List<FormattedCharSequence> fitted = new ArrayList<>();

        // Each line is wrapped to the hint width.
        for (Component line : lines) {
            fitted.addAll(this.font.split(line, HINT_WIDTH));
        }

        gui.setTooltipForNextFrame(this.font, fitted, mx, my);
    }

    private Component nextClass(int index) {
        return this.menu.nextClass(index);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        Ui.View view = Ui.view(click.x(), click.y());

        // With an empty hand, cargo in the hold takes the click first.
        if (this.menu.getCarried().isEmpty()
            && HoldCargo.click(this, this.menu, view.mouseX(), view.mouseY())) {
            return true;
        }

        // These are the sockets laid out on the last frame.
        for (Socket socket : this.sockets) {
            if (socket.active() && socket.holds(view.mouseX(), view.mouseY())) {
                int button = Ui.slotButton(click);
                boolean shift = click.hasShiftDown() || this.minecraft.hasShiftDown();

                // Read before the click, since the click changes the hand and the slot.
                ItemStack carried = this.menu.getCarried();
                Component reason = carried.isEmpty() ? null : this.refusal(socket, carried);
                // A shift-click from the tray or hold copies the stack first, because the click
                // moves it out of the slot.
                ItemStack sent = shift && (socket.kind() == Kind.TRAY || socket.kind() == Kind.HOLD)
                    ? socket.slot().getItem().copy() : ItemStack.EMPTY;
                // A shift-click from the tray or hold that left the module and
                // weapon sockets unchanged is explained by quickRefusal.
                String before = sent.isEmpty() ? "" : this.socketsNow();
                this.slotClicked(socket.slot(), socket.slot().index, button,
                    shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);

                // A refusal of the carried item takes priority. Otherwise, a shift-click that left
                // all nine sockets unchanged asks quickRefusal why.
                if (reason == null && !sent.isEmpty() && before.equals(this.socketsNow())) {
                    reason = this.quickRefusal(sent);
                }

                if (reason != null) {
                    this.refuse(reason);
                } else {
                    // A click that went through clears any earlier refusal.
                    this.plate.clear();
                }

                return true;
            }
        }

        // An inactive socket clicked with an item in hand refuses it and
        // keeps the item in hand.
        if (!this.menu.getCarried().isEmpty()) {
            for (Socket socket : this.sockets) {
                if (!socket.active() && socket.holds(view.mouseX(), view.mouseY())) {
                    Component reason = this.refusal(socket, this.menu.getCarried());

                    if (reason != null) {
                        this.refuse(reason);
                    }

                    return true;
                }
            }
        }

        // Clicking outside the shelf and the tray drops the carried stack.
        if (!this.menu.getCarried().isEmpty() && !this.onShelf(view.mouseX(), view.mouseY())) {
            // Slot id -999 is the vanilla click outside the window, which throws the carried
            // stack.
            this.slotClicked(null, -999, Ui.slotButton(click), ContainerInput.PICKUP);
        }

        // Every other click is swallowed.
        return true;
    }

    /** What the module and weapon sockets hold right now, to tell whether a click changed them. */
    private String socketsNow() {
        StringBuilder now = new StringBuilder();

        for (int i = 0; i < 9; i++) {
            // Each socket's item is joined with ';' separators, so comparing the strings shows
            // whether any socket changed.
            now.append(this.menu.slots.get(0 + i).getItem().getItem()).append(';');
        }

        return now.toString();
    }

    /** Whether a point lies on the hold shelf box or the tray frames. */
    private boolean onShelf(float mx, float my) {
        int[] hold = this.holdShelf();

        if (mx >= this.originX + hold[0] && mx < this.originX + hold[2]
            && my >= this.originY + hold[1] && my < this.originY + hold[3]) {
            return true;
        }

        float trayLeft = this.originX + TRAY_X - 26;
        // The tray box is 340 wide, the same as the frames in drawTray.
        float trayRight = trayLeft + 288 + 52;

        // The inventory box runs from TRAY_Y - 20 to TRAY_Y + 88 and the hotbar box covers
        // HOTBAR_Y ± 18, matching the drawn frames.
        return mx >= trayLeft && mx < trayRight && ((my >= this.originY + TRAY_Y - 20
            && my < this.originY + TRAY_Y + TRAY_ROW * 2 + 20)
            || (my >= this.originY + HOTBAR_Y - 18 && my < this.originY + HOTBAR_Y + 18));
    }

    @Override
    public boolean mouseScrolled(
        double mx, double my, double scrollX, double scrollY
    ) {
        Ui.View view = Ui.view(mx, my);

        // Cargo gets the scroll first.
        if (HoldCargo.scroll(this, this.menu, scrollY)) {
            return true;
        }

        int[] hold = this.holdShelf();

        if (view.mouseX() < this.originX + hold[0] || view.mouseX() > this.originX + hold[2]
            || view.mouseY() < this.originY + hold[1] || view.mouseY() > this.originY + hold[3]) {
            return super.mouseScrolled(mx, my, scrollX, scrollY);
        }

        int rows = this.menu.openHold() + HoldCargo.cells(this.menu);
        int pages = Math.max(1, (rows + this.holdColumns() - 1) / this.holdColumns());
        int was = this.scroll;

        // Each notch moves one row whatever its size, and scrolling up lowers the scroll.
        this.scroll = Mth.clamp(this.scroll - (int) Math.signum(scrollY), 0, Math.max(0, pages - this.holdRows()));

        // Click only when the shelf actually moved.
        if (this.scroll != was) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.8f, 0.15f);
        }

        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While cargo typing is on, every key except 41 is swallowed, and 42 also erases.
        if (event.key() != 41 && HoldCargo.typing(this, this.menu)) {
            if (event.key() == 42) {
                HoldCargo.erase();
            }

            return true;
        }

        // A swap key over a socket with an empty hand: refuse what it would
        // bring in if the socket does not take it, and stop there if the
        // socket is inactive.
        if (this.menu.getCarried().isEmpty() && this.pointed != null && this.pointed.kind() != Kind.TRAY) {
            ItemStack incoming = this.swapping(event);
            // A swap key with nothing to bring in never refuses.
            Component reason = incoming.isEmpty() ? null : this.refusal(this.pointed, incoming);

            if (reason != null) {
                this.refuse(reason);

                // On an active socket the swap still goes to the base screen after the refusal is
                // shown.
                if (!this.pointed.active()) {
                    return true;
                }
            }
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to cargo only while it is typing, and only allowed chat characters
        // are taken.
        if (HoldCargo.typing(this, this.menu) && event.isAllowedChatCharacter()) {
            HoldCargo.type(event.codepointAsString());
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 2.0f, 0.06f);

            return true;
        }

        return super.charTyped(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Releases are swallowed, so the base screen's release handling never runs here.
        return true;
    }

    @Override
    public boolean mouseDragged(
        MouseButtonEvent click, double offsetX, double offsetY
    ) {
        // Drags are swallowed too, so dragging never spreads a stack over slots.
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
