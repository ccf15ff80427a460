/*
 * Draws the far-travel HUD for a ship each frame and the arrival title after a jump. `draw` is the
 * per-frame entry point. It draws the current place panel and edge warning, then the course marker
 * with its cost block (or an off-screen arrow), then either the traced pattern or the rhythm
 * pulse. `hint` and `hintTone` check states in the same order, so a hint's text and colour agree.
 * All course state is read through static calls on `FarCourse` and `FarClient`, and the course
 * block reports its rectangle to `ShipHud.taken()`.
 */
package me.welbevik.unbound.client.space.far;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarBounds;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.far.FarFigure;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// The far-travel HUD: the current place, the course marker (or an edge arrow
// when the target is off screen), the traced pattern, and the arrival title.
public final class FarHud {
    /**
     * Prefix that `text` puts before every key, so callers pass only the tail such as "edge".
     */
    private static final String KEY = "space.unbound.far.";

    // Colour of the pattern thread still to be traced.
    private static final int THREAD = 0xFFB27CFF;

    // Colour of marks and strokes already traced.
    private static final int LIGHT = 0xFFF0E0FF;

    private FarHud() {}

    /**
     * Builds a translatable component under the far prefix; the args are handed on as the
     * translation's format arguments.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    // Distance in whole units with space-grouped digits; the plural form
    // ("one" / "few" / "many") is chosen from the last two digits.
    public static Component distance(FarRoad road, float blocks) {
        // Rounds to whole units first, so 20.6 becomes 21 with a=21 and b=1, giving "one". 11
        // gives "many", 23 gives "few" and 13 gives "many". A negative value keeps negative
        // remainders in Java, so it always falls to "many". Locale.ROOT groups with commas, which
        // are swapped for spaces: 1234567 prints as "1 234 567".
        long d = Math.round(blocks);
        long a = d % 100, b = d % 10;
        return road.text("unit." + (b == 1 && a != 11 ? "one" : b >= 2 && b <= 4 && (a < 12 || a > 14) ? "few" : "many"), String.format(Locale.ROOT, "%,d", d).replace(',', ' '));
    }

    public static void draw(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship) {
        // Called before the early return, so it runs every frame even when there is no road.
        DiveFx.touch();
        FarRoad road = FarCourse.road(ship);
        // Nothing is drawn without a road, or while the ship is mid-jump.
        if (road == null || ship.jumping()) return;

        // Only the pilot gets key hints, the map hint and the charge arc.
        boolean mine = ShipHud.piloting(ship);
        FarPlace here = FarCourse.here(ship);
        FarTarget target = FarCourse.target(ship);

        if (here != null) {
            // The place panel is anchored 64 px above the bottom. ORing 0xFF000000 makes the place
            // tint opaque before it is faded to 80%.
            HudLayout.lines(g, HudLayout.Zone.BOTTOM_LEFT, "far place", 5, 12,
                    view.height() - 64, new Component[]{
                    here.name(),
                    road.text("place_line", distance(road, here.distance()))},
                    new int[]{Ui.alpha(0xFF000000 | here.tint(), 0.8f), Ui.TEXT_FAINT});
            WeaveWorkClient.draw(g, view, sky, ship, here);
            DeepWorkClient.draw(g, view, sky, ship, here);
            RoadMarkHints.draw(ship, here);

            // Blinking warning while the ship is at the edge of the far space.
            if (FarBounds.atEdge(ship)) {
                // Flips every 500 ms: full gold for one half-second, 60% gold for the next.
                boolean blink = Util.getMillis() / 500 % 2 == 0;
                HudLayout.line(g, HudLayout.Zone.BELOW, "far edge", 12, view.width() / 2,
                        view.height() / 2 + 54, road.text("edge"),
                        blink ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6f));
            }
        }
        if (target == null) {
            // The map hint appears only for the pilot, and only when there is neither a target nor
            // a current place.
            if (mine && here == null)
                ShipHints.add(70, road.text("hint.map", ModKeys.name(ModKeys.MAP)), Ui.TEXT_FAINT);
            return;
        }

        // The same heading drives the marker here and the fade-in of the pattern.
        Vec3 heading = FarPlaces.heading(target);
        course(g, view, sky, ship, road, target, heading, mine);
        // A traced target shows its pattern; the rhythm pulse is drawn only when the target is not
        // traced.
        if (FarCourse.traced(target))   pattern(g, view, sky, ship, target);
        else if (FarCourse.rhythm(target)) DiveFx.pulse(g, view, sky, ship, target);
    }

    /**
     * Returns null when the sky cannot project the point. Callers treat null as "off screen" or as
     * a break in a polyline.
     */
    private static float[] project(SkyView sky, Vec3 v) {
        float[] out = new float[2];
        return sky.project(new Vector3f((float)v.x, (float)v.y, (float)v.z), out) ? out : null;
    }

