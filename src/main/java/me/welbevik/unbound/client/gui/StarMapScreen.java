package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.flight.PlanetBall;
import me.welbevik.unbound.client.space.OrderMarks;
import me.welbevik.unbound.client.space.mystery.BearingMap;
import me.welbevik.unbound.client.space.stellar.InterstellarScreen;
import me.welbevik.unbound.client.spectral.SpectralMarks;
import me.welbevik.unbound.network.LaunchPayload;
import me.welbevik.unbound.network.OpenStarMapPayload;
import me.welbevik.unbound.network.StationOrderMarksPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Outfit;
import me.welbevik.unbound.rocket.RocketModule;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The star map: the system laid out as a chart. Eight planets along an arc around a Sun off the
 * left edge, the Moon beside the Earth, the other moons about their planets, and the dwarf worlds
 * on their own orbits.
 *
 * <p>Picking a world selects it and draws the route from where the rocket stands. The panel lists
 * distance, gravity, what the trip needs, the fuel it costs and, where it applies, the way back.
 * LAUNCH on the panel sends the launch and slides the chart away.
 *
 * <p>Worlds you have not reached are drawn as blanks, and the tooltip says so.
 */
public class StarMapScreen extends Screen implements Chart {

    /** Planets along the arc, left to right: nearest the Sun first, as the thing actually is. */
    private static final List<String> ORDER =
            List.of("mercury", "venus", "earth", "mars", "jupiter", "saturn", "uranus", "neptune");

    /** How far each one sits off the flat line, in degrees, so the chart reads as an orbit and not a row. */
    private static final float[] ANGLES = {-25, 17, -8, 27, -17, 15, -26, 8};

    /**
     * Chart radii in pixels. Every id in ORDER plus "moon" must have an entry.
     */
    private static final Map<String, Float> SIZES = Map.of(
            "mercury", 10f, "venus", 14f, "earth", 15f, "moon", 6f,
            "mars", 12f, "jupiter", 30f, "saturn", 22f,
            "uranus", 17f, "neptune", 17f);

    /** Radius of the small moons and dwarf worlds on the chart. */
    private static final float SMALL_SIZE = 4.5f;

    /** Width of the side panel; the orbits spread over the room left of it. */
    private static final int PANEL_WIDTH = 270;

    private static final float OPEN_SECONDS = 0.4f;
    private static final float LAUNCH_SECONDS = 0.5f;

    private final OpenStarMapPayload rocket;
    /** Where the rocket stands; the route is drawn from here. */
    private final @Nullable World here;

    private final Starfield stars = new Starfield(9127L, 1000f, 600f, 8f, 4);
    private final long openedAt = Util.getMillis();
    private boolean sounded;

    /** The world whose panel is open. */
    private @Nullable World selected;
    /** When the selection was made; the route and the panel ease in from it. */
    private long selectedAt;
    /** A world under the arrow, so a sound goes when interest moves rather than every frame. */
    private @Nullable World hovered;
    /** The moons of Mars: drawn and pickable, but not destinations. */
    private static final String[] MOONLETS = {"phobos", "deimos"};

    /** Index of the picked moon of Mars, or -1. */
    private int moonlet = -1;
    /** When the launch began, or -1; the chart slides away while it eases out. */
    private long launchedAt = -1;

