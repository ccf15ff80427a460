package me.welbevik.unbound.client.space.stellar;

import java.util.List;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.StellarSky;
import me.welbevik.unbound.client.space.far.BerthFx;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.stellar.StarBounds;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Stellar HUD: where the ship is, the course to a star, the jump channel and the arrival card. */
public final class StellarHud {
    private static final String KEY = "space.unbound.stellar.";

    private StellarHud() {
    }

    // --- localised lines -----------------------------------------------------------------------------

    /**
     * The "you are home" line; the dark and fire realms get their own wording.
     */
    public static Component homeLine() {
        var level = Minecraft.getInstance().level;
        // A missing level falls through to the plain line.
        if (level != null && RealmSpaces.INTERRIFT.equals(level.dimension())) {
            return text("arrived.home.dark");
        }
        if (level != null && RealmSpaces.DEPTHS.equals(level.dimension())) {
            return text("arrived.home.fire");
        }
        return text("arrived.home");
    }

    public static Component text(String path, Object... args) {
        return Component.translatable(KEY + path, args);
    }

    /** A light-year reading: small numbers whole, long ones in thousands.
     *  Grouping uses the root locale. */
    public static String years(float value) {
        // Math.round rounds half up, so 9999.6 becomes 10000 and takes the thousands path. Below
        // that, 9876 shows as "9 876"; from 10000 on, thousands are truncated, so 12345 shows as
        // 12.
        long whole = Math.round(value);
        // Non-breaking space as the group separator, so a number never breaks across lines.
        return whole < 10000L
                ? String.format(java.util.Locale.ROOT, "%,d", whole).replace(',', '\u00a0')
                : Component.translatable(KEY + "thousand", whole / 1000L).getString();
    }

    // --- screen ---------------------------------------------------------------------------------------

    /** Light-years from where a leg began to where it lands. */
    public static Component far(ShipEntity ship, SpaceMap.Body target) {
        return StarPlaces.years(StarPlaces.lightYears(
                StarPlaces.origin(target), StarPlaces.destination(target)));
    }

    /** Stardust counted from the player's own inventory. */
    public static int dust() {
        var mc = Minecraft.getInstance();
        // No player means zero stardust.
        return mc.player == null ? 0 : mc.player.getInventory().countItem(ModItems.STARDUST.get());
    }

