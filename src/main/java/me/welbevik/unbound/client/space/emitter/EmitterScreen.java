package me.welbevik.unbound.client.space.emitter;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.EmitterActionPayload;
import me.welbevik.unbound.network.EmitterPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/**
 * The emitter console: the orbited body and the dish on the left, and on the
 * right either the construction cost with deposit and hold-to-launch buttons,
 * or, once launched, the station read-out.
 *
 * Everything animates from {@link Util#getMillis}.
 */
public class EmitterScreen extends Screen {

    private static final String KEY = "emitter.unbound.screen.";
    private static final float OPEN_SECONDS = 0.45f;
    private static final long HOLD_MS = 1200;
    private static final int CELL = 28;
    private static final int DISH = 7 * CELL;       // the 7x7 grid's span

    private EmitterPayload payload;
    private final int colour;
    private final Starfield stars = new Starfield(7307L, 1000, 600, 5, 1);
    private final long openedAt = Util.getMillis();
    private long changedAt = Util.getMillis();

    private long holdStart;
    private boolean holding;

    // hit rects captured in extractRenderState
    private final int[] deposit = new int[4];
    private final int[] launch = new int[4];
    private boolean depositActive;
    private boolean launchActive;

    public EmitterScreen(EmitterPayload payload) {
        super(Component.translatable("emitter.unbound.screen.title"));
        this.payload = payload;
        this.colour = 0xFF000000 | EmitterRules.colour(SpaceMap.byId(payload.body()));
    }

