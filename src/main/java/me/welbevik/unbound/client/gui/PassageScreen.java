/*
 * A client screen that shows the worlds of a rocket's route around a hub, lets the player pick a
 * destination and launch to it. Each frame, `spots`, `panel` and `button` recompute the layout
 * from the view and the time since opening, and the click handler and `locate` reuse the same
 * methods, so hit tests follow what is drawn. The fields `selected`, `selectedAt`, `hovered` and
 * `launchedAt` are the state shared between rendering and clicks. A valid click on the launch
 * button sends a `LaunchPayload` to the server, sets `launchedAt`, and the render pass then slides
 * the map away and closes the screen once the launch animation has run.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.network.LaunchPayload;
import me.welbevik.unbound.network.OpenStarMapPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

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
 * The passage map: the worlds along a rocket's route, laid out around the hub, with a
 * panel on the right describing the chosen destination and a button to launch there.
 */
public class PassageScreen extends Screen implements Chart
{

    /**
     * Used both for the panel's width and to shrink the span the worlds are spread over, so
     * widening it moves the worlds left as well.
     */
    private static final int PANEL_WIDTH = 270;
    /**
     * The opening fade and grow reach their end after this many seconds: `now / OPEN_SECONDS` is
     * passed to `easeOut`.
     */
    private static final float OPEN_SECONDS = 0.4F;
    /**
     * Launch progress is elapsed seconds divided by this, clamped to 1, and the screen closes when
     * it reaches 1.
     */
    private static final float LAUNCH_SECONDS = 0.5F;
    /**
     * Base radius of every non-hub spot; the hub uses 30 instead.
     */
    private static final float WORLD = 34F;

    /**
     * Every cost, refusal, fuel and charge reading on this screen is taken from this one payload
     * object.
     */
    private final OpenStarMapPayload rocket;
    private final Route route;
    /**
     * Nullable. When null, `refusal` answers `HERE` for every world, no route line is drawn, and
     * the cost rows are skipped.
     */
    private final @Nullable World here;
    /**
     * The route's first world flagged as hub, or else its first world.
     */
    private final World hub;
    /**
     * Non-hub, non-ship-only worlds in route order. Only the first four get a place on screen.
     */
    private final List<World> worlds;
    private final Starfield stars;

    /**
     * Zero point of the animation clock `now`, in milliseconds.
     */
    private final long openedAt = Util.getMillis();
    /**
     * `init` can run more than once for the same screen, for example on a resize, so this flag
     * keeps the opening sound to a single play.
     */
    private boolean sounded;
    /**
     * Only known worlds are ever stored here, because `mouseClicked` checks `known` before
     * selecting.
     */
    private @Nullable World selected;
    /**
     * Time of the last change of `selected`. It drives both the route's growth and the panel's
     * grow-in.
     */
    private long selectedAt;
    /**
     * The world under the pointer on the last frame. It exists only to detect changes so the hover
     * sound plays once per change.
     */
    private @Nullable World hovered;
    /** When the launch began; {@code -1} before that. */
    private long launchedAt = - 1L;

    public PassageScreen(final OpenStarMapPayload rocket)
    {
        super(Component.translatable("screen.unbound.passage." + rocket.tier().route().id()));
        this.rocket = rocket;
        this.route = rocket.tier().route();
        this.here = Worlds.byId(rocket.here());
        final List<World> along = Worlds.along(route);
        // `along.getFirst()` is evaluated before `orElse` runs, so the route must hold at least
        // one world even when a hub exists.
        this.hub = along.stream().filter(World::hub).findFirst().orElse(along.getFirst());
        this.worlds = along.stream().filter(w -> !w.hub() && !Worlds.shipOnly(w)).toList();
        // The seed, size and density arguments differ per route. They are passed as they stand.
        this.stars = new Starfield(route == Route.RIFT ? 9131L : 9132L, 1000F, 600F,
                route == Route.RIFT ? 10F : 3F, route == Route.RIFT ? 3 : 0);
    }

    @Override
    protected void init()
    {
        // Guard against replaying the opening sound on later `init` calls.
        if (!sounded)
        {
            sounded = true;
            Ui.play(route == Route.RIFT ? ModSounds.of("act.passage.open.rift")
                    : ModSounds.of("act.passage.open.vent"), 1.2F, 0.5F);
        }
    }

    // ----- placement and the questions asked of it ------------------------