    public StarMapScreen(OpenStarMapPayload rocket) {
        super(Component.translatable("screen.unbound.star_map"));
        this.rocket = rocket;
        // here is null when the payload's world id matches no world. That disables the route, the
        // distance, the cost and the way back.
        this.here = Worlds.byId(rocket.here());
    }

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.map.open"), 1.5f, 0.5f);
        }
    }

    // ---- layout ---------------------------------------------------------

    /** Where the Sun hangs, in the chart's own coordinates: off the left edge. */
    private static float sunX(Ui.View view) {
        // Fixed for every view; only sunY follows the screen size.
        return -70;
    }

    private static float sunY(Ui.View view) {
        return view.height() * 0.5f + 10;
    }

    /** Eight sweeps sharing one centre: each planet rides a wider arc than the one inside it,
     *  so none of them share a radius. */
    private static float orbit(Ui.View view, int index) {
        float minimum = 150;
        float maximum = view.width() - PANEL_WIDTH - 40 - sunX(view);
        // Spreads the orbits evenly from 150 out to the room left of the panel. At width 960 the
        // outermost is 960 - 270 - 40 + 70 = 720, so each step is 570 / 7, about 81.4, and Mars
        // (index 3) sits at about 394. When that room is under 150, the outer orbits come out
        // smaller than the inner ones.
        return minimum + (maximum - minimum) * index / (ORDER.size() - 1);
    }

    /** One pickable thing: a world and where to draw it, now that everything moves. */
    private record Spot(World world, float x, float y, float radius) {
        boolean contains(double x, double y) {
            // The hit circle is the radius plus 6, but never under 14 pixels. A small world of
            // radius 4.5 therefore answers within 14, and Jupiter (30) within 36.
            float reach = Math.max(radius + 6, 14);
            return (x - this.x) * (x - this.x) + (y - this.y) * (y - this.y) <= reach * reach;
        }
    }

    // ---- geometry -------------------------------------------------------

    /** Every point the map answers to: planets, their moons, and the dwarf worlds on their own
     *  orbits. Moons circle their parents, so the map moves while you read it. */
    private List<Spot> spots(Ui.View view, float time) {
        List<Spot> out = new ArrayList<>();
        for (int i = 0; i < ORDER.size(); i++) {
            World world = Worlds.byId(ORDER.get(i));
            if (world == null) {
                continue;
            }
            float r = orbit(view, i);
            // Caps the tilt so a planet never strays more than half the height minus 96 from the
            // Sun's line. At height 480 and radius 300, asin(144 / 300) is about 0.50 rad (28.7°),
            // so every entry in ANGLES passes. A radius inside that band allows any tilt. A view
            // shorter than 192 clamps the tilt to 0 and lays the planets flat.
            float limit = (float) Math.asin(Mth.clamp((view.height() * 0.5f - 96) / r, 0, 1));
            float a = Mth.clamp(ANGLES[i] * Mth.DEG_TO_RAD, -limit, limit);
            float x = sunX(view) + Mth.cos(a) * r;
            float y = sunY(view) + Mth.sin(a) * r;
            // The map lookup unboxes, so every id in ORDER needs an entry in SIZES. Moons are
            // added after their planet so they draw over it.
            out.add(new Spot(world, x, y, SIZES.get(world.id())));
            // The Moon circles beside the Earth.
            if (world == Worlds.EARTH) {
                // At 0.25 rad/s the Moon circles in about 25 seconds, on a 36 by 15 ellipse
                // centred 8 above the Earth.
                float oa = time * 0.25f;
                out.add(new Spot(Worlds.MOON, x + Mth.cos(oa) * 36, y - 8 + Mth.sin(oa) * 15, SIZES.get("moon")));
            }
            // Europa and Io circle Jupiter.
            if (world == Worlds.JUPITER) {
                float eoa = time * 0.2f + 2.0f;
                out.add(new Spot(Worlds.EUROPA, x + Mth.cos(eoa) * 48, y + 6 + Mth.sin(eoa) * 16, SMALL_SIZE));
                float ioa = time * 0.34f + 0.6f;
                out.add(new Spot(Worlds.IO, x + Mth.cos(ioa) * 30, y + 4 + Mth.sin(ioa) * 10, SMALL_SIZE));
            }
            // Titan circles Saturn on a wide orbit.
            if (world == Worlds.SATURN) {
                float toa = time * 0.16f + 4.0f;
                out.add(new Spot(Worlds.TITAN, x + Mth.cos(toa) * 54, y + 6 + Mth.sin(toa) * 18, SMALL_SIZE));
            }
            if (world == Worlds.SATURN) {
                // Enceladus, close in.
                float sea = time * 0.3f + 0.8f;
                out.add(new Spot(Worlds.ENCELADUS, x + Mth.cos(sea) * 37, y + 3 + Mth.sin(sea) * 9, SMALL_SIZE));
            }
            // Miranda: tight in around its planet, drawn sideways - Uranus lies over, and its
            // moons turn the same way.
            if (world == Worlds.URANUS) {
                float ma = time * 0.24f + 1.0f;
                // A narrow, tall ellipse: 13 across and 36 up and down.
                out.add(new Spot(Worlds.MIRANDA, x + Mth.cos(ma) * 13, y + Mth.sin(ma) * 36, SMALL_SIZE));
            }
            // Triton: the one that travels backwards.
            if (world == Worlds.NEPTUNE) {
                // The negative rate turns Triton the other way from the other moons.
                float na = time * -0.16f + 3.0f;
                out.add(new Spot(Worlds.TRITON, x + Mth.cos(na) * 42, y - 4 + Mth.sin(na) * 18, SMALL_SIZE));
            }
        }
        // Ceres and Pluto ride their own orbits: midway between Mars and Jupiter, and just past
        // Neptune.
        float ceresR = (orbit(view, ORDER.indexOf("mars")) + orbit(view, ORDER.indexOf("jupiter"))) * 0.5f;
        // Ceres and Pluto stand still at fixed angles, just below and just above the Sun's line;
        // Pluto is 20 past Neptune's orbit.
        float ca = 0.09f;
        out.add(new Spot(Worlds.CERES, sunX(view) + Mth.cos(ca) * ceresR, sunY(view) + Mth.sin(ca) * ceresR, SMALL_SIZE));
        float px = orbit(view, ORDER.indexOf("neptune")) + 20;
        float py = -0.10f;
        out.add(new Spot(Worlds.PLUTO, sunX(view) + Mth.cos(py) * px, sunY(view) + Mth.sin(py) * px, SMALL_SIZE));
        // Charon circles Pluto.
        float ka = time * 0.3f + 1.0f;
        // Charon's centre repeats Pluto's position from the lines above.
        out.add(new Spot(Worlds.CHARON, sunX(view) + Mth.cos(py) * px + Mth.cos(ka) * 15, sunY(view) + Mth.sin(py) * px + Mth.sin(ka) * 8, SMALL_SIZE * 0.7f));
        return out;
    }

    /** A screen rectangle. */
    private record Box(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // Half-open: the right and bottom edges are outside the box.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    private Box panel(Ui.View view) {
        // The panel sits 18 in from the right edge, starts 56 down and ends 22 above the bottom.
        return new Box(view.width() - PANEL_WIDTH - 18, 56, PANEL_WIDTH, view.height() - 56 - 22);
    }

    private Box button(Box panel) {
        // The button is inset 24 on each side, 34 tall, and ends 20 above the panel's bottom.
        return new Box(panel.x + 24, panel.y + panel.h - 54, panel.w - 48, 34);
    }

    private boolean known(World world) {
        // A world with no progress key, or a small world, is always known. Any other is known only
        // once its progress is held.
        return world.progress() == null || small(world) || ClientProgress.get().has(world.progress());
    }

    /**
     * Small worlds count as known without being reached. The rule lives in {@link SmallWorlds#is}.
     */
    private static boolean small(World world) {
        return SmallWorlds.is(world);
    }

    private Worlds.@Nullable Refusal refusal(World world) {
        // With no known starting world, every destination is refused as HERE.
        return here == null
                ? Worlds.Refusal.HERE
                : Worlds.refusal(here, world, rocket.tier(), rocket.mounted(), rocket.fuel(), rocket.charge(), ClientProgress.get());
    }

    /** The way back as the panel words it, and which of it is OK. */
    private record Back(Component text, boolean ok) {
    }

    private List<Back> wayBack(World world, int fuelSpent) {
        List<Back> lines = new ArrayList<>();
        Outfit kit = rocket.mounted();
        RocketTier tier = rocket.tier();
        if (here == null) {
            return lines;
        }
        // Without landing gear there is no flight back, only the capsule.
        if (!kit.has(RocketModule.LANDING_GEAR)) {
            lines.add(new Back(Texts.map("return.capsule"), false));
            return lines;
        }
        // A hub needs no return lines.
        if (world.hub()) {
            return lines;
        }
        int cost = kit.cost(world, here);
        // Checks the fuel left after the outbound cost, not the fuel in the tank now.
        boolean enough = rocket.fuel() - fuelSpent >= cost;
        lines.add(new Back(
                Texts.map(enough ? "return.enough" : "return.short", rocket.fuel() - fuelSpent, cost),
                enough));
        // The cells that bring you home are spent before you leave: budget the whole trip.
        if (rocket.charge() - tier.spends(here, world) < tier.spends(world, here)
                && !kit.has(RocketModule.SOLAR_ARRAY)) {
            lines.add(new Back(Texts.map("return.cell"), false));
        }
        // The pad warning appears only when there is no return stage and the world's landing has
        // not been reached.
        if (!kit.has(RocketModule.RETURN_STAGE) && !ClientProgress.get().has(world.landingId())) {
            lines.add(new Back(Texts.map("return.pad"), false));
        }
        return lines;
    }

    // ---- drawing --------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        float elapsed = (Util.getMillis() - openedAt) / 1000f;
        float open = Ui.easeOut(elapsed / OPEN_SECONDS);
        // The launch runs 0 to 1 over LAUNCH_SECONDS; launchedAt of -1 holds it at 0.
        float launch = launchedAt < 0 ? 0 : Mth.clamp((Util.getMillis() - launchedAt) / 1000f / LAUNCH_SECONDS, 0, 1);
        // When the half-second slide ends, the screen closes, and the frame draws nothing more.
        if (launch >= 1) {
            onClose();
            return;
        }

        // A dark backdrop that fades in on opening and out with the launch.
        graphics.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, open * (1 - launch)));

        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        // The launch: the chart slides down off the screen.
        if (launch > 0) {
            graphics.pose().translate(0, Ui.easeInOut(launch) * view.height());
        }
        // The field pans while the screen is open, so the dark is travelling and never arriving.
        stars.draw(graphics, 0, 0, view.width(), view.height(), elapsed * 3f, 0, elapsed * 20, open);
        Ui.layer(graphics);

        // The moons move with time, so the spots are worked out every frame.
        List<Spot> all = spots(view, elapsed);
        // Nothing can be pointed at during the launch, so no hover sound, halo or tooltip plays
        // over the slide.
        Spot pointed = launchedAt < 0 ? pointed(all, view) : null;
        // The hover sound fires only when the world under the arrow changes, not every frame it
        // stays there.
        if ((pointed == null ? null : pointed.world()) != hovered) {
            hovered = pointed == null ? null : pointed.world();
            if (hovered != null) { // a sound only when a world comes under the arrow
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.6f, 0.25f);
            }
        }
        drawSun(graphics, view, elapsed, open);
        drawOrbits(graphics, view, open);
        Ui.layer(graphics);
        drawRoute(graphics, all, elapsed);
        // Bearing marks, placed against the spots by world id.
        BearingMap.draw(graphics, view, elapsed, open, id -> all.stream()
                .filter(o -> o.world().id().equals(id)).findFirst()
                .map(o -> new float[] {o.x(), o.y()}).orElse(null), sunX(view), sunY(view),
                orbit(view, ORDER.size() - 1));
        Ui.layer(graphics);
        for (Spot spot : all) {
            drawWorld(graphics, spot, pointed == spot, elapsed, open);
        }
        drawMoonlets(graphics, all, view, elapsed, open);
        Ui.layer(graphics); // the moon marks have to settle over their planets too
        // Order marks: a small pulsing diamond beside each marked world.
        int riding = 0;
        for (StationOrderMarksPayload.Mark mark : OrderMarks.all()) {
            for (Spot spot : all) {
                // Marks with an empty world id are skipped. riding counts diamonds across every
                // world, not per world, so it sets both the pulse phase and the sideways slot.
                // Slots step 9 pixels and wrap every three: the fourth diamond lands on the first.
                if (!mark.world().isEmpty() && spot.world().id().equals(mark.world())) {
                    float mx = spot.x() + spot.radius() + 8 + (riding % 3) * 9f;
                    float my = spot.y() - spot.radius() - 6;
                    float pulse = 0.65f + 0.35f * Mth.sin(elapsed * 4 + riding);
                    // The mark colour carries no alpha, so full opacity is forced on before the
                    // pulse (0.3 to 1.0) and the opening fade scale it.
                    int c = Ui.alpha(0xFF000000 | mark.color(), pulse * open);
                    Ui.line(graphics, mx, my - 5, mx + 4, my, 1.5f, c);
                    Ui.line(graphics, mx + 4, my, mx, my + 5, 1.5f, c);
                    Ui.line(graphics, mx, my + 5, mx - 4, my, 1.5f, c);
                    Ui.line(graphics, mx - 4, my, mx, my - 5, 1.5f, c);
                    Ui.disc(graphics, mx, my, 1.5f, c, 1);
                    riding++;
                }
            }
        }
        Ui.layer(graphics);
        drawHeader(graphics, view, open);
        InterstellarScreen.tab(graphics, view, open);
        drawPanel(graphics, view, elapsed, open);
        if (pointed != null) {
            drawHint(graphics, view, pointed.world());
        }
        Ui.end(graphics);
    }

    /** Where each moon of Mars sits: the inner one fast and close, the far one slow. */
    private static float @Nullable [] moonletAt(List<Spot> all, float time, int index) {
        for (Spot spot : all) {
            if (spot.world() == Worlds.MARS) {
                // The inner moon turns at 0.5 rad/s, 9 beyond Mars' edge. The outer turns at 0.2
                // rad/s, 17 beyond. With Mars at 12 that puts them 21 and 29 out across, and half
                // that up and down.
                float angle = index == 0 ? time * 0.5f : time * 0.2f + 1.7f;
                float reach = spot.radius() + (index == 0 ? 9 : 17);
                return new float[] {spot.x() + Mth.cos(angle) * reach,
                        spot.y() + Mth.sin(angle) * reach * 0.5f};
            }
        }
        return null;
    }

    private int moonletPointed(List<Spot> all, Ui.View view, float time) {
        // Until Mars is known, its moons can be neither seen nor picked.
        if (!known(Worlds.MARS)) {
            return -1;
        }
        for (int i = 0; i < MOONLETS.length; i++) {
            float[] at = moonletAt(all, time, i);
            // A moon answers within 6 pixels on each axis: a 12 by 12 square, not a circle.
            if (at != null && Math.abs(view.mouseX() - at[0]) < 6 && Math.abs(view.mouseY() - at[1]) < 6) {
                return i;
            }
        }
        return -1;
    }

    private void drawMoonlets(GuiGraphicsExtractor graphics, List<Spot> all, Ui.View view, float time, float open) {
        if (!known(Worlds.MARS)) {
            return;
        }
        int pointed = launchedAt < 0 ? moonletPointed(all, view, time) : -1;
        for (int i = 0; i < MOONLETS.length; i++) {
            float[] at = moonletAt(all, time, i);
            if (at == null) {
                continue;
            }
            boolean here = moonlet == i;
            boolean lit = here || pointed == i;
            Ui.disc(graphics, at[0], at[1], i == 0 ? 2.4f : 2, Ui.alpha(i == 0 ? 0xFFB8A090 : 0xFFD0C4B0, open), 1);
            if (here) {
                Ui.ring(graphics, at[0], at[1], 5, 6.2f, Ui.GOLD, 1);
            }
            if (lit) { // the name only while the moon is picked or pointed at
                Ui.textCentered(graphics, Component.translatable("space.unbound.body." + MOONLETS[i]),
                        Math.round(at[0]), Math.round(at[1] - 16), Ui.alpha(here ? Ui.GOLD : Ui.TEXT, open), 1);
            }
        }
    }

    /**
     * The panel for a picked moon of Mars: a halo, the drawn body, the name, its composition and
     * facts. No launch: the moon is not a destination, and the panel says so.
     */
    private void drawMoonletPanel(GuiGraphicsExtractor graphics, Box box, int cx, float elapsed) {
        String id = MOONLETS[moonlet];
        Ui.centered(graphics, "journal/halo", cx, box.y + 96, 150, Ui.alpha(Ui.VIOLET, 0.3f));
        Ui.layer(graphics);
        // A lumpy body from two overlapping discs, with a few dark craters.
        int core = moonlet == 0 ? 0xFF8A7868 : 0xFFA89C8C;
        Ui.disc(graphics, cx, box.y + 96, 30, core, 1);
        Ui.disc(graphics, cx + 9, box.y + 104, 24, core, 1);
        Ui.disc(graphics, cx - 12, box.y + 90, moonlet == 0 ? 11 : 5, Ui.alpha(0xFF000000, 0.35f), 1);
        Ui.disc(graphics, cx + 14, box.y + 110, 5, Ui.alpha(0xFF000000, 0.3f), 1);
        Ui.disc(graphics, cx + 6, box.y + 84, 3, Ui.alpha(0xFF000000, 0.3f), 1);
        Ui.layer(graphics);

        int y = box.y + 172;
        Ui.textCentered(graphics, Component.translatable("space.unbound.body." + id), cx, y, Ui.GOLD, 2);
        y += 28;
        int left = box.x + 26;
        int right = box.x + box.w - 26;
        Component line = SpectralMarks.line(id);
        if (line != null) {
            y = Ui.row(graphics, SpectralMarks.title(),
                    line, left, right, y, SpectralMarks.color(id));
            y = SpectralMarks.drawComposition(graphics, id, left, y, right - left, false);
        }
        y = Ui.row(graphics, Texts.map("needs"), Texts.map("needs.ship"), left, right, y, Ui.RED);
        y += 4;
        y += Ui.paragraph(graphics, Texts.map("refusal.no_route"), left, y, right - left, Ui.RED, 1);
        Ui.paragraph(graphics, Texts.guide("node.body." + id + ".facts"), left, y + 10, right - left, Ui.TEXT_FAINT, 1);
    }

    private @Nullable Spot pointed(List<Spot> all, Ui.View view) {
        Spot closest = null;
        for (Spot spot : all) {
            // Of several overlapping hits, the smallest radius wins. A moon's hit circle lies
            // inside its planet's, so without this the moon could never be pointed at.
            if (spot.contains(view.mouseX(), view.mouseY()) && (closest == null || spot.radius() < closest.radius())) {
                closest = spot;
            }
        }
        return closest;
    }

    /** The Sun, off the left edge, with a glow that slowly breathes. */
    private void drawSun(GuiGraphicsExtractor graphics, Ui.View view, float time, float open) {
        float cx = sunX(view);
        float cy = sunY(view);
        float shimmer = 0.5f + 0.5f * Mth.sin(time * 1.3f);
        // The glow breathes between 512 and 536 pixels.
        int reach = Math.round(512 + 24 * shimmer);
        Ui.centered(graphics, "space/glow", cx, cy, reach, Ui.alpha(0xFFFFB040, 0.55f * open));
        Ui.layer(graphics);
        PlanetBall.of("sun", "map", 256)
                .draw(graphics, cx, cy, 118, time * 0.01f);
    }

    private void drawOrbits(GuiGraphicsExtractor g, Ui.View view, float o) {
        for (int i = 0; i < ORDER.size(); i++) {
            World w = Worlds.byId(ORDER.get(i));
            // An orbit is lit only when the rocket's tier reaches the planet and the planet is
            // known; an id with no world stays dim.
            boolean lit = w != null && rocket.tier().reaches(w.tier()) && known(w);
            // Each orbit is an arc around the Sun that opens with the screen; reachable ones are lit.
            float spread = 0.62f * o; // radians, each side of the sun
            int blue = lit ? Ui.GOLD : Ui.SLATE;
            Ui.arc(g, sunX(view), sunY(view), orbit(view, i),
                    Mth.HALF_PI - spread, Mth.HALF_PI + spread, 1f, Ui.alpha(blue, lit ? 0.4f : 0.3f));
        }
    }

    private void drawRoute(GuiGraphicsExtractor graphics, List<Spot> all, float time) {
        if (selected == null || here == null || selected == here) {
            return;
        }
        Spot from = null;
        Spot to = null;
        for (Spot spot : all) {
            if (spot.world() == here) {
                from = spot;
            }
            if (spot.world() == selected) {
                to = spot;
            }
        }
        if (from == null || to == null) {
            return;
        }
        float dx = to.x() - from.x();
        float dy = to.y() - from.y();
        float length = Mth.length(dx, dy);
        // Earth (15) and the Moon (6) need more than 29 pixels between centres before the route is
        // drawn.
        if (length < from.radius() + to.radius() + 8) {
            return; // too close together: the line would be drawn under the spheres
        }
        dx /= length;
        dy /= length;
        // The route grows over 400 ms. It starts 5 beyond the home world's edge and ends 5 short
        // of the target's.
        float settle = Ui.easeOut((Util.getMillis() - selectedAt) / 400f);
        float startAt = from.radius() + 5;
        float endAt = startAt + (length - to.radius() - 5 - startAt) * settle;
        int colour = refusal(selected) == null ? Ui.CYAN : Ui.RED;
        Ui.dashes(graphics, from.x() + dx * startAt, from.y() + dy * startAt,
                from.x() + dx * endAt, from.y() + dy * endAt, 2, colour, 8, 6, time * 30);
    }

    private void drawWorld(GuiGraphicsExtractor graphics, Spot spot, boolean pointed, float elapsed, float open) {
        World world = spot.world();
        boolean known = known(world);
        Worlds.Refusal refusal = refusal(world);
        boolean chosen = world == selected;
        float x = spot.x();
        float y = spot.y();
        // Worlds grow from 40% to full size as the screen opens, and swell 12% when pointed at.
        float radius = spot.radius() * (0.4f + 0.6f * open) * (pointed ? 1.12f : 1);

        if (chosen || pointed) {
            Ui.centered(graphics, "journal/halo", x, y, Math.round(radius * 4.4f),
                    Ui.alpha(chosen ? Ui.GOLD : Ui.CYAN, chosen ? 0.6f : 0.4f));
        }
        if (known) {
            PlanetBall.of(world.id(), "map", 128)
                    .draw(graphics, x, y, radius, elapsed * 0.02f + world.orbit());
        } else {
            // A world you have not reached is a blank disc with a question mark.
            Ui.disc(graphics, x, y, radius, 0xFF1C2034, 1);
            Ui.ring(graphics, x, y, radius - 1.5f, radius, Ui.alpha(Ui.SLATE, 0.9f), 1);
            Ui.centered(graphics, "journal/icon/unknown", x, y, Math.max(12, Math.round(radius * 1.4f)), Ui.alpha(0xFFFFFFFF, 0.7f));
        }
        Ui.layer(graphics);

        if (world == here) {
            float scan = 0.5f + 0.5f * Mth.sin(elapsed * 3);
            Ui.ring(graphics, x, y, radius + 4 + scan * 2, radius + 5.5f + scan * 2, Ui.alpha(Ui.CYAN, 0.9f - 0.4f * scan), 1);
        }
        if (chosen) {
            // Four arcs spin around the picked world.
            float spin = elapsed * 1.2f;
            // Saturn's arcs sit outside its rings, at 2.5 times its radius.
            float ring = radius * (world == Worlds.SATURN ? 2.5f : 1) + 8;
            for (int i = 0; i < 4; i++) {
                float a = spin + i * Mth.HALF_PI;
                Ui.arc(graphics, x, y, ring, a, a + 0.9f, 2, Ui.GOLD);
            }
        }
        // The lock appears only on known worlds refused for a reason other than HERE.
        if (known && refusal != null && refusal != Worlds.Refusal.HERE) {
            Ui.centered(graphics, "journal/lock", x + radius * 0.8f + 4, y + radius * 0.8f + 2, 16, 0xFFFFFFFF);
        }
        if (known) {
            spectrumBadge(graphics, world, x + radius * 0.8f + 3, y - radius * 0.8f - 9, open);
        }

        Component label = known ? Texts.world(world) : Texts.unknown();
        int labelColour = world == here ? Ui.CYAN
                : chosen ? Ui.GOLD
                : known && refusal == null ? Ui.TEXT : Ui.TEXT_FAINT;
        if (world == Worlds.MOON || small(world)) {
            // Moons and small worlds are named only when pointed at, picked, or where the rocket is.
            if (pointed || chosen || world == here) {
                Ui.textCentered(graphics, label, Math.round(x), Math.round(y - radius - 16), Ui.alpha(labelColour, open), 1);
            }
        } else {
            Ui.textCentered(graphics, label, Math.round(x), Math.round(y + radius * (world == Worlds.SATURN ? 1.5f : 1) + 8), Ui.alpha(labelColour, open), 1);
            if (world == here) {
                Ui.textCentered(graphics, Texts.map("here"), Math.round(x), Math.round(y + radius * (world == Worlds.SATURN ? 1.5f : 1) + 20), Ui.alpha(Ui.CYAN, 0.8f * open), 1);
            }
        }
    }

    /**
     * A small framed badge for a world with a spectral reading: bars in the world's colour for a
     * full reading (kind 2), a flat line otherwise.
     */
    private static void spectrumBadge(GuiGraphicsExtractor g, World world,
                                      float x, float y, float open) {
        int kind = SpectralMarks.badge(world.id());
        if (kind == 0) {
            return;
        }
        int px = Math.round(x);
        int py = Math.round(y);
        // Kind 2 gets a brighter frame and colour bars; any other nonzero kind gets a dim flat
        // line.
        int line = Ui.alpha(kind == 2 ? Ui.SLATE : Ui.TEXT_FAINT, (kind == 2 ? 0.95f : 0.6f) * open);
        int ink = Ui.alpha(0xFF0A0E1C, 0.85f * open);
        // The plate and its one-pixel frame.
        g.fill(px, py, px + 13, py + 9, ink);
        g.fill(px, py, px + 13, py + 1, line);
        g.fill(px, py + 8, px + 13, py + 9, line);
        g.fill(px, py, px + 1, py + 9, line);
        g.fill(px + 12, py, px + 13, py + 9, line);
        if (kind == 2) {
            int quartz = SpectralMarks.color(world.id());
            int[] bx = {2, 5, 7, 10};
            int[] by = {5, 3, 6, 2}; // bar heights above the baseline
            for (int i = 0; i < bx.length; i++) {
                // Each bar is one pixel wide and rises from the baseline at py + 7.
                g.fill(px + bx[i], py + 7 - by[i], px + bx[i] + 1, py + 7, Ui.alpha(quartz, open));
            }
        } else {
            g.fill(px + 3, py + 6, px + 10, py + 7, Ui.alpha(Ui.TEXT_FAINT, 0.5f * open));
        }
    }

    // ---- panels ---------------------------------------------------------

    private void drawHeader(GuiGraphicsExtractor g, Ui.View v, float o) {
        Ui.text(g, Texts.map("title"), 28, 18, Ui.alpha(Ui.GOLD, o), 2);
        Ui.text(g, Texts.map("rocket", Texts.name(rocket.tier()), rocket.fuel(),
                rocket.mounted().tank(rocket.tier()), rocket.charge(), rocket.mounted().cells(rocket.tier())),
                28, 42, Ui.alpha(Ui.TEXT_DIM, o), 1);
        Ui.textRight(g, Texts.map("leave", Component.literal("Esc")), v.width() - 24, 24, Ui.alpha(Ui.TEXT_FAINT, o), 1);
    }

    private void drawPanel(GuiGraphicsExtractor g, Ui.View v, float elapsed, float o) {
        Box b = panel(v);
        // The panel arrives from the right edge rather than blinking into existence.
        g.pose().pushMatrix();
        g.pose().translate((1 - o) * 60, 0);
        Ui.sprite(g, "journal/panel", b.x, b.y, b.w, b.h);
        int cx = b.x + b.w / 2;

        // A picked moon of Mars gets its own panel.
        if (selected == null && moonlet >= 0) {
            // The moon panel shows only while no world is picked; clicks keep the two exclusive.
            drawMoonletPanel(g, b, cx, elapsed);
            g.pose().popMatrix();
            return;
        }
        if (selected == null) {
            Ui.centered(g, "journal/halo", cx, b.y + 110, 150, Ui.alpha(Ui.CYAN, 0.25f + 0.1f * Mth.sin(elapsed * 2)));
            Ui.centered(g, "journal/icon/unknown", cx, b.y + 110, 48, Ui.alpha(0xFFFFFFFF, 0.5f));
            Ui.paragraphCentered(g, Texts.map("choose"), cx, b.y + 190, b.w - 60, Ui.TEXT_DIM, 1);
            g.pose().popMatrix();
            return;
        }

        World world = selected;
        // The card settles, like every other pick on this screen.
        float settle = Ui.easeOut((Util.getMillis() - selectedAt) / 300f);
        boolean giant = world == Worlds.SATURN || world == Worlds.URANUS;
        Worlds.Refusal refusal = refusal(world);
        // No fuel is counted when there is no trip to make or the trip is refused.
        int fuelSpent = here == null || world == here || refusal != null ? 0 : rocket.mounted().cost(here, world);
        List<Back> back = here == null || world == here || refusal != null
                ? List.of()
                : wayBack(world, fuelSpent);
        // The whole panel rides up to fit what has to be said about it.
        int extra = lift(b, world, back, refusal);
        // Shrinks the art as the panel lifts. At the full 60, rise is 1 - 60 / 116, about 0.48:
        // the halo drops from 190 to about 92, the art rises 30 and the text rises 60.
        float rise = 1f - extra / 116f;
        int artTop = b.y + 96 - extra / 2;
        Ui.centered(g, "journal/halo", cx, artTop, Math.round(190 * rise), Ui.alpha(Ui.VIOLET, 0.3f));
        Ui.layer(g);
        PlanetBall.of(world.id(), "panel", 256).draw(
                g, cx, artTop, (giant ? 34 : 58) * rise * (0.7f + 0.3f * settle), elapsed * 0.03f);
        Ui.layer(g);

        int y = b.y + 172 - extra;
        Ui.textCentered(g, Texts.world(world), cx, y, Ui.GOLD, 2);
        y += 28;
        int left = b.x + 26;
        int right = b.x + b.w - 26;
        if (here != null && world != here) {
            y = Ui.row(g, Texts.map("distance"), distance(here.kilometres(world)), left, right, y, Ui.TEXT);
        }
        y = Ui.row(g, Texts.map("gravity"), Component.literal(Texts.decimal(world.gravity()) + " g"), left, right, y, Ui.TEXT);
        Component spectrum = SpectralMarks.line(world.id());
        if (spectrum != null) {
            y = Ui.row(g, SpectralMarks.title(), spectrum, left, right, y,
                    SpectralMarks.color(world.id()));
            y = SpectralMarks.drawComposition(g, world.id(), left, y, right - left, false);
        }
        y = small(world)
                ? Ui.row(g, Texts.map("needs"), Texts.map("needs.ship"), left, right, y, Ui.RED)
                : Ui.row(g, Texts.map("needs"), Texts.name(world.tier()), left, right, y,
                        rocket.tier().reaches(world.tier()) ? Ui.TEXT : Ui.RED);
        if (here != null && world != here) {
            int cost = rocket.mounted().cost(here, world);
            y = Ui.row(g, Texts.map("cost"), Texts.map("of", cost, rocket.fuel()), left, right, y, cost <= rocket.fuel() ? Ui.TEXT : Ui.RED);
            // Way-back lines appear only for a launch that would be allowed.
            if (refusal == null) {
                for (Back line : back) {
                    y += 4;
                    y += Ui.paragraph(g, line.text(), left, y, right - left, line.ok() ? Ui.CYAN : Ui.GOLD, 1);
                }
            }
        }
        if (refusal != null) {
            y += 4;
            y += Ui.paragraph(g, Texts.map("refusal." + refusal.name().toLowerCase(Locale.ROOT)), left, y, right - left, Ui.RED, 1);
        }

        // The facts, only when they fit above the button.
        MutableComponent notes = Texts.guide("node.body." + world.id() + ".facts");
        // The facts are dropped whole, not clipped, when they would reach within 12 pixels of the
        // button.
        int room = button(b).y - 12 - (y + 10);
        if (Ui.paragraphHeight(notes, right - left, 1) <= room) {
            Ui.paragraph(g, notes, left, y + 10, right - left, Ui.TEXT_FAINT, 1);
        }

        Box launch = button(b);
        // Launch lights only for an unrefused world, and not again once a launch has begun.
        boolean ready = refusal == null && launchedAt < 0;
        boolean hot = ready && launch.contains(v.mouseX(), v.mouseY());
        Ui.sprite(g, ready ? hot ? "journal/tab_hover" : "journal/tab_selected" : "journal/tab", launch.x, launch.y, launch.w, launch.h);
        if (ready) {
            // A breathing bar along the bottom of the button.
            float beat = 0.5f + 0.5f * Mth.sin(elapsed * 4);
            g.fill(launch.x + 3, launch.y + launch.h - 5, launch.x + launch.w - 3, launch.y + launch.h - 3,
                    Ui.alpha(Ui.GOLD, 0.35f + 0.4f * beat));
        }
        Ui.textCentered(g, Texts.map("launch"), cx, launch.y + 10, ready ? Ui.GOLD : Ui.TEXT_FAINT, 2);
        g.pose().popMatrix();
    }

    /** Kilometres below a million, millions of kilometres above. */
    private static Component distance(long km) {
        // The switch is at one million: 999,999 shows in kilometres, and 1,500,000 rounds to 2
        // million.
        return km < 1_000_000
                ? Texts.map("km", Texts.grouped(km))
                : Texts.map("mkm", Texts.grouped(Math.round(km / 1e6)));
    }

    /** How far the panel art rises, up to 60 pixels, to make room for the text below it. */
    private int lift(Box box, World world, List<Back> back, Worlds.@Nullable Refusal refusal) {
        int text = box.w - 52;
        // Estimates the panel text height before drawing: a 200 pixel base plus 17 per row. The
        // rows are distance and cost (only for a trip), gravity and needs, and the spectrum line.
        // A trip with a spectrum comes to 200 + 5 × 17 = 285.
        int lines = 200 + ((here == null || world == here ? 0 : 2) + 2 + (SpectralMarks.line(world.id()) != null ? 1 : 0)) * 17; // 17 pixels per row
        for (Back line : back) {
            lines += 4 + Ui.paragraphHeight(line.text(), text, 1);
        }
        if (refusal != null) {
            lines += 4 + Ui.paragraphHeight(Texts.map("refusal." + refusal.name().toLowerCase(Locale.ROOT)), text, 1);
        }
        // The room runs from the panel top to 8 above the button. With a view 480 high the button
        // top is 404, so the room is 404 - 8 - 56 = 340, and 285 pixels of text need no lift.
        int room = button(box).y - 8 - (box.y);
        return Mth.clamp(lines - room, 0, 60);
    }

    private void drawHint(GuiGraphicsExtractor g, Ui.View v, World world) {
        if (!known(world)) {
            Ui.tooltip(g, v, Texts.unknown(), Ui.TEXT_DIM, List.of(Texts.map("refusal.unknown")), 220, panel(v).x);
            return;
        }
        Worlds.Refusal refusal = refusal(world);
        List<Component> hint = new ArrayList<>();
        if (world == here) {
            hint.add(Texts.map("here"));
        } else if (refusal != null) {
            hint.add(Texts.map("refusal." + refusal.name().toLowerCase(Locale.ROOT)));
        } else if (here != null) {
            hint.add(Texts.map("cost_short", rocket.mounted().cost(here, world)));
        }
        Ui.tooltip(g, v, Texts.world(world), refusal == null ? Ui.GOLD : Ui.TEXT, hint, 220, panel(v).x);
    }

    // ---- targets and the launch -----------------------------------------

    /** Screen position of a named target: the launch button, a moon of Mars, or a world by id. */
    @Override
    public float @Nullable [] locate(String key) {
        // Only the view's size matters here; the mouse position is unused.
        Ui.View v = Ui.view(0, 0);
        if (key.equals("launch")) {
            Box b = button(panel(v));
            return new float[] {b.x + b.w / 2f, b.y + b.h / 2f};
        }
        // Uses the same clock as drawing, so a located moon matches where it is drawn this frame.
        float t = (Util.getMillis() - openedAt) / 1000f;
        for (int i = 0; i < MOONLETS.length; i++) {
            if (MOONLETS[i].equals(key)) {
                return moonletAt(spots(v, t), t, i);
            }
        }
        for (Spot spot : spots(v, t)) {
            if (spot.world().id().equals(key)) {
                return new float[] {spot.x(), spot.y()};
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Clicks are swallowed while the launch slides, so nothing can be picked or launched
        // twice.
        if (launchedAt >= 0) {
            return true;
        }
        Ui.View v = Ui.view(event.x(), event.y());
        // The interstellar tab opens its own screen.
        if (InterstellarScreen.onTab(v)) {
            minecraft.gui.setScreen(new InterstellarScreen(this));
            return true;
        }
        float t = (Util.getMillis() - openedAt) / 1000f;
        Box panel = panel(v);
        // The launch button is tested first; a refused launch only plays the deny sound.
        if (selected != null && button(panel).contains(v.mouseX(), v.mouseY())) {
            if (refusal(selected) == null) {
                launch(selected);
            } else {
                Ui.play(ModSounds.of("act.map.deny"), 0.6f, 0.6f);
            }
            return true;
        }
        // The moons of Mars are tested before the worlds. Mars' hit reach is 18, and the inner
        // moon can sit closer than that because its orbit is squashed vertically. If Mars were
        // tested first, the moon would be unreachable.
        int moon = moonletPointed(spots(v, t), v, t);
        if (moon >= 0) {
            moonlet = moon;
            selected = null;
            Ui.play(ModSounds.of("act.map.deny"), 0.7f, 0.7f); // a low tick: picked, nowhere to go
            return true;
        }
        Spot pick = pointed(spots(v, t), v);
        if (pick != null && known(pick.world())) {
            moonlet = -1; // a world and a moon are never picked together
            // Clicking the picked world again neither restarts the route's settle nor replays the
            // sound.
            if (pick.world() != selected) {
                selected = pick.world();
                selectedAt = Util.getMillis();
                Ui.play(refusal(selected) == null ? ModSounds.of("act.map.pick") : ModSounds.of("act.map.deny"),
                        refusal(selected) == null ? 1.2f : 0.7f, 0.7f);
            }
            return true;
        }
        // A click on an unknown world is consumed with a deny sound instead of falling through.
        if (pick != null) {
            Ui.play(ModSounds.of("act.map.deny"), 0.6f, 0.6f); // an unknown world cannot be picked
            return true;
        }
        // Clicks on empty chart fall through to the default handling.
        return super.mouseClicked(event, doubled);
    }

    /** Starts the launch animation and asks the server to launch toward the world. */
    private void launch(World world) {
        launchedAt = Util.getMillis();
        Ui.play(ModSounds.of("act.map.launch"), 0.8f, 0.9f);
        // Only the rocket core and the world id are sent; the launch itself is left to the server.
        Services.NETWORK.sendToServer(new LaunchPayload(rocket.core(), world.id()));
    }

    /** No default background: the chart draws its own. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the chart is open.
        return false;
    }
}