    private static void course(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship,
                               FarRoad road, FarTarget target, Vec3 heading, boolean mine) {
        // Colour values carry no alpha byte, so it is forced to opaque. A target with no
        // destination (a course home) falls back to the road tint.
        int tint = 0xFF000000 | (target.to() != null ? target.to().tint() : road.tint());
        float[] on = project(sky, heading);
        // The label is upper-cased with Locale.ROOT so the result does not depend on the player's
        // locale.
        MutableComponent name = Component.literal((target.to() != null ? target.to().name() : road.text("home"))
                .getString().toUpperCase(Locale.ROOT));
        // A player with infinite materials sees the "free" cost line, which is never drawn red.
        boolean free = Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasInfiniteMaterials();

        // Falls back to the edge arrow when projection fails or the point fails `onScreen` with a
        // -14 margin.
        if (on == null || !sky.onScreen(on[0], on[1], -14)) {
            // Off screen: an arrow on a circle around the centre points toward the target.
            float[] screen = new float[2];
            sky.toward(new Vector3f((float)heading.x, (float)heading.y, (float)heading.z), screen);
            float cx = view.width() / 2f, cy = view.height() / 2f;
            // The arrow rides a circle of 0.36 of the shorter screen side; on a 1920x1080 view
            // that is 388.8 px from the centre.
            float r = Math.min(view.width(), view.height()) * 0.36f;
            float sx = cx + screen[0] * r, sy = cy + screen[1] * r;
            // The shaft runs from 10 units behind the circle point to 6 ahead along the direction.
            // The two head strokes go back from that tip to 1 unit ahead, offset ±5 along the
            // perpendicular (-y, x).
            Ui.line(g, sx - screen[0] * 10, sy - screen[1] * 10, sx + screen[0] * 6, sy + screen[1] * 6, 2f, tint);
            Ui.line(g, sx + screen[0] * 6, sy + screen[1] * 6,
                    sx + screen[0] * 1 - screen[1] * 5, sy + screen[1] * 1 + screen[0] * 5, 2f, tint);
            Ui.line(g, sx + screen[0] * 6, sy + screen[1] * 6,
                    sx + screen[0] * 1 + screen[1] * 5, sy + screen[1] * 1 - screen[0] * 5, 2f, tint);
            // The name sits 26 units behind the arrow point, toward the centre, and 4 px higher.
            Ui.textCentered(g, name, Math.round(sx - screen[0] * 26), Math.round(sy - screen[1] * 26) - 4, tint, 1);
            // When off screen, the key hint and charge arc are skipped in JUMP mode; that mode
            // only gets a "turn" hint.
            if (mine && target.mode() != FarTarget.Mode.JUMP) {
                Component hint = hint(ship, road, target);
                // The claim can return null when the zone has no room. Then the hint is skipped,
                // but the charge arc below still draws.
                HudLayout.Slot slot = HudLayout.claim(HudLayout.Zone.BELOW, "far hint", 8,
                        view.width() / 2, view.height() / 2 + 39,
                        KeyHint.width(hint) + 8, 14);
                if (slot != null)
                    KeyHint.drawCentered(g, hint, slot.x(), slot.y() + 1,
                            hintTone(ship, road, target));
                float held = FarCourse.charge(ship);
                // The arc starts at -π/2 and spans 2π times the charge, so a charge of 0.5 draws
                // half a circle around the screen centre.
                if (held > 0F)
                    Ui.arc(g, view.width() / 2f, view.height() / 2f, 26f,
                            -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * held, 2.5f, Ui.alpha(LIGHT, 0.9f));
            } else if (mine) {
                ShipHints.add(70, road.text("hint.turn"), Ui.TEXT_FAINT);
            }
        } else {
            float x = on[0], y = on[1];
            // Pulsing ring on the target; a cross marks pattern roads.
            float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 420f);
            Ui.ring(g, x, y, 15 + pulse * 1.5f, 16.5f + pulse * 1.5f, Ui.alpha(tint, 0.85f), 6);
            if (road.gesture() == FarRoad.Gesture.PATTERN) {
                Ui.line(g, x - 6, y - 6, x + 6, y + 6, 2f, Ui.alpha(LIGHT, 0.9f));
                Ui.line(g, x - 6, y + 6, x + 6, y - 6, 2f, Ui.alpha(LIGHT, 0.9f));
            } else {
                DiveFx.mark(g, x, y, LIGHT);
            }
            float held = FarCourse.charge(ship);
            if (held > 0F)
                Ui.arc(g, x, y, 22f, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * held, 2.5f, 0xFFFFFFFF);

            // Clamped to at least 1, so fuel and supply costs are always asked for a tier of 1 or
            // more.
            int tier = Math.max(1, road.tier(ship));
            float fuel = FarDrive.fuel(target, tier);
            // The three-line block starts 14 px above the ring centre and 34 px to its right.
            int ly = Math.round(y) - 12 - 2;
            int lx = Math.round(x) + 34;
            // Three lines beside the ring: the name, the distance and the cost of the jump.
            FarPlace place = target.to() != null ? target.to() : target.from();
            // Empty when the target has neither a destination nor an origin. A course home wraps
            // the origin's distance in the "course.home" line.
            Component region = place == null ? Component.empty() : target.to() == null
                    ? road.text("course.home", distance(road, place.distance())) : distance(road, place.distance());
            Component cost;
            if (free) {
                cost = road.text("course.free");
            } else if (target.mode() == FarTarget.Mode.BACK) {
                cost = road.text("course.back_cost", Buckets.number(fuel), Buckets.number(ship.fuel()));
            } else {
                // The auto cost is added only when auto mode is on and the target has a
                // destination.
                int plan = FarDrive.supplyCost(target, tier)
                        + (FarCourse.auto() && target.to() != null ? road.autoCost() : 0);
                int units = 0;
                // Sums the counts of every cost entry into one figure for the cost line.
                for (FarRoad.Cost entry : FarDrive.costs(target, tier)) units += entry.count();
                cost = road.text("course.cost", Buckets.number(fuel), Buckets.number(ship.fuel()), plan, units);
            }
            int raw = Math.max(Ui.width(name, 1), Math.max(Ui.width(region, 1), Ui.width(cost, 1)));
            // Flip the block to the left of the ring when it would run off screen.
            if (lx + raw > view.width() - 8) lx = Math.round(x) - 34 - raw;
            int top = ly - 3 - Ui.headroom(name, 1, 3);
            // The backdrop spans from the name's headroom to just under the cost line. The
            // rectangle reported to `ShipHud.taken()` reaches 12 px further, to include the hint
            // row.
            g.fill(lx - 4, top, lx + raw + 5, ly + 36 + 1, Ui.alpha(0xFF0A0614, 0.55f));
            ShipHud.taken().add(new int[]{lx - 4, ly - 3, lx + raw + 5, ly + 48 + 1});
            Ui.text(g, name, lx, ly, tint, 1);
            Ui.text(g, region, lx, ly + 12, Ui.TEXT_DIM, 1);
            // The 1e-3 slack keeps a fuel level equal to the cost, up to float rounding, from
            // showing red.
            Ui.text(g, cost, lx, ly + 24, free || ship.fuel() + 1e-3f >= fuel ? Ui.alpha(Ui.TEXT, 0.85f) : Ui.RED, 1);

            if (mine) {
                Component line = hint(ship, road, target);
                KeyHint.draw(g, line, lx, ly + 36, hintTone(ship, road, target));
            }
        }