    /** The hub's centre, in screen space. */
    private static float hubX(final Ui.View view)
    {
        // A fixed left offset that ignores the view's size.
        return 120F;
    }

    private static float hubY(final Ui.View view)
    {
        // Ten pixels below the vertical middle. For a view 600 high this is 310.
        return view.height() * 0.5F + 10F;
    }

    /**
     * The hub and up to four worlds of the route, placed on screen. The hub is always
     * first.
     */
    private List<Spot> spots(final Ui.View view, final float time)
    {
        /* The room between the hub and the panel. */
        final float span = (view.width() - PANEL_WIDTH - 60F) - hubX(view);
        // Example: a view of width 1000 gives span = 1000 - 270 - 60 - 120 = 550, so world 0 sits
        // at x = 120 + 0.32 × 550 = 296 and world 3 at 120 + 0.92 × 550 = 626.
        final float hx = hubX(view);
        final float hy = hubY(view);
        // Vertical offset for the upper and lower worlds. A view 600 high gives min(120, 144) =
        // 120.
        final float reach = Math.min(120F, view.height() * 0.24F);
        /* Each destination as a fraction of the span and of the vertical reach. */
        final float[][] place = {
                {0.32F, 0F},
                {0.62F, - 1F},
                {0.62F, 1F},
                {0.92F, 0F},
        };

        // The hub must stay at index 0 because `drawWays` refers to spots by index.
        final List<Spot> out = new ArrayList<>();
        out.add(new Spot(hub, hx, hy, 30F));
        // Worlds past the fourth are dropped from the map and cannot be clicked or located.
        for (int i = 0; i < worlds.size() && i < place.length; i ++)
        {
            // Each world bobs by up to 3 pixels with its own phase. Clicks rebuild the spots at
            // the current time, so hit tests follow the bob; the hub does not move.
            final float wobble = Mth.sin(time * 0.7F + i * 1.9F) * 3F;
            out.add(new Spot(worlds.get(i),
                    hx + span * place[i][0],
                    hy + reach * place[i][1] + wobble,
                    WORLD));
        }
        return out;
    }

    /** The launch panel's rectangle, kept in one place so drawing and clicking agree. */
    private Box panel(final Ui.View view)
    {
        // The panel's right edge sits 18 pixels inside the view, its top at 56, with 22 pixels
        // below. A 1000 × 600 view gives x 712, height 522.
        return new Box(view.width() - PANEL_WIDTH - 18, 56, PANEL_WIDTH, view.height() - 56 - 22);
    }

    /** The launch button's rectangle, derived from {@link #panel} so they never part. */
    private Box button(final Box panel)
    {
        // The button is inset 24 on each side and ends 20 pixels above the panel's bottom. With
        // the panel above, it spans y 524 to 558.
        return new Box(panel.x + 24, panel.y + panel.h - 54, panel.w - 48, 34);
    }

    private boolean known(final World world)
    {
        // A world with no progress requirement is always known.
        return world.progress() == null || ClientProgress.get().has(world.progress());
    }

    /**
     * Why this cannot be taken right now, or {@code null} if it can. Without a known
     * current world every destination is refused with {@code HERE}.
     */
    private Worlds.@Nullable Refusal refusal(final World world)
    {
        // The current world, the target, the tier, the fitted modules, fuel, charge and the
        // client's progress all go into `Worlds.refusal`.
        return here == null
                ? Worlds.Refusal.HERE
                : Worlds.refusal(here, world, rocket.tier(), rocket.mounted(), rocket.fuel(), rocket.charge(),
                ClientProgress.get());
    }

    private int accent()
    {
        // The route's accent colour, used for halos, glows and the lit ways.
        return route == Route.RIFT ? Ui.VIOLET : 0xFFFF9A48;
    }

    /** The background tint for this route. */
    private int sky()
    {
        return route == Route.RIFT ? 0xFF07040F : 0xFF160504;
    }