    /**
     * A fresh payload from the server. If the console for the same emitter
     * is already open, take it in place so the opening animation does not
     * restart.
     */
    public static void receive(EmitterPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Only a payload for the same emitter position is taken in place, which keeps openedAt and
        // the opening animation. A payload for any other position opens a fresh screen that
        // animates from the start.
        if (mc.gui.screen() instanceof EmitterScreen open
                && open.payload.pos().equals(payload.pos())) {
            open.payload = payload;
            // Resetting changedAt restarts the 500 ms brighten on the cost progress bars, so a
            // deposit the server confirms flashes briefly.
            open.changedAt = Util.getMillis();
        } else {
            mc.gui.setScreen(new EmitterScreen(payload));
        }
    }

    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.emitter.open"), 1.2f, 0.4f);
        }
    }

    private static Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    /** Every cost line is fully given, or the cost is already paid. */
    private boolean complete() {
        // Flag 2 marks the cost as paid and wins outright, even if the cost list is empty.
        if (payload.has(2)) return true;
        for (var line : payload.cost()) if (line.given() < line.need()) return false;
        // With no cost lines the loop passes trivially, so an empty list must count as incomplete
        // here.
        return !payload.cost().isEmpty();
    }

    /** The player holds something an unmet cost line still needs. */
    private boolean carries() {
        // Only lines still short of their need count, so surplus of an already-met item does not
        // enable deposit.
        for (var line : payload.cost())
            if (line.given() < line.need() && line.have() > 0) return true;
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        long now = Util.getMillis();
        float t = (now - openedAt) / 1000f;
        // Eased progress over the first 0.45 s. Nearly every alpha and slide below is scaled by
        // it, so the whole console fades and slides in together.
        float open = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0, 1));

        // dim whatever is behind the console
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.92f * open));

        Ui.View view = Ui.begin(g, mx, my);

        // a slowly drifting starfield over the dimmed backdrop
        stars.draw(g, 0, 0, view.width(), view.height(), 0, t * 2, t * 12, 0.55f * open);
        Ui.layer(g);

        // DISH is 196, so on a 960-wide view the dish starts at 480 - 196 - 56 = 228. It never
        // starts further left than 28.
        int dishLeft = Math.max(28, view.width() / 2 - DISH - 56);
        int dishTop = Math.max(130, (view.height() - DISH) / 2 + 48);
        // The left side starts 24 px further left and the right panel 24 px further right, and
        // both close in as open reaches 1.
        float slide = (1 - open) * 24;

        // 98 is half of DISH, so the orbit sits centred over the dish, 70 px above it.
        drawOrbit(g, dishLeft + 98 - slide, dishTop - 70, t, open);
        Ui.layer(g);
        drawDish(g, Math.round(dishLeft - slide), dishTop, t, open);
        Ui.layer(g);

        int rightX = dishLeft + DISH + 56 + Math.round(slide);
        // min is applied before max, so the panel is at least 260 wide even when the view leaves
        // less room than that.
        int rightW = Math.max(260, Math.min(380, view.width() - rightX - 28));
        if (payload.stage() >= 2) {
            drawStation(g, view, rightX, rightW, t, open);
        } else {
            drawCost(g, view, rightX, rightW, t, open, now);
        }

        Ui.textRight(g, Component.translatable("gate.unbound.wake.leave",
                Component.literal("Esc")), view.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(g);
    }

    // ---- the dish -------------------------------------------------------

    /**
     * The orbited body above the dish, with a marker for each slot on the
     * ring around it: held, free, or the one this station occupies.
     */
    private void drawOrbit(GuiGraphicsExtractor g, float cx, float cy, float t, float open) {
        float r = 15;
        // glow, body and rim
        ConsoleArt.disc(g, cx, cy, r + 5, Ui.alpha(colour, 0.16f * open));
        ConsoleArt.disc(g, cx, cy, r, Ui.alpha(Ui.mix(colour, 0xFF0A0D1C, 0.25f), open));
        ConsoleArt.ring(g, cx, cy, r, Ui.alpha(colour, 0.9f * open));

        // the ring the slot markers sit on
        float range = 42;
        Ui.ring(g, cx, cy, range - 0.6f, range + 0.6f, Ui.alpha(Ui.GOLD, 0.3f * open), 1);

        // At least one marker is drawn even when the payload reports zero slots.
        int slots = Math.max(1, payload.slots());
        int held = slots - payload.free();
        // the station's slot index is the last digit of its id
        int docked = payload.station().isEmpty() ? -1
                : payload.station().charAt(payload.station().length() - 1) - '0';
        for (int i = 0; i < slots; i++) {
            // Slots fan out from straight up, alternating sides in 40° steps. Slot 0 is at -50°, 1
            // at -130°, 2 at -10°, 3 at -170°.
            float ang = (float) Math.toRadians(-90 + (i % 2 == 0 ? 1 : -1) * 40.0 * (i / 2 + 1));
            float x = cx + Mth.cos(ang) * range;
            float y = cy + Mth.sin(ang) * range;
            boolean station = i == docked;
            boolean filled = station
                    || (i < held && (docked < 0 || i < held));
            if (station) {
                float pulse = 0.7f + 0.3f * Mth.sin(t * 4);
                ConsoleArt.disc(g, x, y, 7, Ui.alpha(colour, 0.35f * pulse * open));
                ConsoleArt.disc(g, x, y, 3.5f, Ui.alpha(0xFFFFFFFF, open));
            } else if (filled) {
                ConsoleArt.disc(g, x, y, 3, Ui.alpha(Ui.SLATE, 0.8f * open));
            } else {
                ConsoleArt.ring(g, x, y, 4, Ui.alpha(Ui.GOLD, 0.85f * open));
            }
        }
    }

    /**
     * The dish as a 7x7 grid of plates around the heart, each ring of plates
     * fading in a beat after the one inside it, with a pylon cap and light at
     * each corner. Expanding rings pulse from the heart once launched or
     * ready to launch.
     */
    private void drawDish(GuiGraphicsExtractor g, int left, int top, float t, float open) {
        TextureAtlas blocks = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS);
        boolean twoTier = payload.stage() >= 1;
        boolean open9 = payload.stage() >= 2;
        int tint = Ui.alpha(0xFFFFFFFF, open);

        var plate = blocks.getSprite(ModCommon.id(
                "block/orbital/plate_top" + (twoTier ? "_lit" : "")));
        var heart = blocks.getSprite(ModCommon.id(
                "block/orbital/heart_top" + (open9 ? "_open" : twoTier ? "_lit" : "")));
        var cap = blocks.getSprite(ModCommon.id("block/orbital/pylon_cap"));

        // glass backing behind the grid
        ConsoleArt.glass(g, left - 10, top - 10, DISH + 20, DISH + 20, colour);

        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 7; row++) {
                // the ripple: each ring starts lighting 0.08 s after the one
                // inside it and fades in over a quarter-second
                float ring = Math.max(Math.abs(col - 3), Math.abs(row - 3));
                float lit = t - 0.1f - ring * 0.08f;
                float a = open * Mth.clamp(lit / 0.25f, 0, 1);
                var sprite = col == 3 && row == 3 ? heart : plate;
                g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite,
                        left + col * CELL, top + row * CELL, CELL, CELL, Ui.alpha(0xFFFFFFFF, a));
            }
        }

        // the pylons: a cap and a light at each corner
        for (int cx2 = 0; cx2 < 7; cx2 += 6) {
            for (int cy2 = 0; cy2 < 7; cy2 += 6) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, cap,
                        left + cx2 * CELL + 5, top + cy2 * CELL + 5, 18, 18, tint);
                ConsoleArt.disc(g, left + cx2 * CELL + CELL / 2f,
                        top + cy2 * CELL + CELL / 2f, 4,
                        Ui.alpha(twoTier ? 0xFFB8F4FF : 0xFF1C7D92, open));
            }
        }

        // expanding rings from the heart once launched or ready to launch
        float cx = left + DISH / 2f, cy = top + DISH / 2f;
        // Stage 2 and above shows the rings always. Stage 1 shows them only once every cost line
        // is met.
        if (open9 || (payload.stage() == 1 && complete())) {
            for (int k = 0; k < 3; k++) {
                // Three rings a third of a cycle apart. Each takes 1 / 0.6 ≈ 1.67 s to grow from
                // radius 10 to 98, half the dish span, fading as it goes.
                float ripple = (t * 0.6f + k / 3f) % 1;
                ConsoleArt.ring(g, cx, cy, 10 + ripple * 88, Ui.alpha(
                        k == 0 ? 0xFFFFFFFF : colour, (1 - ripple) * 0.7f * open));
            }
            float pulse = 7 + Mth.sin(t * 5);
            ConsoleArt.disc(g, cx, cy, pulse, Ui.alpha(0xFFFFFFFF, 0.85f * open));
        }
    }

    // ---- the panel ------------------------------------------------------

    /** The shared header block; returns the y the body starts at. */
    private int header(GuiGraphicsExtractor g, int x, int w, float open) {
        int y = 34;
        Ui.text(g, getTitle(), x, y, Ui.alpha(Ui.GOLD, open), 2);
        y += 22;
        Ui.line(g, x, y, x + w * open, y, 1.0f, Ui.alpha(Ui.GOLD, 0.35f * open));
        y += 6;
        if (!payload.body().isEmpty()) {
            Ui.text(g, text("orbit", Component.translatable(
                    "emitter.unbound.orbit." + payload.body())), x, y,
                    Ui.alpha(colour, open), 1);
            y += 12;
        }
        if (!payload.owner().isEmpty()) {
            Ui.text(g, text("owner", payload.owner()), x, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
            y += 12;
        }
        // free slots turn red when none are left
        Ui.text(g, text("slots", payload.free(), payload.slots()),
                x, y, Ui.alpha(payload.free() > 0 ? Ui.TEXT_DIM : Ui.RED, open), 1);
        y += 12 + 8;
        return y;
    }

    private void drawCost(GuiGraphicsExtractor g, Ui.View view, int x, int w,
                          float t, float open, long now) {
        int y = header(g, x, w, open);
        boolean built = payload.has(2);
        Ui.text(g, text("cost"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        y += 16;

        int i = 0;
        // grow is 1 right after a payload update and falls to 0 over 500 ms.
        float grow = Mth.clamp(1 - (now - changedAt) / 500f, 0, 1);
        for (var line : payload.cost()) {
            // each line slides in a beat after the previous one
            float inner = open * Mth.clamp((t - 0.15f - i * 0.06f) / 0.25f, 0, 1);
            int dx = Math.round((1 - inner) * 10);
            boolean done = built || line.given() >= line.need();

            Ui.item(g, line.item(), x + dx, y - 3, 16);
            MutableComponent name = Component.literal(line.need() + " × ")
                    .append(line.item().getHoverName());
            Ui.text(g, name, x + 22 + dx, y, Ui.alpha(done ? Ui.TEXT : Ui.TEXT_DIM, inner), 1);
            // Once paid, each line reads need of need whatever given holds.
            Component count = text("given", built ? line.need() : line.given(), line.need());
            Ui.textRight(g, count, x + w, y, Ui.alpha(done ? colour : Ui.TEXT, inner), 1);
            y += 12;

            // progress bar: how far along this line is
            float fill = built ? 1 : Mth.clamp(
                    (float) line.given() / Math.max(1, line.need()), 0, 1);
            g.fill(x + 22, y, x + w, y + 2, Ui.alpha(0xFF1A2038, inner));
            g.fill(x + 22, y, x + 22 + Math.round((w - 22) * fill), y + 2,
                    Ui.alpha(Ui.mix(done ? colour : Ui.GOLD, 0xFFFFFFFF, grow * 0.6f), inner));

            // how many the player could still deposit for this line
            if (!done && line.have() > 0) {
                // Only what the line still lacks is shown. Have 10, need 8, given 5 shows 3.
                int used = Math.min(line.have(), line.need() - line.given());
                Component hint = text("have", used);
                // y has already moved down a row, so y - 12 puts the hint on the item line, 10 px
                // left of the count.
                Ui.textRight(g, hint, x + w - Ui.width(count, 1) - 10, y - 12,
                        Ui.alpha(Ui.GOLD, inner * 0.9f), 1);
            }
            y += 12;
            i++;
        }
        y += 6;

        boolean ownedOk = payload.has(1);
        boolean full = complete();
        // These flags are stored for mouseClicked, which acts on the state of the last drawn
        // frame.
        depositActive = ownedOk && !built && !full && carries();
        // Launch needs ownership, a met cost, flag 4, no flag 8, a free slot and stage 1 all at
        // once.
        launchActive = ownedOk && full && payload.has(4)
                && !payload.has(8) && payload.free() > 0
                && payload.stage() == 1;

        // Two equal buttons with a 12 px gap between them.
        int bw = (w - 12) / 2;
        set(deposit, x, y, bw, 26);
        set(launch, x + bw + 12, y, bw, 26);
        button(g, view, deposit, depositActive, Ui.CYAN, text("deposit"), 0);
        // launch has to be held down for HOLD_MS
        float hold = 0;
        // hold stays 0 while the pointer is off the button. holdStart is not reset, so coming back
        // shows the time since the original press.
        if (holding && launchActive && inside(launch, view)) {
            hold = Math.min(1, (now - holdStart) / (float) HOLD_MS);
        }
        button(g, view, launch, launchActive, Ui.GOLD,
                text(full ? "launch" : "launch_wait"), hold);
        // holding is cleared and the screen closed, so the launch action is sent only once per
        // hold.
        if (hold >= 1) {
            holding = false;
            Ui.play(ModSounds.of("act.emitter.launch"), 0.6f, 0.8f);
            Services.NETWORK.sendToServer(
                    new EmitterActionPayload(payload.pos(), 1));
            onClose();
        }
        y += 36;

        // why the buttons are not doing anything, if they are not
        MutableComponent why = null;
        // Only the first matching reason is shown, in this order: owner, second, no orbit, sky, no
        // free slot.
        if (!ownedOk) why = Component.translatable(
                "emitter.unbound.msg.not_owner", payload.owner());
        else if (payload.has(8))
            why = Component.translatable("emitter.unbound.msg.second");
        else if (payload.cost().isEmpty())
            why = Component.translatable("emitter.unbound.msg.no_orbit");
        else if (!payload.has(4))
            why = Component.translatable("emitter.unbound.msg.sky");
        else if (payload.free() <= 0)
            why = Component.translatable("emitter.unbound"
                    + (payload.has(16) ? ".msg.built_over" : ".msg.full"));
        if (why != null) {
            Ui.paragraph(g, why, x, y, w, Ui.alpha(Ui.RED, open), 1);
        } else if (built) {
            Ui.paragraph(g, text("free"), x, y, w, Ui.alpha(colour, open), 1);
        } else {
            Component status = text(full ? "status_full" : "status_ready");
            float pulse = full ? 0.75f + 0.25f * Mth.sin(t * 4) : 1;
            Ui.paragraph(g, status, x, y, w, Ui.alpha(full ? colour : Ui.TEXT_FAINT, open * pulse), 1);
        }
    }

    /**
     * Shown once launched: the station's name and tier, its sockets and
     * modules, the next module to build, and what the next tier needs and
     * gives.
     */
    private void drawStation(GuiGraphicsExtractor g, Ui.View view, int x, int w,
                             float t, float open) {
        int y = header(g, x, w, open);
        // The cost buttons are not drawn here, so clicks on their old rects must not act.
        depositActive = launchActive = false;
        // Stage 2 is the launch under way. It shows only a pulsing notice and skips the station
        // details.
        if (payload.stage() == 2) {
            // launch under way
            float pulse = 0.7f + 0.3f * Mth.sin(t * 6);
            Ui.text(g, text("launching"), x, y, Ui.alpha(colour, open * pulse), 2);
            return;
        }
        Ui.text(g, text("station"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        y += 16;
        if (!payload.station().isEmpty()) {
            Ui.text(g, Component.translatable("station.unbound."
                    + payload.station() + ".name"), x, y, Ui.alpha(colour, open), 2);
            y += 24;
        }
        Component level = text("level",
                Component.translatable(EmitterRules.tier(payload.level()).nameKey()));
        Ui.text(g, level, x, y, Ui.alpha(Ui.TEXT, open), 1);
        y += 14;
        // four sockets per tier
        int sockets = 4
                * (Math.min(payload.level(), 3) + 1);
        Ui.text(g, text("sockets", payload.modules().size(), sockets),
                x, y, Ui.alpha(Ui.TEXT, open), 1);
        Ui.text(g, text("modules", payload.modules().size(), payload.cap()),
                x + w / 2, y, Ui.alpha(Ui.TEXT, open), 1);
        y += 18;

        // the built modules, two per row, fading in one after another
        int i = 0;
        for (String module : payload.modules()) {
            float inner = open * Mth.clamp((t - 0.15f - i * 0.05f) / 0.25f, 0, 1);
            int col = i % 2;
            int bx = x + col * (w / 2);
            int by = y + (i / 2) * 14;
            ConsoleArt.disc(g, bx + 4, by + 4, 3, Ui.alpha(colour, inner));
            Ui.text(g, Component.translatable("station.unbound.module." + module),
                    bx + 12, by, Ui.alpha(Ui.TEXT, inner), 1);
            i++;
        }
        // Rounds up: 3 modules take 2 rows.
        int rows = (i + 1) / 2;
        y += rows * 14 + 6;

        String next = next(sockets);
        // next returns "tier", an empty string when nothing is left to build, or a module id.
        Ui.text(g, next.equals("tier") ? text("next_tier") : next.isEmpty()
                ? text("next_full") : text("next",
                Component.translatable("station.unbound.module." + next)),
                x, y, Ui.alpha(Ui.GOLD, open), 1);
        y += 14;
        if (!next.isEmpty() && !next.equals("tier")) {
            y += Ui.paragraph(g, Component.translatable(
                    "station.unbound.module." + next + ".hint"),
                    x, y, w, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }
        // what the next tier needs and what it gives
        if (payload.level() < 3) {
            EmitterRules.Tier up = EmitterRules.tier(payload.level() + 1);
            y += 4;
            Ui.text(g, text("grow", Component.translatable(up.nameKey())),
                    x, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
            y += 14;
            int gear = 0;
            for (var cost : up.needs()) {
                Component line = text("grow_item", cost.count(),
                        cost.item().getName(new ItemStack(cost.item())));
                Ui.text(g, line, x + (gear % 2) * (w / 2), y,
                        Ui.alpha(Ui.TEXT, open), 1);
                // Items go two per row, and y advances only after the right-hand one.
                y += gear % 2 == 1 ? 14 : 0;
                gear++;
            }
            // An odd count leaves the last row unadvanced, so it is closed here.
            y += gear % 2 == 1 ? 14 : 0;
            // The trust line appears only when the next tier asks for trust.
            if (up.trust() > 0) {
                Ui.text(g, text("grow_trust",
                        Component.translatable("station.unbound.trust." + up.trust()),
                        up.peoples()), x, y, Ui.alpha(Ui.TEXT, open), 1);
                y += 14;
            }
            Ui.text(g, text("grow_gives", up.modules(), up.crew(), up.routes()),
                    x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
            y += 14;
        }
        y += 6;
        float pulse = 0.75f + 0.25f * Mth.sin(t * 3);
        Ui.paragraph(g, text("lift"), x, y, w, Ui.alpha(colour, open * pulse), 1);
    }

    /**
     * The first unbuilt module, in a fixed order, that the current tier
     * allows; "tier" when the rest wait on a higher tier or no room is left
     * and the tier can still rise; otherwise empty.
     */
    private String next(int sockets) {
        var have = payload.modules();
        boolean canRise = payload.level() < 3;
        // Full by either limit, the module cap or the tier's sockets.
        if (have.size() >= payload.cap() || have.size() >= sockets) {
            return canRise ? "tier" : "";
        }
        boolean waitingOnTier = false;
        for (String id : new String[] { "dock", "cabin", "hangar", "storage", "greenhouse",
                "refinery", "observatory", "shipyard", "workshop" }) {
            EmitterRules.Module m = EmitterRules.module(id);
            // Unknown ids, modules whose built() is false, and modules already present are
            // skipped.
            if (m == null || !m.built() || have.contains(id)) continue;
            // The first in list order that the current level allows wins.
            if (m.level() <= payload.level()) return id;
            waitingOnTier = true;
        }
        // Modules exist but need a higher level. That only points to "tier" if the level can still
        // rise.
        return waitingOnTier && canRise ? "tier" : "";
    }

    // ---- buttons --------------------------------------------------------

    private static void set(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    private static boolean inside(int[] rect, Ui.View view) {
        // Half-open: the right and bottom edges fall outside.
        return view.mouseX() >= rect[0] && view.mouseY() >= rect[1]
                && view.mouseX() < rect[0] + rect[2] && view.mouseY() < rect[1] + rect[3];
    }

    /**
     * A console button; {@code charge} fills it left to right while launch
     * is being held.
     */
    private void button(GuiGraphicsExtractor g, Ui.View view, int[] rect, boolean enabled,
                        int hue, Component label, float charge) {
        // A disabled button never shows hover.
        boolean hover = enabled && inside(rect, view);
        int rim = !enabled ? 0xFF3A4266 : hover ? Ui.mix(hue, 0xFFFFFFFF, 0.5f) : hue;
        ConsoleArt.button(g, rect[0], rect[1], rect[2], rect[3],
                hover ? Ui.mix(0xFF0A0D1C, rim, 0.3f) : 0xF00A0D1C, rim);
        if (charge > 0) {
            g.fill(rect[0] + 2, rect[1] + 2,
                    rect[0] + 2 + Math.round((rect[2] - 4) * charge), rect[1] + rect[3] - 2,
                    Ui.alpha(hue, 0.55f));
        }
        // (26 - 8) / 2 = 9 centres 8 px text vertically in the 26 px button.
        Ui.textCentered(g, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2,
                !enabled ? 0xFF3A4266 : hover ? 0xFFFFFFFF : Ui.TEXT, 1);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean focused) {
        // The click is tested against the rects through a view built from its position, as
        // rendering tests them against the view's mouse position.
        Ui.View view = Ui.view(click.x(), click.y());
        if (depositActive && inside(deposit, view)) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 0.9f, 0.6f);
            Services.NETWORK.sendToServer(
                    new EmitterActionPayload(payload.pos(), 0));
            return true;
        }
        if (launchActive && inside(launch, view)) {
            holding = true;
            holdStart = Util.getMillis();
            Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.6f, 0.5f);
            return true;
        }
        // all other clicks are swallowed
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Release anywhere ends the hold, and the charge fill drops back to empty on the next
        // frame.
        holding = false;
        return super.mouseReleased(click);
    }

    // ---- behaviour ------------------------------------------------------

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the console, so server payloads can keep arriving while it
        // is open.
        return false;
    }
}
