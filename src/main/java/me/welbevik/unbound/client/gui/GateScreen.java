package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.network.GateTravelPayload;
import me.welbevik.unbound.network.OpenGatesPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The gate travel screen: the gate being stood at sits in the middle, the open gates are placed
 * around it and joined to it by dashed roads. Clicking one asks the server to travel there.
 */
public class GateScreen extends Screen implements Chart {

    private static final float OPEN_SECONDS = 0.4F;
    private static final float LEAVE_SECONDS = 0.45F;
    private static final float HERE_RADIUS = 30;
    private static final float HERE_RIM = 33.5F;
    private static final float LABEL_TOP = 42;
    private static final float GATE_RADIUS = 16;
    private static final float POINTED_RADIUS = 18;
    private static final int HINT_WIDTH = 220;
    /** Texture size passed to blit, so atlas UVs map onto whole numbers. */
    private static final int UV = 1048576;
    private static final float NAME_GAP = 8.0F;

    private final OpenGatesPayload gates;
    private final @Nullable World here;
    private final Starfield stars;
    private final long openedAt = Util.getMillis();
    private boolean sounded;
    private OpenGatesPayload.@Nullable Entry hovered;
    /** When a gate was chosen, or -1; the screen then zooms away and closes after LEAVE_SECONDS. */
    private long leftAt = -1;