    // ----- drawing ---------------------------------------------------------

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float pt)
    {
        // Seconds since the screen opened. Every wobble, pulse and spin is driven by this.
        final float now = (Util.getMillis() - openedAt) / 1000F;
        final float open = Ui.easeOut(now / OPEN_SECONDS);
        // Zero until a launch starts, then rising from 0 to 1 over `LAUNCH_SECONDS`.
        final float launch = launchedAt < 0L ? 0F
                : Mth.clamp((Util.getMillis() - launchedAt) / 1000F / LAUNCH_SECONDS, 0F, 1F);

        /* Once the launch animation has finished, the screen closes. */
        if (launch >= 1F)
        {
            // The render pass itself closes the screen. The return keeps it from drawing after
            // closing.
            onClose();
            return;
        }

        // The sky fades in with `open` and out again as the launch proceeds.
        g.fill(0, 0, this.width, this.height, Ui.alpha(sky(), open * (1F - launch)));
        final Ui.View view = Ui.begin(g, mx, my);
        if (launch > 0F)
        {
            // The whole map slides down on the rift route and up otherwise, by up to the full view
            // height.
            g.pose().translate(0F, Ui.easeInOut(launch) * view.height() * (route == Route.RIFT ? 1F : - 1F));
        }
        this.stars.draw(g, 0, 0, view.width(), view.height(), 0F, now * 4F, now * 20F,
                open * (route == Route.RIFT ? 0.8F : 0.5F));
        Ui.layer(g);

        haze(g, view, now, open);
        Ui.layer(g);

        final List<Spot> points = spots(view, now);
        // Hovering is ignored during a launch, so no highlight or hover sound appears while the
        // map slides away.
        final Spot pointed = launchedAt < 0L ? pointed(points, view) : null;
        // The hover sound plays only when the pointed world changes to a non-null one, not on
        // every frame spent over it.
        if ((pointed == null ? null : pointed.world()) != this.hovered)
        {
            this.hovered = pointed == null ? null : pointed.world();
            if (this.hovered != null)
            {
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.6F, 0.25F);
            }
        }

        // Draw order matters: ways, then the chosen route, then the worlds, then the header and
        // panel, each later layer over the earlier ones.
        drawWays(g, points, open);
        Ui.layer(g);
        drawRoute(g, points, now);
        Ui.layer(g);
        for (final Spot p : points)
        {
            drawWorld(g, p, p == pointed, now, open);
        }
        Ui.layer(g);

        drawHeader(g, view, open);
        drawPanel(g, view, now, open);
        if (pointed != null)
        {
            drawHint(g, view, pointed.world());
        }

        Ui.end(g);
    }

    private void haze(final GuiGraphicsExtractor g, final Ui.View view, final float now, final float open)
    {
        final int tone = route == Route.RIFT ? 0xFF4A2890 : 0xFFB03810;
        // Five glows placed at 10%, 30%, … 90% of the width. Their heights cycle through 30%, 45%
        // and 60% of the view by `i % 3`, each drifting on its own phase.
        for (int i = 0; i < 5; i ++)
        {
            Ui.centered(g, "space/glow",
                    view.width() * (0.10F + 0.20F * i) + Mth.sin(now * 0.3F + i) * 30F,
                    view.height() * (0.30F + 0.15F * (i % 3)) + Mth.cos(now * 0.25F + i * 2F) * 20F,
                    420, Ui.alpha(tone, (0.14F + 0.05F * Mth.sin(now * 0.8F + i * 1.3F)) * open));
        }
    }

    /** The first spot under the pointer, or {@code null}. */
    private @Nullable Spot pointed(final List<Spot> spots, final Ui.View view)
    {
        // The list order decides overlaps: the hub comes first, so it wins any overlap.
        for (final Spot p : spots)
        {
            if (p.contains(view.mouseX(), view.mouseY()))
            {
                return p;
            }
        }
        return null;
    }

    /** The dashed ways between the spots, by index into {@link #spots}. */
    private void drawWays(final GuiGraphicsExtractor g, final List<Spot> points, final float open)
    {
        // Each pair is an index into `spots`: hub to world 0, world 0 to worlds 1 and 2, and both
        // of those to world 3. Edges whose far index is not placed are skipped, and since every
        // near index is smaller, one check covers both ends.
        for (final int[] edge : new int[][]{{0, 1}, {1, 2}, {1, 3}, {2, 4}, {3, 4}})
        {
            if (edge[1] < points.size())
            {
                final Spot a = points.get(edge[0]);
                final Spot b = points.get(edge[1]);
                /* Lit when the far end is known and not blocked by a missing module. */
                final boolean lit = known(b.world()) && refusal(b.world()) != Worlds.Refusal.NO_MODULE
                        && refusal(b.world()) != Worlds.Refusal.UNKNOWN;
                // Lit ways use the accent at 45% and unlit ones slate at 25%, both scaled by
                // `open`.
                Ui.dashes(g, a.x(), a.y(), b.x(), b.y(), 1F,
                        Ui.alpha(lit ? accent() : Ui.SLATE, (lit ? 0.45F : 0.25F) * open), 5F, 7F, 0F);
            }
        }
    }

    private void drawRoute(final GuiGraphicsExtractor g, final List<Spot> points, final float now)
    {
        // There is no route when nothing is chosen, when the current world is unknown, or when the
        // choice is the current world.
        if (selected == null || here == null || selected == here)
        {
            return;
        }
        // The spots are matched by identity.
        Spot from = null;
        Spot to = null;
        for (final Spot p : points)
        {
            if (p.world() == here)
            {
                from = p;
            }
            if (p.world() == selected)
            {
                to = p;
            }
        }
        // The current world or the choice may have no spot, for instance when the current world
        // was filtered out of `worlds` or lies past the fourth place.
        if (from == null || to == null)
        {
            return;
        }
        final float dx = to.x() - from.x();
        final float dy = to.y() - from.y();
        final float length = Mth.length(dx, dy);
        /* Too little ground between the two discs to lay a route across. */
        if (length < from.radius() + to.radius() + 8F)
        {
            return;
        }
        // Unit direction from the current world to the chosen one.
        final float ux = dx / length;
        final float uy = dy / length;
        /* The route grows from the current world to the chosen one after selecting. */
        final float e = Ui.easeOut((Util.getMillis() - selectedAt) / 400F);
        // The line starts 5 pixels outside the first disc and grows to 5 pixels short of the
        // second. Example: radii 30 and 34 at length 200 give start 35 and full end 161; halfway
        // through the ease, end is 35 + 126 × 0.5 = 98.
        final float start = from.radius() + 5F;
        final float end = start + ((length - to.radius() - 5F) - start) * e;
        // Cyan for a choice that can be taken, red for one that cannot.
        final int colour = refusal(selected) == null ? Ui.CYAN : Ui.RED;
        // The dash offset moves at 30 pixels a second, so the dashes appear to flow toward the
        // destination.
        Ui.dashes(g, from.x() + ux * start, from.y() + uy * start,
                from.x() + ux * end, from.y() + uy * end, 2F, colour, 8F, 6F, now * 30F);
    }

    private void drawWorld(final GuiGraphicsExtractor g, final Spot spot, final boolean hovered,
                           final float now, final float open)
    {
        final World world = spot.world();
        final boolean known = known(world);
        final Worlds.Refusal refusal = refusal(world);
        final boolean chosen = world == selected;
        final float x = spot.x();
        final float y = spot.y();
        // The drawn radius grows from 40% to 100% while opening, plus 12% on hover. Example: 34
        // fully open and hovered gives 38.08. Hit tests still use the unscaled radius.
        final float r = spot.radius() * (0.4F + 0.6F * open) * (hovered ? 1.12F : 1F);

        /* A soft halo for what is under the cursor, and a firmer one for what is chosen. */
        if (chosen || hovered)
        {
            // The gold halo of the chosen world takes precedence over the cyan of the hovered one.
            Ui.centered(g, "journal/halo", x, y, Math.round(r * 4.4F),
                    Ui.alpha(chosen ? Ui.GOLD : Ui.CYAN, chosen ? 0.6F : 0.4F));
        }

        // The hub is always drawn in full, whether or not it is known.
        if (world.hub())
        {
            drawHub(g, x, y, r, now);
        }
        else if (known)
        {
            Ui.centered(g, "space/glow", x, y, Math.round(r * 3.6F), Ui.alpha(accent(), 0.3F));
            Ui.layer(g);
            // The texture path is built from the route and the world's id.
            Ui.centered(g, (route == Route.RIFT ? "observatory/rift/" : "observatory/vent/") + world.id(), x, y,
                    Math.round(r * 2F), 0xFFFFFFFF);
        }
        else
        {
            // Unknown worlds show a plain disc and the unknown icon, at no less than 12 pixels.
            Ui.disc(g, x, y, r, 0xFF14101C, 1);
            Ui.ring(g, x, y, r - 1.5F, r, Ui.alpha(Ui.SLATE, 0.9F), 1);
            Ui.centered(g, "journal/icon/unknown", x, y, Math.max(12, Math.round(r * 1.4F)), Ui.alpha(0xFFFFFFFF, 0.7F));
        }
        Ui.layer(g);

        /* Where this craft is. */
        if (world == here)
        {
            // Pulse in 0..1. It widens the ring by up to 2 pixels and dims it from 0.9 to 0.5.
            final float pulse = 0.5F + 0.5F * Mth.sin(now * 3F);
            Ui.ring(g, x, y, r + 4F + pulse * 2F, r + 5.5F + pulse * 2F, Ui.alpha(Ui.CYAN, 0.9F - 0.4F * pulse), 1);
        }

        /* Chosen, it carries four spinning arcs. */
        if (chosen)
        {
            final float spin = now * 1.2F;
            for (int i = 0; i < 4; i ++)
            {
                // Four arcs, each 0.9 radians long, a quarter turn apart, rotating at 1.2 radians
                // a second.
                final float a = spin + i * (Mth.HALF_PI);
                Ui.arc(g, x, y, r + 8F, a, a + 0.9F, 2F, Ui.GOLD);
            }
        }

        /* Known but not reachable by this craft. */
        if (known && refusal != null && refusal != Worlds.Refusal.HERE)
        {
            // No lock is drawn for unknown worlds or for a `HERE` refusal.
            Ui.centered(g, "journal/lock", x + r * 0.8F + 4F, y + r * 0.8F + 2F, 16, 0xFFFFFFFF);
        }

        final MutableComponent name = known ? Texts.world(world) : Texts.unknown();
        // Colour priority: the current world, then the choice, then a takeable known world, and
        // faint for the rest.
        final int nameColour = world == here ? Ui.CYAN
                : chosen ? Ui.GOLD
                : known && refusal == null ? Ui.TEXT : Ui.TEXT_FAINT;
        Ui.textCentered(g, name, Math.round(x), Math.round(y + r + 8F), Ui.alpha(nameColour, open), 1);
        if (world == here)
        {
            Ui.textCentered(g, Texts.map("here"), Math.round(x), Math.round(y + r + 20F),
                    Ui.alpha(Ui.CYAN, 0.8F * open), 1);
        }
        else if (known && world.needs() != null)
        {
            /* The module this world needs, coloured by whether it is fitted. */
            final boolean has = rocket.mounted().has(world.needs());
            // Cyan when the needed module is fitted, faint otherwise.
            Ui.textCentered(g, Component.translatable(world.needs().item().getDescriptionId()),
                    Math.round(x), Math.round(y + r + 20F),
                    Ui.alpha(has ? Ui.CYAN : Ui.TEXT_FAINT, 0.8F * open), 1);
        }
    }

    private void drawHub(final GuiGraphicsExtractor g, final float x, final float y, final float r, final float now)
    {
        // The hub has two looks, one for the rift route and one for the other routes.
        if (route == Route.RIFT)
        {
            Ui.centered(g, "space/glow", x, y, Math.round(r * 4F), Ui.alpha(0xFF6040C0, 0.3F));
            Ui.layer(g);
            Ui.disc(g, x, y, r, 0xFF2A2820, 1);
            Ui.ring(g, x, y, r * 0.55F, r * 0.7F, 0xFF6C4A88, 1);
            Ui.ring(g, x, y, r * 0.9F, r, 0xFF3C3A2C, 1);
            for (int i = 0; i < 6; i ++)
            {
                // Six dots evenly spaced on a circle of 0.62 r, turning at 0.3 radians a second,
                // each pulsing on its own phase.
                final float a = i * Mth.TWO_PI / 6F + now * 0.3F;
                final float pulse = 0.6F + 0.4F * Mth.sin(now * 4F + i);
                Ui.disc(g, x + Mth.cos(a) * r * 0.62F, y + Mth.sin(a) * r * 0.62F, 1.6F,
                        Ui.alpha(0xFFB890FF, pulse), 1);
            }
        }
        else
        {
            Ui.centered(g, "space/glow", x, y, Math.round(r * 4.4F), Ui.alpha(0xFFFF6A20, 0.4F));
            Ui.layer(g);
            Ui.disc(g, x, y, r, 0xFFE8600C, 1);
            Ui.ring(g, x, y, r * 0.5F, r * 0.58F, Ui.alpha(0xFF3A1206, 0.8F), 1);
            Ui.ring(g, x, y, r * 0.8F, r * 0.86F, Ui.alpha(0xFF3A1206, 0.8F), 1);
            // A horizontal bar 4 pixels tall across the middle 70% of the hub.
            g.fill(Math.round(x - r * 0.35F), Math.round(y - 2F), Math.round(x + r * 0.35F), Math.round(y + 2F),
                    0xFF1A1418);
        }
    }

    private void drawHeader(final GuiGraphicsExtractor g, final Ui.View view, final float open)
    {
        Ui.text(g, Texts.map("passage." + route.id()), 28, 18, Ui.alpha(Ui.GOLD, open), 2);

        /* The craft's tier, fuel against tank, and charge against cells. */
        Ui.text(g, Texts.map("craft." + route.id(), Texts.name(rocket.tier()),
                        rocket.fuel(), rocket.mounted().tank(rocket.tier()),
                        rocket.charge(), rocket.mounted().cells(rocket.tier())),
                28, 42, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // The leave hint is drawn right-aligned against the view's right edge.
        Ui.textRight(g, Texts.map("leave." + route.id(), Component.literal("Esc")), view.width() - 24, 24,
                Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    private void drawPanel(final GuiGraphicsExtractor g, final Ui.View view, final float now, final float open)
    {
        final Box panel = panel(view);
        // The panel is drawn in its own pushed matrix and slides in from 60 pixels to the right as
        // `open` goes to 1. Both return paths below pop it.
        g.pose().pushMatrix();
        g.pose().translate((1F - open) * 60F, 0F);
        Ui.sprite(g, "journal/panel", panel.x, panel.y, panel.w, panel.h);

        final int cx = panel.x + panel.w / 2;

        /* Nothing chosen yet: a placeholder glyph and a prompt. */
        if (this.selected == null)
        {
            // The placeholder halo pulses between 0.15 and 0.35 alpha.
            Ui.centered(g, "journal/halo", cx, panel.y + 110, 150, Ui.alpha(Ui.CYAN, 0.25F + 0.1F * Mth.sin(now * 2F)));
            Ui.centered(g, "journal/icon/unknown", cx, panel.y + 110, 48, Ui.alpha(0xFFFFFFFF, 0.5F));
            Ui.paragraphCentered(g, Texts.map("choose"), cx, panel.y + 190, panel.w - 60, Ui.TEXT_DIM, 1);
            g.pose().popMatrix();
            return;
        }

        final World w = this.selected;
        // The panel's image eases in over 300 ms, faster than the 400 ms of the map route.
        final float chosen = Ui.easeOut((Util.getMillis() - selectedAt) / 300F);

        Ui.centered(g, "journal/halo", cx, panel.y + 96, 190, Ui.alpha(accent(), 0.3F));
        Ui.layer(g);
        // The picture grows from 70 to 100 pixels.
        final float size = 100F * (0.7F + 0.3F * chosen);
        if (w.hub())
        {
            // The hub is drawn with radius 45% of the picture size.
            drawHub(g, cx, panel.y + 96, size * 0.45F, now);
        }
        else
        {
            Ui.centered(g, (route == Route.RIFT ? "observatory/rift/" : "observatory/vent/") + w.id(), cx,
                    panel.y + 96, Math.round(size), 0xFFFFFFFF);
        }
        Ui.layer(g);

        // `y` is a running cursor. Each row or paragraph returns the next position, so later lines
        // depend on the heights of earlier ones.
        int y = panel.y + 172;
        Ui.textCentered(g, Texts.world(w), cx, y, Ui.GOLD, 2);
        y += 28;

        final int left = panel.x + 26;
        final int right = panel.x + panel.w - 26;
        final Worlds.Refusal refusal = refusal(w);

        y = Ui.row(g, Texts.map("gravity"), Component.literal(Texts.decimal(w.gravity()) + " g"), left, right, y, Ui.TEXT);

        /* The module this place needs, coloured by whether it is fitted. */
        if (w.needs() != null)
        {
            final boolean has = rocket.mounted().has(w.needs());
            y = Ui.row(g, Texts.map("needs_module"),
                    Component.translatable(w.needs().item().getDescriptionId()),
                    left, right, y, has ? Ui.TEXT : Ui.RED);
        }

        // The fuel and charge rows appear only with a known current world and a different target.
        if (here != null && w != here)
        {
            // The fuel cost comes from the fitted modules, while the charge spent comes from the
            // tier.
            final int cost = rocket.mounted().cost(here, w);
            final int climb = rocket.tier().spends(here, w);
            y = Ui.row(g, Texts.map("cost." + route.id()), Texts.map("of", cost, rocket.fuel()),
                    left, right, y, cost <= rocket.fuel() ? Ui.TEXT : Ui.RED);
            y = Ui.row(g, Texts.map("cells." + route.id()), Texts.map("of", climb, rocket.charge()),
                    left, right, y, climb <= rocket.charge() ? Ui.TEXT : Ui.RED);

            // The note about going back or home is shown only when the trip can be taken.
            if (refusal == null)
            {
                y += 4;
                y += Ui.paragraph(g, Texts.map(w.hub() ? "home." + route.id() : "back." + route.id()),
                        left, y, right - left, Ui.CYAN, 1);
            }
        }

        // Refusal text is also shown when the current world is unknown, since that case yields
        // `HERE`.
        if (refusal != null)
        {
            y += 4;
            y += Ui.paragraph(g, refusalText(w, refusal), left, y, right - left, Ui.RED, 1);
        }

        /* The node's facts, shown only when they fit above the button. */
        final MutableComponent facts = Texts.guide("node." + w.nodeId().replace('/', '.') + ".facts");
        // The facts need `limit - (y + 10)` pixels. Example: button y 524 gives a limit of 512, so
        // at y = 300 they get 202 pixels, or are left out entirely.
        final int limit = button(panel).y - 12;
        if (Ui.paragraphHeight(facts, right - left, 1) <= limit - (y + 10))
        {
            Ui.paragraph(g, facts, left, y + 10, right - left, Ui.TEXT_FAINT, 1);
        }

        final Box button = button(panel);
        // The button is live only for a takeable trip with no launch already under way.
        final boolean ready = refusal == null && launchedAt < 0L;
        final boolean pointed = ready && button.contains(view.mouseX(), view.mouseY());
        // Sprite choice: hover look when live and pointed, the selected look when live, and the
        // plain tab when not live.
        Ui.sprite(g, ready ? pointed ? "journal/tab_hover" : "journal/tab_selected" : "journal/tab",
                button.x, button.y, button.w, button.h);
        if (ready)
        {
            final float pulse = 0.5F + 0.5F * Mth.sin(now * 4F);
            g.fill(button.x + 3, button.y + button.h - 5, button.x + button.w - 3, button.y + button.h - 3,
                    Ui.alpha(Ui.GOLD, 0.35F + 0.4F * pulse));
        }
        // `go_home` is used only for the vent route's hub; every other case uses `go`.
        Ui.textCentered(g, Texts.map((route == Route.VENT && w.hub() ? "go_home." : "go.") + route.id()), cx, button.y + 10,
                ready ? Ui.GOLD : Ui.TEXT_FAINT, 2);

        g.pose().popMatrix();
    }

    private Component refusalText(final World world, final Worlds.Refusal refusal)
    {
        /* On a tethered route, a cost above the tank's capacity gets its own message. */
        if (refusal == Worlds.Refusal.NO_FUEL && here != null && route.tethered())
        {
            final int cost = rocket.mounted().cost(here, world);
            final int tank = rocket.mounted().tank(rocket.tier());
            if (cost > tank)
            {
                // Example: a cost of 12 with a tank of 8 shows the tank message with both numbers.
                return Texts.map("refusal.tank." + route.id(), cost, tank);
            }
        }
        // The key is the refusal's lowercase name, with the route id appended for `NO_CHARGE`,
        // `TOO_FAR` and `HERE`. So `NO_MODULE` gives `refusal.no_module`, while `TOO_FAR` gives
        // `refusal.too_far.` plus the route id.
        final String key = "refusal." + refusal.name().toLowerCase(Locale.ROOT)
                + (refusal == Worlds.Refusal.NO_CHARGE || refusal == Worlds.Refusal.TOO_FAR
                || refusal == Worlds.Refusal.HERE ? "." + route.id() : "");
        return Texts.map(key);
    }

    private void drawHint(final GuiGraphicsExtractor g, final Ui.View view, final World world)
    {
        if (!known(world))
        {
            // Unknown worlds get a generic tooltip that reveals neither name nor cost.
            Ui.tooltip(g, view, Texts.unknown(), Ui.TEXT_DIM, List.of(Texts.map("refusal.unknown")), 220, panel(view).x);
            return;
        }
        final Worlds.Refusal refusal = refusal(world);
        final List<Component> lines = new ArrayList<>();
        // One line at most: the current-world note, else the refusal, else the short cost when the
        // current world is known.
        if (world == here)
        {
            lines.add(Texts.map("here"));
        }
        else if (refusal != null)
        {
            lines.add(refusalText(world, refusal));
        }
        else if (here != null)
        {
            lines.add(Texts.map("cost_short." + route.id(), rocket.mounted().cost(here, world)));
        }
        // A gold title marks a takeable world.
        Ui.tooltip(g, view, Texts.world(world), refusal == null ? Ui.GOLD : Ui.TEXT, lines, 220, panel(view).x);
    }

    // ----- the instrument --------------------------------------------------

    @Override
    public float @Nullable [] locate(final String mark)
    {
        // Layout is rebuilt with the pointer at the origin. The mark `launch` gives the button's
        // centre; any other mark is matched against world ids.
        final Ui.View view = Ui.view(0D, 0D);
        if (mark.equals("launch"))
        {
            final Box button = button(panel(view));
            return new float[]{button.x + button.w / 2F, button.y + button.h / 2F};
        }
        // The current time is used, so the returned point matches the wobbling spot. The result is
        // null when no placed spot has that id.
        final float now = (Util.getMillis() - openedAt) / 1000F;
        for (final Spot p : spots(view, now))
        {
            if (p.world().id().equals(mark))
            {
                return new float[]{p.x(), p.y()};
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean handled)
    {
        // During a launch, every click is swallowed.
        if (launchedAt >= 0L)
        {
            return true;
        }
        final Ui.View view = Ui.view(event.x(), event.y());
        final float now = (Util.getMillis() - openedAt) / 1000F;
        final Box panel = panel(view);

        // The button is checked before the worlds, so a click on it never reaches world selection.
        if (selected != null && button(panel).contains(view.mouseX(), view.mouseY()))
        {
            if (refusal(selected) == null)
            {
                launch(selected);
            }
            else
            {
                Ui.play(ModSounds.of("act.map.deny"), 0.6F, 0.6F);
            }
            return true;
        }

        final Spot pointedAt = pointed(spots(view, now), view);
        // Only known worlds can be selected. Clicking the current choice again is consumed without
        // a sound.
        if (pointedAt != null && known(pointedAt.world()))
        {
            if (pointedAt.world() != selected)
            {
                selected = pointedAt.world();
                selectedAt = Util.getMillis();
                /* The deny sound when the new choice cannot be taken. */
                Ui.play(refusal(selected) == null ? ModSounds.of("act.map.pick") : ModSounds.of("act.map.deny"),
                        refusal(selected) == null ? 1.2F : 0.7F, 0.7F);
            }
            return true;
        }

        // A click on an unknown world plays the deny sound and changes nothing.
        if (pointedAt != null)
        {
            Ui.play(ModSounds.of("act.map.deny"), 0.6F, 0.6F);
            return true;
        }

        // Clicks away from the map and the button fall through to the default `Screen` handling.
        return super.mouseClicked(event, handled);
    }

    private void launch(final World world)
    {
        // Setting this starts the slide and also locks input. The screen then closes on its own
        // timer, without waiting for anything from the server.
        launchedAt = Util.getMillis();
        Ui.play(route == Route.RIFT ? ModSounds.of("act.rocket.thread") : ModSounds.of("act.rocket.chain"), 0.9F, 0.9F);
        // Only the rocket's core and the destination id are sent.
        Services.NETWORK.sendToServer(new LaunchPayload(rocket.core(), world.id()));
    }

    /**
     * Left empty so the default screen background is not drawn. The render pass paints its own sky
     * instead.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my, final float pt)
    {
    }

    /**
     * Returns false, so the game is not paused while the map is open.
     */
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /**
     * One place on screen. {@code x}, {@code y} and {@code radius} are in screen
     * space.
     */
    private record Spot(World world, float x, float y, float radius)
    {
        /** Whether {@code (px, py)} falls on this glyph, with some margin around it. */
        boolean contains(final double px, final double py)
        {
            // The hit radius is the base radius plus 6, but at least 16. Example: 34 gives 40, and
            // the hub's 30 gives 36.
            final float r = Math.max(radius + 6F, 16F);
            return (px - x) * (px - x) + (py - y) * (py - y) <= r * r;
        }
    }

    /**
     * An integer rectangle in screen space, shared by drawing and clicking.
     */
    private record Box(int x, int y, int w, int h)
    {
        boolean contains(final double px, final double py)
        {
            // Half-open bounds: the left and top edges count as inside, the right and bottom edges
            // do not.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }
}