        // Drawn whether the target is on or off screen.
        if (FarCourse.warned())
            HudLayout.line(g, HudLayout.Zone.BELOW, "far warned", 14, view.width() / 2,
                    view.height() / 2 + 70, road.text("hint.warned"), Ui.alpha(LIGHT, 0.9f));
    }

    /**
     * Picks the first state that applies: a JUMP-mode cooldown, a reason charging is blocked
     * outside the far level, rhythm, untraced (back or auto), not yet taken, paused, and finally
     * trace progress.
     */
    private static Component hint(ShipEntity ship, FarRoad road, FarTarget target) {
        Component key = ModKeys.name(ModKeys.SHIP_JUMP);
        int wait = FarClient.cooling();
        if (target.mode() == FarTarget.Mode.JUMP && wait > 0)
            return road.text("hint.cooling", (wait / 60) + ":" + String.format(Locale.ROOT, "%02d", wait % 60));
        if (!FarPlaces.isFar(ship.level())) {
            Component blocked = road.cannotCharge(ship);
            if (blocked != null) return blocked;
        }
        if (FarCourse.rhythm(target))
            return FarCourse.taken(target)
                    ? road.text("hint.beat", key, FarCourse.done() - 1, FarCourse.vertices(target).size() - 1)
                    : road.text("hint.take", key);
        if (!FarCourse.traced(target))
            return road.text(target.mode() == FarTarget.Mode.BACK ? "hint.back" : "hint.auto", key);
        if (!FarCourse.taken(target)) return road.text("hint.take", key);
        if (FarCourse.paused()) return road.text("hint.resume", key);
        return road.text("hint.trace", FarCourse.done() - 1, FarCourse.vertices(target).size() - 1);
    }

    // Grey while cooling down, red when charging is blocked, warm otherwise.
    private static int hintTone(ShipEntity ship, FarRoad road, FarTarget target) {
        // Repeats the first two checks of `hint`, so a cooling hint is dim and a blocked one red;
        // every other state is gold.
        if (target.mode() == FarTarget.Mode.JUMP && FarClient.cooling() > 0) return Ui.TEXT_DIM;
        return !FarPlaces.isFar(ship.level()) && road.cannotCharge(ship) != null ? Ui.RED : Ui.GOLD;
    }

    // Draws the pattern to trace; it fades in as the nose turns toward the target.
    private static void pattern(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship, FarTarget target) {
        List<Vec3> track = FarCourse.vertices(target);
        Vec3 nose = FarCourse.nose(ship, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // Full strength up to a `between` value of 25, then falling linearly to zero at 45; a
        // value of 35 gives 0.5.
        float aim = (float)Mth.clamp(1.0 - (FarFigure.between(nose, FarPlaces.heading(target)) - 25) / 20, 0, 1);
        if (aim <= 0f) return;

        boolean flying = FarCourse.taken(target);
        // Before the course is taken, done is 0, so every segment is dashed and vertex 0 is the
        // current one.
        int done = flying ? FarCourse.done() : 0;
        // Wraps every 100 s, keeping the float seconds small enough for smooth animation.
        float clock = Util.getMillis() % 100000 / 1000f;
        int tint = 0xFF000000 | (target.to() != null ? target.to().tint() : target.road().tint());

        float[] prev = null;
        for (int i = 0; i < track.size(); i++) {
            float[] now = project(sky, track.get(i));
            // A vertex that cannot be projected clears prev, so no segment is drawn across it.
            if (now == null) { prev = null; continue; }
            if (prev != null) {
                // The segment into vertex i is solid once i is traced. The segment into the
                // current vertex is dashed brighter and scrolls at 30 against 8 for the rest.
                if (i < done) {
                    Ui.line(g, prev[0], prev[1], now[0], now[1], 9f, Ui.alpha(tint, 0.22f * aim));
                    Ui.line(g, prev[0], prev[1], now[0], now[1], 3f, Ui.alpha(LIGHT, 0.95f * aim));
                } else {
                    Ui.dashes(g, prev[0], prev[1], now[0], now[1], 1.6f,
                            Ui.alpha(THREAD, (i == done ? 0.85f : 0.5f) * aim), 7f, 5f,
                            clock * (i == done ? 30 : 8));
                }
                // Briefly shake the segment where the trace last slipped.
                if (i - 1 == FarCourse.slipped() && Util.getMillis() - FarCourse.slipAt() < 600) {
                    float burst = (Util.getMillis() - FarCourse.slipAt()) / 600f;
                    for (int s = 0; s < 8; s++) {
                        float a = s / 8f, b = (s + 1) / 8f;
                        float angle = Mth.sin((a + burst) * 18f) * 6f * burst;
                        Ui.line(g, Mth.lerp(a, prev[0], now[0]),                  Mth.lerp(a, prev[1], now[1]) + angle + burst * 14f,
                                Mth.lerp(b, prev[0], now[0]), Mth.lerp(b, prev[1], now[1]) - angle + burst * 14f,
                                2f, Ui.alpha(LIGHT, (1f - burst) * 0.9f * aim));
                    }
                }
            }
            // The current vertex is the next one to trace while flying, and vertex 0 before that.
            boolean current = flying ? i == done : i == 0;
            if (i < done) {
                Ui.disc(g, now[0], now[1], 3f, Ui.alpha(LIGHT, aim), 2);
            } else if (current) {
                // Breathes between 5 and 8 px, sizing both the gold ring and the cross.
                float breath = 5f + 3f * (0.5f + 0.5f * Mth.sin(clock * 9f));
                Ui.ring(g, now[0], now[1], breath + 3f, breath + 4.5f, Ui.alpha(Ui.GOLD, 0.8f * aim), 6);
                Ui.line(g, now[0] - breath, now[1] - breath, now[0] + breath, now[1] + breath, 1.5f, Ui.alpha(Ui.GOLD, aim));
                Ui.line(g, now[0] - breath, now[1] + breath, now[0] + breath, now[1] - breath, 1.5f, Ui.alpha(Ui.GOLD, aim));
            } else {
                Ui.disc(g, now[0], now[1], 2f, Ui.alpha(THREAD, 0.7f * aim), 2);
            }
            prev = now;
        }

        // While tracing, a faint line joins the nose to the next vertex.
        if (flying && !FarCourse.paused() && done < track.size()) {
            float[] next = project(sky, track.get(done));
            float cx = view.width() / 2f, cy = view.height() / 2f;
            float[] tip = project(sky, nose);
            // Falls back to the screen centre when the nose itself cannot be projected.
            if (tip != null) { cx = tip[0]; cy = tip[1]; }
            if (next != null) Ui.line(g, cx, cy, next[0], next[1], 1f, Ui.alpha(LIGHT, 0.35f * aim));
        }
    }

    // Arrival title shown for a few seconds after a jump.
    public static void overlay(GuiGraphicsExtractor g, Ui.View view) {
        StitchFx.overlay(g, view);
        DiveFx.overlay(g, view);
        WeaveFarClient.overlay(g, view);
        float age = FarClient.sinceArrival();
        // The title lives for six seconds after arrival; a negative age means no arrival is on
        // record.
        if (age < 0 || age > 6f) return;
        FarTarget target = FarTarget.parse(FarClient.arrived());
        if (target == null) return;
        // Fade reaches 0 at age 0.6, 1 at 1.4, stays at 1 until 4.8, and returns to 0 at 6.
        float fade = Mth.clamp(Math.min((age - 0.6f) / 0.8f, (6f - age) / 1.2f), 0f, 1f);
        if (fade <= 0f) return;
        FarRoad road = target.road();
        int tint = 0xFF000000 | (target.to() != null ? target.to().tint() : road.tint());
        int top = view.height() / 3;
        Ui.textCentered(g, Component.literal((target.to() != null ? target.to().name() : road.text("home")).getString().toUpperCase(Locale.ROOT)),
                view.width() / 2, top, Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.3f), fade), 2);
        // The underline grows with ease-out from age 0.6 to 2.0, reaching 160 px on each side of
        // the centre.
        float grow = Ui.easeOut(Mth.clamp((age - 0.6f) / 1.4f, 0f, 1f)) * 160f;
        Ui.line(g, view.width() / 2f - grow, top + 24, view.width() / 2f + grow, top + 24, 1f, Ui.alpha(tint, 0.7f * fade));
        Ui.textCentered(g, target.to() != null ? road.text("arrived", distance(road, target.to().distance()))
                        : road.text("arrived_home"),
                view.width() / 2, top + 32, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        // The reward line appears only on a first visit with a positive reward, rounded to a whole
        // number.
        if (FarClient.firstVisit() && FarClient.reward() > 0)
            Ui.textCentered(g, road.text("first_visit", Math.round(FarClient.reward())),
                    view.width() / 2, top + 46, Ui.alpha(Ui.GOLD, fade), 1);
    }
}