    public GateScreen(OpenGatesPayload gates) {
        super(Component.translatable("screen.unbound.gate"));
        this.gates = gates;
        this.here = Worlds.byId(gates.here());
        this.stars = new Starfield(9140, 1000, 600, 6, 1);
    }

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.gate.roads"), 1.3F, 0.6F);
        }
    }

    /** The colour of the world this gate stands in. */
    private int accent() {
        return GateRules.colour(here);
    }

    // ---- geometry, recomputed identically in rendering and hit-testing

    private record Spot(OpenGatesPayload.Entry entry, @Nullable World world, float x, float y) {
        boolean contains(double mx, double my) {
            var dx = mx - this.x;
            var dy = my - this.y;
            // Hit radius of 30 around the gate's centre.
            return dx * dx + dy * dy <= 900.0;
        }
    }

    private List<Spot> spots(Ui.View view, float t) {
        var spots = new ArrayList<Spot>();
        var n = gates.gates().size();
        var cx = view.width() * 0.5F;
        // The +10 must match the centre used in extractRenderState, or roads would not meet the
        // drawn gates.
        var cy = view.height() * 0.5F + 10;
        var radius = Math.min(view.width() * 0.34F, view.height() * 0.33F);

        for (var i = 0; i < n; i++) {
            var entry = gates.gates().get(i);
            // North first, the rest spaced evenly, each drifting on its own.
            var angle = -Mth.HALF_PI + (Mth.TWO_PI * i / Math.max(n, 1))
                + Mth.sin(t * 0.3F + i) * 0.02F;
            var wobble = Mth.sin(t * 0.8F + i * 1.7F) * 3F;
            spots.add(new Spot(entry, Worlds.byId(entry.world()),
                cx + Mth.cos(angle) * radius, cy + Mth.sin(angle) * radius + wobble));
        }
        return spots;
    }

    // ---- drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        var t = (Util.getMillis() - this.openedAt) / 1000F;
        var open = Ui.easeOut(t / OPEN_SECONDS);
        var leave = this.leftAt >= 0
            ? Mth.clamp((Util.getMillis() - this.leftAt) / 1000F / LEAVE_SECONDS, 0, 1) : 0F;
        if (leave >= 1) {
            this.onClose();
            return;
        }

        // fade rises over OPEN_SECONDS and falls back to zero while leaving. Every alpha below is
        // scaled by it.
        var fade = open * (1 - leave);
        gui.fill(0, 0, this.width, this.height, Ui.alpha(Ui.SPACE, fade));
        var view = Ui.begin(gui, mouseX, mouseY);

        this.stars.draw(gui, 0, 0, view.width(), view.height(), 0, t * 3, t * 20, fade * 0.7F);
        Ui.layer(gui);

        var cx = view.width() * 0.5F;
        var cy = view.height() * 0.5F + 10;
        if (leave > 0) {
            // While leaving, the whole chart shrinks toward its centre.
            var s = 1 - Ui.easeInOut(leave) * 0.9F;
            // Translating by c * (1 - s) before scaling by s keeps (cx, cy) fixed. At s = 0.5, cx
            // maps to cx * 0.5 + cx * 0.5 = cx. By the end s reaches 0.1.
            gui.pose().translate(cx * (1 - s), cy * (1 - s));
            gui.pose().scale(s, s);
        }

        var spots = spots(view, t);
        // Nothing is pointed while leaving, so hit-testing never has to allow for the shrinking
        // pose. mouseClicked relies on the same unscaled geometry.
        var pointed = this.leftAt < 0 ? pointed(spots, view) : null;
        // Entries are compared by reference. Spots are rebuilt each frame from the same list, so
        // the tick plays only when the pointer reaches a different gate, not every frame.
        if ((pointed == null ? null : pointed.entry) != this.hovered) {
            this.hovered = pointed == null ? null : pointed.entry;
            if (this.hovered != null) {
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.6F, 0.25F);
            }
        }

        drawHere(gui, cx, cy, t, fade);

        // The roads: dashed lines from the centre to each gate; the pointed one gleams.
        var giant = Math.max(Ui.width(hereName(), 1), Ui.width(Texts.map("here"), 1)) / 2F + 4;
        for (var spot : spots) {
            var dx = spot.x - cx;
            var dy = spot.y - cy;
            var length = Math.max(1, Mth.length(dx, dy));
            // Start clear of the centre's rim and its label.
            var from = rayStart(dx / length, dy / length, giant);
            // A gate inside the cleared zone gets no road at all.
            if (from >= length) {
                continue;
            }

            Ui.dashes(gui, cx + dx / length * from, cy + dy / length * from,
                spot.x, spot.y, 1, Ui.alpha(spot == pointed ? Ui.GOLD : accent(),
                    (spot == pointed ? 0.7F : 0.3F) * fade),
                5, 7, t * (spot == pointed ? 30 : 8));
        }

        Ui.layer(gui);
        for (var spot : spots) {
            drawGate(gui, spot, spot == pointed, t, fade);
        }

        Ui.layer(gui);
        drawHeader(gui, view, fade);
        if (spots.isEmpty()) {
            Ui.paragraphCentered(gui, Texts.map("gate.none"), Math.round(cx), Math.round(cy + 70),
                360, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        }
        if (pointed != null) {
            drawHint(gui, view, pointed, spots, cx, cy, giant);
        }
        Ui.end(gui);
    }

    private Component hereName() {
        return here == null ? Texts.unknown() : Texts.world(here);
    }

    /**
     * How far along a unit road to start: just past the centre's rim, and for roads
     * heading down through the name label, below that label.
     */
    private static float rayStart(float dx, float dy, float giant) {
        // Worked numbers: floor is 36.5 and cap is 39. A road going up or level only has to clear
        // the rim.
        final float cap = HERE_RIM + 5.5F;
        final float floor = HERE_RIM + 3;
        if (dy <= 0) {
            return floor;
        }

        // For a downward road, 65 / dy is how far along it the road has dropped 65 px. That is the
        // bottom of the label box clutter also uses (LABEL_TOP - 3 down to LABEL_TOP + 23). giant
        // / |dx| is where the road leaves that box sideways, so the smaller of the two is where it
        // exits.
        var catches = 65 / dy;
        if (Math.abs(dx) > 0.0001F) {
            catches = Math.min(catches, giant / Math.abs(dx));
        }
        // A road still inside the box after dropping past cap would cross the label, so it starts
        // 3 px past the exit. Straight down (dx 0, dy 1) gives 65 > 39, so the road starts at 68.
        // A road that leaves sideways sooner keeps the floor.
        return catches > cap / dy ? Math.max(floor, catches + 3) : floor;
    }

    /** The gate being stood at, in the middle of the chart. */
    private void drawHere(GuiGraphicsExtractor gui, float cx, float cy, float t, float fade) {
        var c = accent();
        Ui.centered(gui, "space/glow", cx, cy, 240, Ui.alpha(c, 0.35F * fade));
        Ui.layer(gui);
        Ui.disc(gui, cx, cy, HERE_RADIUS, Ui.alpha(0xFF0C1020, fade), 1);
        dome(gui, here, cx, cy, 64, fade);
        Ui.ring(gui, cx, cy, HERE_RADIUS - 1, HERE_RADIUS + 2, Ui.alpha(0xFF3A3F60, fade), 1);
        Ui.ring(gui, cx, cy, HERE_RADIUS + 2, HERE_RIM, Ui.alpha(c, 0.8F * fade), 1);

        // The world's name, with "here" beneath it.
        Ui.textCentered(gui, hereName(), Math.round(cx), Math.round(cy + LABEL_TOP),
            Ui.alpha(c, fade), 1);
        Ui.textCentered(gui, Texts.map("here"), Math.round(cx), Math.round(cy + LABEL_TOP + 12),
            Ui.alpha(c, 0.8F * fade), 1);
    }

    /**
     * Draws the world's portal block sprite clipped to a disc of seven sixteenths of the
     * given size, one pixel row at a time.
     */
    private static void dome(GuiGraphicsExtractor gui, @Nullable World world, float cx, float cy,
                             int size, float alpha) {
        // A gate with no known world is drawn with the earth portal sprite.
        var path = world == null ? "earth" : world.id();
        var sprite = Minecraft.getInstance().getAtlasManager()
            .getAtlasOrThrow(AtlasIds.BLOCKS)
            .getSprite(ModCommon.id("block/gate/portal_" + path));
        // radius is 28 for the 64 px centre dome, inside HERE_RADIUS 30, and 14 for a 32 px gate,
        // inside GATE_RADIUS 16.
        var radius = size * 7F / 16F;
        var x0 = Math.round(cx - size / 2.0F);
        var y0 = Math.round(cy - size / 2.0F);
        var color = Ui.alpha(0xFFFFFFFF, alpha);

        for (var y = Mth.floor(cy - radius); y < cy + radius; y++) {
            // Each row's half-width is taken at the row's middle (y + 0.5), so the disc comes out
            // symmetric.
            var span = Mth.sqrt(Math.max(0, radius * radius - Mth.square(y + 0.5F - cy)));
            var left = Math.round(cx - span);
            var right = Math.round(cx + span);
            // Rows whose rounded ends meet are skipped, which drops empty rows at the top and
            // bottom.
            if (right > left) {
                // UVs come from the same fractions of the size square as the screen pixels. The
                // sprite therefore covers the whole square and only the disc rows show it.
                var u0 = sprite.getU((left - x0) / (float) size);
                var u1 = sprite.getU((right - x0) / (float) size);
                var v0 = sprite.getV((y - y0) / (float) size);
                var v1 = sprite.getV((y + 1 - y0) / (float) size);
                gui.blit(RenderPipelines.GUI_TEXTURED, sprite.atlasLocation(),
                    left, y, u0 * UV, v0 * UV, right - left, 1,
                    Math.round((u1 - u0) * UV), Math.round((v1 - v0) * UV),
                    UV, UV, color);
            }
        }
    }

    /** One destination gate; the pointed one is drawn larger, with a halo and no label. */
    private void drawGate(GuiGraphicsExtractor gui, Spot spot, boolean pointed, float t, float fade) {
        var x = spot.x;
        var y = spot.y;
        var radius = pointed ? POINTED_RADIUS : GATE_RADIUS;
        // Coloured by the world it leads to.
        var c = spot.world == null ? Ui.SLATE : gateColor(spot.world);

        if (pointed) {
            Ui.centered(gui, "journal/halo", x, y, 64, Ui.alpha(Ui.GOLD, 0.5F * fade));
        }
        Ui.centered(gui, "space/glow", x, y, Math.round(radius * 4), Ui.alpha(c, 0.3F * fade));
        Ui.layer(gui);
        Ui.disc(gui, x, y, radius, Ui.alpha(0xFF0C1020, fade), 1);
        dome(gui, spot.world, x, y, pointed ? 36 : 32, fade);
        Ui.ring(gui, x, y, radius - 1, radius + 1.5F,
            Ui.alpha(pointed ? Ui.GOLD : 0xFF3A3F60, fade), 1);

        if (!pointed) {
            // The pointed gate has no name beneath it; its name heads the hint instead.
            Ui.textCentered(gui, name(spot), Math.round(x), Math.round(y + radius + NAME_GAP),
                Ui.alpha(Ui.TEXT, fade), 1);
        }
    }

    /** The world's name, or the raw dimension id for an unknown world. */
    private static Component name(Spot spot) {
        return spot.world == null ? Component.literal(spot.entry.dimension())
            : Texts.world(spot.world);
    }

    /** The gate takes the colour of its world. */
    private static int gateColor(World world) {
        return GateRules.colour(world);
    }

    private void drawHeader(GuiGraphicsExtractor gui, Ui.View view, float fade) {
        Ui.text(gui, Texts.map("gate.title"), 28, 18, Ui.alpha(Ui.GOLD, fade), 2);
        // An empty toll stack means travel is free.
        var toll = gates.toll().isEmpty()
            ? Texts.map("gate.free")
            : Texts.map("gate.toll", gates.toll().getCount(), gates.toll().getHoverName());
        Ui.text(gui, toll, 28, 42, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        Ui.textRight(gui, Texts.map("gate.leave", Component.literal("Esc")),
            view.width() - 24, 24, Ui.alpha(Ui.TEXT_FAINT, fade), 1);
    }

    private void drawHint(GuiGraphicsExtractor gui, Ui.View view, Spot spot, List<Spot> spots,
                          float cx, float cy, float giant) {
        var title = name(spot);
        var lore = new ArrayList<Component>();
        lore.add(Texts.map("gate.at", spot.entry.pos().getX(), spot.entry.pos().getY(),
            spot.entry.pos().getZ()));
        lore.add(Texts.map("gate.step"));
        var size = Ui.tooltipSize(title, lore, HINT_WIDTH);
        var gap = GATE_RADIUS + 3 + 6.5F; // the rings, and a breath

        // Try each direction at growing distances and keep the least cluttered placement.
        var dx = spot.x - cx;
        var dy = spot.y - cy;
        var length = Math.max(1, Mth.length(dx, dy));
        var side = dx < 0 ? -1F : 1F;
        var order = new float[][] {
            {dx / length, dy / length},   // away from the centre
            {-dx / length, -dy / length}, // toward the centre
            {side, 0},                    // sideways, outward
            {0, dy < 0 ? -1F : 1F},       // vertically, outward
            {-side, 0},                   // sideways, inward
        };

        int[] best = null;
        var score = Integer.MAX_VALUE;
        for (var direction : order) {
            for (var gap0 = 0F; gap0 <= 80; gap0 += 4) {
                // reach adds half the box's extent along the direction, so the box's near edge
                // sits about gap + gap0 from the gate's centre. gap is 25.5 px.
                var reach = gap + gap0 + Math.abs(direction[0]) * size[0] / 2
                    + Math.abs(direction[1]) * size[1] / 2;
                // Boxes stay 4 px inside the view. Math.max keeps the clamp range valid when the
                // box is larger than the view.
                var box = new int[] {
                    Mth.clamp(Math.round(spot.x + direction[0] * reach - size[0] / 2F), 4, Math.max(4, view.width() - size[0] - 4)),
                    Mth.clamp(Math.round(spot.y + direction[1] * reach - size[1] / 2F), 4, Math.max(4, view.height() - size[1] - 4)),
                    size[0], size[1],
                };

                var s = clutter(box, spot, spots, cx, cy, giant);
                // Strict < keeps the earliest candidate on ties, so earlier directions and shorter
                // distances win.
                if (s < score) {
                    score = s;
                    best = box;
                }
                if (s == 0) {
                    break;
                }
            }
            if (score == 0) {
                break;
            }
        }
        // best is always set, since the first candidate's score beats Integer.MAX_VALUE.
        Ui.tooltipAt(gui, title, Ui.GOLD, lore, HINT_WIDTH, best[0], best[1]);
    }

    /**
     * How cluttered a candidate hint box is: covering the centre gate or the pointed gate
     * counts most, then the centre's label, other gates and their names.
     */
    private static int clutter(int[] box, Spot spot, List<Spot> spots, float cx, float cy, float giant) {
        final float hull = HERE_RIM + 2;
        var c = 0;
        if (covers(box, cx, cy, hull)) {
            c += 10;
        }
        // The centre's name and "here" label.
        if (overlaps(box, cx - giant, cy + LABEL_TOP - 3,
            cx + giant, cy + LABEL_TOP + 12 + 11)) {
            c += 2;
        }
        for (var other : spots) {
            var radius = other == spot ? POINTED_RADIUS : GATE_RADIUS;
            // Covering the pointed gate weighs 10, as much as covering the centre; any other gate
            // weighs 3.
            if (covers(box, other.x, other.y, radius + 3.5F)) {
                c += other == spot ? 10 : 3;
            }
            // The names under the other gates, measured to their real width.
            if (other != spot) {
                var name = Ui.width(name(other), 1) / 2F + 2;
                var labelTop = other.y + radius + NAME_GAP - 1;
                if (overlaps(box, other.x - name, labelTop, other.x + name, labelTop + 11)) {
                    c += 1;
                }
            }
        }
        return c;
    }

    /** Whether any part of a frame sits inside a disc: the closest point is enough. */
    private static boolean covers(int[] box, float x, float y, float radius) {
        // Strict < means a box that only touches the disc's edge does not cover it.
        var px = Mth.clamp(x, box[0], box[0] + box[2]);
        var py = Mth.clamp(y, box[1], box[1] + box[3]);
        return (px - x) * (px - x) + (py - y) * (py - y) < radius * radius;
    }

    private static boolean overlaps(int[] box, float x1, float y1, float x2, float y2) {
        // Boxes whose edges only touch do not overlap.
        return box[0] < x2 && box[0] + box[2] > x1 && box[1] < y2 && box[1] + box[3] > y1;
    }

    private @Nullable Spot pointed(List<Spot> spots, Ui.View view) {
        // Where hit circles overlap, the gate earlier in the list wins.
        for (var spot : spots) {
            if (spot.contains(view.mouseX(), view.mouseY())) {
                return spot;
            }
        }
        return null;
    }

    // ---- input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean animate) {
        if (this.leftAt >= 0) {
            // Returning true still consumes the click during the zoom.
            return true; // already leaving; further clicks are ignored
        }

        var view = Ui.view(event.x(), event.y());
        var t = (Util.getMillis() - this.openedAt) / 1000F;
        var spot = pointed(spots(view, t), view);
        if (spot != null) {
            Services.NETWORK.sendToServer(new GateTravelPayload(
                this.gates.core(), spot.entry.dimension(), spot.entry.pos()));
            // Setting leftAt starts the zoom and blocks further clicks and hovering, so only one
            // travel request is sent per screen.
            this.leftAt = Util.getMillis();
            Ui.play(ModSounds.of("act.gate.go"), 0.7F, 0.8F);
            return true;
        }
        return super.mouseClicked(event, animate);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so in single player the game keeps running behind it.
        return false;
    }

    /** Screen position of the gate leading to the given world, or null if none does. */
    @Override
    public float @Nullable [] locate(String pos) {
        var t = (Util.getMillis() - this.openedAt) / 1000F;
        // Only positions are needed, so any mouse position will do. The current time keeps them
        // matching what is drawn. Gates with an unknown world never match.
        for (var spot : spots(Ui.view(0, 0), t)) {
            if (spot.world != null && spot.world.id().equals(pos)) {
                return new float[] {spot.x, spot.y};
            }
        }
        return null;
    }
}