    /** All of it: far stars, where we stand, the route, and every stellar overlay. */
    public static void draw(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        // Only ships in a client level are drawn.
        if (!(ship.level() instanceof ClientLevel level)) {
            return;
        }
        boolean piloting = ShipHud.piloting(ship);
        StarPlace here = StarCourse.here(ship);
        SpaceMap.Body charging = ship.jumpTarget();
        int tier = StarDrive.tier(ship);
        Vec3 eye = SpaceEye.position();

        // Named stars, the place readout and deep-sky marks only while no jump is set.
        if (here != null && charging == null) {
            starNames(g, view, sky, level, eye);
            place(g, view, ship, here);
            DeepHud.sky(g, view, sky, ship, here, eye);
        }

        // The course needs a fitted drive and the chart in reach.
        if (tier > 0 && StarCourse.inReach(level) && charging == null) {
            SpaceMap.Body target = StarCourse.target();
            if (target != null) {
                course(g, view, sky, ship, here, target, tier, eye, piloting);
            } else if (piloting) {
                // With no target chosen, a pilot gets a hint naming the map key instead.
                ShipHints.add(70, StellarHud.text("hint.map", ModKeys.name(ModKeys.MAP)), Ui.TEXT_FAINT);
            }
        }
        // Runs even when here is null, unlike the readout above.
        if (StarPlaces.isTarget(charging)) {
            channel(g, view, ship, charging);
        }
        if (here != null && StarBounds.atEdge(ship)) {
            // Toggles every 500 ms between full and 60% alpha.
            boolean on = Util.getMillis() / 500L % 2 == 0L;
            HudLayout.line(g, HudLayout.Zone.BELOW, "stellar edge", 12,
                    view.width() / 2, view.height() / 2 + 54, StellarHud.text("edge"),
                    on ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6F));
        } else if (here != null && StarBounds.limited(ship)) {
            // Shares the "stellar edge" id with the edge warning above. Only one of the two is
            // drawn in a frame.
            HudLayout.line(g, HudLayout.Zone.BELOW, "stellar edge", 12,
                    view.width() / 2, view.height() / 2 + 54, StellarHud.text("by_chart"), Ui.TEXT_DIM);
        }
    }

    // --- overlays and cinema -------------------------------------------------------------------------

    // When the last stellar jump passed 97%; the screen stays white after it until the arrival comes in.
    private static long tailAt = -1L;

    private static float flash() {
        var mc = Minecraft.getInstance();
        long now = Util.getMillis();
        float f = 0.0F;
        if (mc.player != null && mc.player.getVehicle() instanceof ShipEntity ship
                && StarPlaces.isTarget(ship.jumpTarget())) {
            float p = ship.jumpProgress(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            // White at the very start of the jump, and again as it nears its end.
            f = Math.max(1.0F - p / 0.035F, Mth.clamp((p - 0.90F) / 0.09F, 0.0F, 1.0F));
            if (p > 0.97F) {
                tailAt = now;
            }
        }
        // Held white after the jump's tail until the arrival is reported.
        long left = StarClient.arrivedAt();
        // The hold lasts at most 6000 ms after the last tail stamp. It ends early once an arrival
        // is reported at or after that stamp. A tailAt of -1 means no jump has reached its tail.
        if (tailAt >= 0L && now - tailAt < 6000L && left < tailAt) {
            f = 1.0F;
        }
        // After arriving, the white clears with an eased fade.
        float since = StarClient.sinceArrival();
        if (since >= 0.0F && since < 3.0F) {
            // The fade runs over 2.6 s, so the last 0.4 s of the 3 s window adds nothing.
            f = Math.max(f, 1.0F - Ui.easeInOut(Mth.clamp(since / 2.6F, 0.0F, 1.0F)));
        }
        return Mth.clamp(f, 0.0F, 1.0F);
    }

    /** Whether the player's ship is in a stellar jump. */
    public static boolean cinema() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof ShipEntity ship
                && StarPlaces.isTarget(ship.jumpTarget());
    }

    /**
     * True while the screen is held white after a jump's tail, or in the first moment after arrival.
     */
    public static boolean covering() {
        long now = Util.getMillis();
        float since = StarClient.sinceArrival();
        // Same hold test as in flash(), plus the first 0.6 s after arrival.
        return (tailAt >= 0L && now - tailAt < 6000L && StarClient.arrivedAt() < tailAt)
                || (since >= 0.0F && since < 0.6F);
    }

    /** Fills the whole screen white. */
    public static void cover(GuiGraphicsExtractor g) {
        var view = Ui.begin(g, 0, 0);
        g.fill(0, 0, view.width(), view.height(), 0xFFFFFFFF);
        Ui.end(g);
    }

    /** Jump and berth effects, the arrival card and the white flash. */
    public static void overlay(GuiGraphicsExtractor g, Ui.View view) {
        // Computed before the early return below, so tailAt is still stamped on frames where a
        // jump or berth effect owns the screen. covering() reads tailAt but never sets it.
        float flash = flash();

        // A running jump or berth effect takes the whole screen.
        if (StarJump.overlay(g, view) || BerthFx.overlay(g, view)) {
            return;
        }

        // Arrival card, shown for nine seconds after landing.
        float t = StarClient.sinceArrival();
        if (t >= 0.0F && t < 9.0F) {
            StarPlace place = StarPlaces.byId(StarClient.arrivedPlace());
            // The card fades in from 1.2 s to 2.4 s and out from 7.5 s to 9 s. At t = 1.8 the
            // alpha is 0.5.
            float in = Mth.clamp((t - 1.2F) / 1.2F, 0.0F, 1.0F);
            float out = Mth.clamp((9.0F - t) / 1.5F, 0.0F, 1.0F);
            float a = in * out;
            if (a > 0.0F) {
                // OR-ing the alpha bits makes the place's RGB tint opaque.
                int tint = place == null ? 0xFFFFF0C0 : 0xFF000000 | place.tint();
                int cx = view.width() / 2;
                int top = Math.round(view.height() * 0.24F);
                Component name = Component.literal(
                        StarPlaces.name(place).getString().toUpperCase(java.util.Locale.ROOT));
                Ui.textCentered(g, text("arrived.channel"), cx, top - 16,
                        Ui.alpha(Ui.TEXT_DIM, a), 1);
                Ui.textCentered(g, name, cx, top, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.45F), a), 3);

                // A rule opens out in the place's tint, then the distance line.
                float rule = Ui.easeOut(Mth.clamp((t - 1.4F) / 1.6F, 0.0F, 1.0F));
                // The rule grows between t = 1.4 s and 3.0 s, to a full 300 px: 150 either side of
                // centre.
                float half = 150.0F * rule;
                g.fill(Math.round(cx - half), top + 34, Math.round(cx + half), top + 35,
                        Ui.alpha(tint, 0.8F * a));
                Ui.textCentered(g, place == null ? homeLine()
                                : text("arrived.far", StarPlaces.years(StarClient.arrivedYears())),
                        cx, top + 42, Ui.alpha(Ui.TEXT, a), 1);

                if (StarClient.arrivedFirst() && place != null) {
                    // Sits one 12 px line plus a 2 px gap below the distance line.
                    Ui.textCentered(g, text("arrived.first", Math.round(StarClient.arrivedReward())),
                            cx, top + 42 + 12 + 2, Ui.alpha(Ui.GOLD, a), 1);
                }
            }
        }
        if (flash > 0.003F) {
            g.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFFFFFFF, flash));
        }
    }

    // --- the place we are in -------------------------------------------------------------------------

    /** The readout of where we stand: where (and how far), and how exposed that makes us. */
    private static void place(GuiGraphicsExtractor g, Ui.View view,
                                     ShipEntity ship, StarPlace here) {
        int tint = 0xFF000000 | here.tint();
        Component line = Component.literal(here.name().getString().toUpperCase(java.util.Locale.ROOT)
                + " · " + text("from_home", StarPlaces.years(here.lightYears())).getString());
        float exposure = StarClient.exposure();
        boolean warn = exposure > 0.02F || StarClient.inWind();
        // Height is 12 for the name alone and 32 with the warning text and bar. Deep-sky rows need
        // 38 plus their count.
        int ownH = warn ? 32 : 12;
        int secH = DeepHud.rows(here) > 0 ? 38 + DeepHud.rows(here) : 0;
        int h = Math.max(ownH, secH);
        // At least 200 px wide whenever deep-sky rows or a warning show, plus 4 px padding.
        int w = Math.max(Ui.width(line, 1), DeepHud.rows(here) > 0 || warn ? 200 : 0) + 4;
        HudLayout.Slot slot = HudLayout.near(HudLayout.Zone.TOP_LEFT, "stellar place",
                4, h + 60, 24, 45, w, h, w, 12);
        if (slot == null) {
            return;
        }
        // Maps the fixed layout rows (46 for the name, 62 for the warning) onto the slot HudLayout
        // granted.
        int oy = slot.y() + 1 - 46;
        Ui.text(g, line, 26, 46 + oy, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.3F), slot.alpha()), 1);
        // A compact slot keeps only the name line.
        if (slot.compact()) {
            return;
        }
        DeepHud.draw(g, view, ship, here, oy);
        if (warn) {
            int x = 26;
            int y = 62 + oy;
            boolean wind = StarClient.inWind();
            // Red at full exposure. In the wind the colour slides from gold to red with exposure;
            // otherwise it is cyan.
            int col = exposure >= 1.0F ? Ui.RED : wind ? Ui.mix(Ui.GOLD, Ui.RED, exposure) : Ui.CYAN;
            Ui.text(g, text(wind ? DeepHud.wind(here) : DeepHud.shade(here)), x, y, col, 1);
            int barW = 120;
            g.fill(x, y + 12, x + barW, y + 12 + 3, Ui.alpha(Ui.SLATE, 0.7F));
            // The filled part is capped at the 120 px track even when exposure exceeds 1.
            g.fill(x, y + 12, x + Math.round(barW * Math.min(1.0F, exposure)), y + 12 + 3, col);
            // While in the wind, the screen border glows, stronger with exposure and gently pulsing.
            if (wind) {
                // Brightness is min(1, 0.25 + exposure) scaled by a pulse between 0.8 and 1.0.
                float burn = Math.min(1.0F, 0.25F + exposure)
                        * (0.8F + 0.2F * Mth.sin(Util.getMillis() / 160.0F));
                for (int i = 0; i < 10; i++) {
                    float fade = 1.0F - i / 10.0F;
                    // Ten 7 px bands step inward to a depth of 70 px. Alpha falls with the square
                    // of fade: band 0 gets 0.20 × burn, and band 5 a quarter of that.
                    int stain = Ui.alpha(0xFFB070FF, 0.20F * burn * fade * fade);
                    int onset = i * 7;
                    g.fill(onset, onset, view.width() - onset, onset + 7, stain);
                    g.fill(onset, view.height() - onset - 7, view.width() - onset,
                            view.height() - onset, stain);
                    // Side strips stop 7 px short of each end, so they don't overlap the top and
                    // bottom strips of the same band.
                    g.fill(onset, onset + 7, onset + 7, view.height() - onset - 7, stain);
                    g.fill(view.width() - onset - 7, onset + 7, view.width() - onset,
                            view.height() - onset - 7, stain);
                }
            }
            // Past 0.45 exposure in the wind, a blinking warning below the centre.
            if (wind && exposure > 0.45F) {
                // Toggles every 400 ms.
                boolean pulse = Util.getMillis() / 400L % 2L == 0L;
                HudLayout.line(g, HudLayout.Zone.BELOW, "stellar wind", 13,
                        view.width() / 2, view.height() / 2 + 68,
                        text(exposure >= 1.0F ? "wind.burning" : DeepHud.hide(here)),
                        pulse ? col : Ui.alpha(col, 0.6F));
            }
        }
    }

    /** Names the catalogue star nearest the view centre, if one is within 70 pixels of it. */
    private static void starNames(GuiGraphicsExtractor g, Ui.View view,
                                         SkyView sky, ClientLevel level, Vec3 eye) {
        // Each entry is read as [0] the star key, [1] its position and [3] an Integer RGB tint.
        List<Object[]> names = StellarSky.named(level);
        float[] xy = new float[2];
        Object[] best = null;
        // Starts at 70, so only stars strictly within 70 px of the view centre qualify.
        float bestDist = 70.0F;
        float bx = 0.0F;
        float by = 0.0F;
        for (Object[] named : names) {
            Vec3 to = ((Vec3) named[1]).subtract(eye).normalize();
            if (!sky.project(new Vector3f((float) to.x, (float) to.y, (float) to.z), xy)
                    || !sky.onScreen(xy[0], xy[1], -8.0F)) {
                continue;
            }
            float dist = (float) Math.hypot(xy[0] - sky.centerX(), xy[1] - sky.centerY());
            if (dist < bestDist) {
                bestDist = dist;
                best = named;
                bx = xy[0];
                by = xy[1];
            }
        }
        if (best == null) {
            return;
        }
        Component name = Component.translatable("space.unbound.star." + best[0]);
        int tint = 0xFF000000 | (Integer) best[3];
        Ui.ring(g, bx, by, 11.0F, 12.0F, Ui.alpha(tint, 0.7F), 6);
        int lx = Math.round(bx) + 18;
        int ly = Math.round(by) - 5;
        Ui.text(g, name, lx, ly, tint, 1);
        // Adds the label's box to ShipHud.taken(), padded 4 px sideways and 3 px above.
        ShipHud.taken().add(new int[] {lx - 4, ly - 3, lx + Ui.width(name, 1) + 4, ly + 12});
    }

    // --- the course: a marker on screen, a compass off it ---------------------------------------------

    private static void course(GuiGraphicsExtractor g, Ui.View view, SkyView sky,
                                      ShipEntity ship, StarPlace here,
                                      SpaceMap.Body target, int tier, Vec3 eye, boolean piloting) {
        StarPlace dest = StarPlaces.destination(target);
        int tint = 0xFF000000 | (dest == null ? 0xFFE8B0 : dest.tint()); // fixed colour when there is no destination place
        Vec3 toward = target.center().subtract(eye).normalize();
        Vector3f dir = new Vector3f((float) toward.x, (float) toward.y, (float) toward.z);
        float[] xy = new float[2];

        // here may be null at this point, because the course block in draw does not test it.
        float ly = StarPlaces.lightYears(here, dest);
        float fuel = StarDrive.fuel(ly, tier);
        int holding = StarClient.cooling();
        Component name = Component.literal(StarPlaces.name(dest).getString()
                .toUpperCase(java.util.Locale.ROOT));

        if (sky.project(dir, xy) && sky.onScreen(xy[0], xy[1], -14.0F)) {
            // On screen: a pulsing ring with four ticks and a centre dot, in the destination's colour.
            float x = xy[0];
            float y = xy[1];
            float pulse = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 420.0F);
            Ui.ring(g, x, y, 15.0F + pulse * 1.5F, 16.5F + pulse * 1.5F, Ui.alpha(tint, 0.9F), 6);
            for (int i = 0; i < 4; i++) {
                float a = Mth.HALF_PI * i + 0.7853982F;
                Ui.line(g, x + Mth.cos(a) * 20.0F, y + Mth.sin(a) * 20.0F,
                        x + Mth.cos(a) * 27.0F, y + Mth.sin(a) * 27.0F, 1.5F, tint);
            }
            Ui.disc(g, x, y, 2.0F, 0xFFFFFFFF, 2);
            // Aimed at this target, and the jump charge arc while it fills.
            boolean locked = ShipTargets.aimed() == target;
            boolean filling = ShipJumpClient.charging() == target && ShipJumpClient.charge() > 0.0F;
            if (filling) {
                // The arc starts at the top (-π/2) and sweeps one full turn times the charge.
                Ui.arc(g, x, y, 22.0F, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * ShipJumpClient.charge(),
                        2.5F, 0xFFFFFFFF);
            }

            int tx = Math.round(x) + 34;
            int ty = Math.round(y) - 12 - 2;
            // A leg home says so; any other leg shows its span.
            Component cause = dest == null && here != null
                    ? text("course.home", StarPlaces.years(ly))
                    : StarPlaces.years(ly);
            // Players with infinite materials see the free cost line, and their cost is never
            // shown red.
            Component stardust = Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.hasInfiniteMaterials()
                    ? text("course.cost_free", Buckets.number(fuel), Integer.valueOf(16))
                    : text("course.cost", Buckets.number(fuel), Buckets.number(ship.fuel()),
                            16, dust());
            int w = Math.max(Ui.width(name, 1),
                    Math.max(Ui.width(cause, 1), Ui.width(stardust, 1)));
            if (tx + w > view.width() - 8) { // never run off the right edge: flip to the ring's left
                tx = Math.round(x) - 34 - w;
            }
            g.fill(tx - 4, ty - 3 - Ui.headroom(name, 1, 3), tx + w + 5, ty + 36 + 1,
                    Ui.alpha(0xFF050814, 0.5F));
            // Reserves down to ty + 49, past the backdrop's ty + 37, so the key hint row is
            // included.
            ShipHud.taken().add(new int[] {tx - 4, ty - 3, tx + w + 5, ty + 48 + 1});
            Ui.text(g, name, tx, ty, tint, 1);
            // Distance first, then the cost, which turns red when it can't be paid.
            Ui.text(g, cause, tx, ty + 12, Ui.TEXT_DIM, 1);
            Ui.text(g, stardust, tx, ty + 24,
                    (ship.fuel() + 0.001F >= fuel && dust() >= 16
                    || Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasInfiniteMaterials())
                            ? Ui.alpha(Ui.TEXT, 0.85F) : Ui.RED, 1);
            if (piloting) {
                // The cooldown hint takes precedence over the hold and aim hints, and is drawn
                // dimmer.
                KeyHint.draw(g, holding > 0 ? text("course.cooling", clock(holding))
                        : locked ? text(filling ? "course.charging" : "course.hold",
                                ModKeys.name(ModKeys.SHIP_JUMP))
                                : text("course.aim"), tx, ty + 36,
                        holding > 0 ? Ui.TEXT_DIM : Ui.GOLD);
            }
            return;
        }

        // Off screen: an arrow on a ring around the centre points toward the target.
        float[] dxy = new float[2];
        sky.toward(dir, dxy);
        float cx = view.width() / 2.0F;
        float cy = view.height() / 2.0F;
        // The arrow rides a ring at 36% of the shorter screen side; a 1080 px tall view gives
        // about 389 px.
        float radius = Math.min(view.width(), view.height()) * 0.36F;
        float px = cx + dxy[0] * radius;
        float py = cy + dxy[1] * radius;
        // The tip is 6 px outward and the tail 10 px inward of the ring point.
        float tipX = px + dxy[0] * 6.0F;
        float tipY = py + dxy[1] * 6.0F;
        float tailX = px - dxy[0] * 10.0F;           // shaft
        float tailY = py - dxy[1] * 10.0F;
        Ui.line(g, tailX, tailY, tipX, tipY, 2.0F, tint);
        // Arrowhead: two short barbs from the tip.
        Ui.line(g, tipX, tipY, px + dxy[0] * 1.0F - dxy[1] * 5.0F, py + dxy[1] * 1.0F + dxy[0] * 5.0F, 2.0F, tint);
        Ui.line(g, tipX, tipY, px + dxy[0] * 1.0F + dxy[1] * 5.0F, py + dxy[1] * 1.0F - dxy[0] * 5.0F, 2.0F, tint);
        // The destination name sits inward from the arrow.
        int lx = Math.round(px - dxy[0] * 26.0F);
        // 26 px inward along the arrow's direction, raised 4 px.
        int labelY = Math.round(py - dxy[1] * 26.0F) - 4;
        Ui.textCentered(g, name, lx, labelY, tint, 1);
    }

    private static String clock(int seconds) {
        // For example, 125 seconds reads "2:05".
        return (seconds / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }

    // --- the one channel ------------------------------------------------------------------------------

    /** The open channel while a jump runs: the route and the light-years still left. */
    private static void channel(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship,
                                       SpaceMap.Body charging) {
        // Nothing is drawn while the jump or berth effect owns the screen.
        if (StarJump.owns() || BerthFx.playing()) {
            return;
        }
        StarPlace from = StarPlaces.origin(charging);
        StarPlace to = StarPlaces.destination(charging);
        float p = ship.jumpProgress(Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false));
        // Fades in over p 0 to 0.06 and out over 0.88 to 0.93, so it is gone from p = 0.93 on. At
        // p = 0.03 the alpha is 0.5.
        float a = Mth.clamp(p / 0.06F, 0.0F, 1.0F) * Mth.clamp((0.93F - p) / 0.05F, 0.0F, 1.0F);
        if (a <= 0.0F) {
            return;
        }
        int tint = 0xFF000000 | (to == null ? 0xFFE8B0 : to.tint());
        int cx = view.width() / 2;
        int y = view.height() - 96;
        float total = StarPlaces.lightYears(from, to);
        Component route = Component.literal(StarPlaces.name(from).getString().toUpperCase(java.util.Locale.ROOT)
                + "  >  " + StarPlaces.name(to).getString().toUpperCase(java.util.Locale.ROOT));
        Ui.textCentered(g, text("channel"), cx, y - 12 - 2, Ui.alpha(Ui.TEXT_DIM, a), 1);
        Ui.textCentered(g, route, cx, y, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.4F), a), 2);
        // The remaining distance follows the eased progress rather than p, so it changes slowly at
        // both ends.
        float left = total * (1.0F - Ui.easeInOut(p));
        Ui.textCentered(g, text("channel.left", StarPlaces.years(left)), cx, y + 26,
                Ui.alpha(Ui.TEXT, a), 1);

        // Four corner brackets in the destination's colour.
        int inset = 18;
        int arm = 22;
        int c = Ui.alpha(tint, 0.7F * a);
        for (int i = 0; i < 4; i++) {
            // i = 0..3 are top-left, top-right, bottom-left and bottom-right. sx and sy point each
            // arm inward, and min/max keep the smaller coordinate first for fill.
            int ox = i % 2 == 0 ? inset : view.width() - inset;
            int oy2 = i < 2 ? inset : view.height() - inset;
            int sx = i % 2 == 0 ? 1 : -1;
            int sy = i < 2 ? 1 : -1;
            g.fill(Math.min(ox, ox + sx * arm), oy2, Math.max(ox, ox + sx * arm), oy2 + 1, c);
            g.fill(ox, Math.min(oy2, oy2 + sy * arm), ox + 1, Math.max(oy2, oy2 + sy * arm), c);
        }
    }

}
