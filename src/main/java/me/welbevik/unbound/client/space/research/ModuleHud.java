/*
 * Draws research-module HUD overlays for a ship each time draw is called. Bearings appear only
 * with a direction finder, in the solar system and while not jumping. sources gathers the world
 * positions of open anomalies, and bearings projects each through the SkyView. A source that
 * projects on screen gets a dashed line, a diamond, pulsing rings and a label; one that does not
 * gets a chevron on a circle around the view centre. Labels are placed through free, which claims
 * boxes in the list shared with ShipHud.taken, so whatever claims space first in a frame keeps it.
 * chips then stacks status lines for the sail, cloak and anchor near the right edge.
 */
package me.welbevik.unbound.client.space.research;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.anomaly.AnomalyFlight;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.Supernova;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.anomaly.Wormhole;
import me.welbevik.unbound.space.mystery.WowSignal;
import me.welbevik.unbound.space.research.ResearchModules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HUD for research modules: bearing markers toward known anomalies while a direction finder
 * is fitted in the solar system, and status chips for the sail, the cloak and the gravity anchor.
 */
public final class ModuleHud {
    /**
     * This is the prefix for every translation key this class builds, apart from the supernova
     * name.
     */
    private static final String KEY = "research.unbound.msg.";
    private static final int TONE = 0xFFFFD84A;

    private record Source(Vec3 at, Component name, int colour) {}

    private ModuleHud() {}

    public static void draw(GuiGraphicsExtractor graphics, Ui.View view, SkyView sky, ShipEntity ship) {
        Level level = ship.level();
        float seconds = Util.getMillis() / 1000F;
        if (ResearchModules.has(ship, "direction_finder")
                && SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) && !ship.jumping()) {
            bearings(graphics, view, sky, ship, level, seconds);
        }
        chips(graphics, view, ship, seconds);
    }

    /**
     * Sources are added in a fixed order: visitor, wormhole, supernova, wow. That order sets each
     * marker's pulse offset and which label gets first pick of the free seats.
     */
    private static List<Source> sources(Level level) {
        List<Source> found = new ArrayList<>();
        long now = Passes.time(level);
        Passes.Pass visitor = Visitor.open(level);
        if (visitor != null) {
            found.add(new Source(Visitor.position(visitor, now),
                    Component.translatable(KEY + "bearing.visitor"), 0xFFFFB48C));
        }
        Passes.Pass wormhole = Wormhole.open(level);
        if (wormhole != null) {
            found.add(new Source(Wormhole.mouth(wormhole), Component.translatable(KEY + "bearing.wormhole"), 0xFF8CE8FF));
        }
        if (Events.isActive(level, "supernova_remnant")) {
            found.add(new Source(Supernova.CENTER, Component.translatable("anomaly.unbound.supernova.name"), 0xFF9DB8FF));
        }
        // The wow source depends on the client's progress record, not on level state, so it shows
        // once unlocked.
        if (ClientProgress.get().has("anomaly/wow_signal")) {
            found.add(new Source(WowSignal.source(), Component.translatable(KEY + "bearing.wow"), TONE));
        }
        return found;
    }

    private static void bearings(
            GuiGraphicsExtractor graphics, Ui.View view, SkyView sky, ShipEntity ship, Level level, float now) {
        // Bearings are measured from the SpaceEye position, not from the ship.
        Vec3 eye = SpaceEye.position();
        float[] screen = new float[2];
        Vector3f up = new Vector3f();
        float cx = sky.centerX();
        // Every dashed line starts from this fixed anchor: the sky centre x at 80% of the view
        // height.
        float sy = view.height() * 0.80F;
        int index = 0;
        for (Source source : sources(level)) {
            Vec3 toward = source.at().subtract(eye);
            double range = toward.length();
            // Sources closer than one block are skipped so the division below never normalises a
            // near-zero vector.
            if (range < 1.0D) {
                continue;
            }
            up.set((float) (toward.x / range), (float) (toward.y / range), (float) (toward.z / range));
            // The heading is atan2(-x, z) in degrees, wrapped into 0..359. +z gives 0, -x gives 90
            // and +x gives -90, which wraps to 270. A result of 359.6 rounds to 360 and wraps to
            // 0.
            int degrees = Math.floorMod(
                    Math.round((float) (Mth.atan2(-toward.x, toward.z) * Mth.RAD_TO_DEG)), 360);
            Component label = source.name().copy()
                    .append(Component.literal(" · "))
                    .append(Component.translatable(KEY + "bearing", degrees));
            // Each marker's phase is offset by 0.41 s per index, so the markers don't pulse in
            // step.
            float pulse = now + index * 0.41F;
            if (sky.project(up, screen) && sky.onScreen(screen[0], screen[1], -24.0F)) {
                Ui.dashes(graphics, cx, sy, screen[0], screen[1], 1.0F,
                        Ui.alpha(source.colour(), 0.55F), 9.0F, 6.0F, pulse * 34.0F);
                diamond(graphics, screen[0], screen[1], 6.0F, Ui.alpha(source.colour(), 0.95F));
                if (Quality.glow()) {
                    for (int ring = 0; ring < 2; ring++) {
                        // Age cycles from 0 to 1 every 1.25 s, and the two rings sit half a cycle
                        // apart. Each ring grows from radius 7 to 23 while fading out. At pulse
                        // 1.0 the ages are 0.8 and 0.3.
                        float age = (pulse * 0.8F + ring * 0.5F) % 1.0F;
                        Ui.ring(graphics, screen[0], screen[1], 7.0F + age * 16.0F,
                                8.0F + age * 16.0F, Ui.alpha(source.colour(), 0.5F * (1.0F - age)), 1);
                    }
                }
                Ui.disc(graphics, screen[0], screen[1], 1.5F, 0xFFFFFFFF, 1);
                int gx = Math.round(screen[0]);
                int gy = Math.round(screen[1]);
                int width = Ui.width(label, 1);
                // Eight seats are tried in order: right, left, centred below, centred above, then
                // lower right, lower left, upper right and upper left.
                int[] at = free(new int[][] {
                        {gx + 12, gy - 4}, {gx - 12 - width, gy - 4}, {gx - width / 2, gy + 10},
                        {gx - width / 2, gy - 18}, {gx + 12, gy + 8}, {gx - 12 - width, gy + 8},
                        {gx + 12, gy - 16}, {gx - 12 - width, gy - 16}
                }, width);
                if (at != null) {
                    Ui.text(graphics, label, at[0], at[1], Ui.alpha(source.colour(), 0.95F), 1);
                } else {
                    // The full label fits nowhere; try the bare bearing beside the marker instead.
                    Component bare = Component.translatable(KEY + "bearing", degrees);
                    int[] plain = free(new int[][] {
                        {gx + 10, gy - 4}, {gx - 10 - Ui.width(bare, 1), gy - 4}
                    }, Ui.width(bare, 1));
                    if (plain != null) {
                        Ui.text(graphics, bare, plain[0], plain[1], Ui.alpha(source.colour(), 0.95F), 1);
                    }
                }
            } else {
                Vector3f aim = sky.aim();
                // The angle is measured so that 0 puts the chevron at the top of the circle. Its
                // sine gives the horizontal offset and its negated cosine the vertical offset, as
                // px and py below use them.
                float angle = (float) Math.atan2(up.dot(right(aim)), -up.dot(up(aim)));
                // The radius is 42% of the smaller view side, so a 1920×1080 view gives 453.6.
                float radius = Math.min(view.width(), view.height()) * 0.42F;
                float px = view.width() * 0.5F + Mth.sin(angle) * radius;
                float py = view.height() * 0.5F - Mth.cos(angle) * radius;
                chevron(graphics, px, py, angle, Ui.alpha(source.colour(), 0.85F + 0.15F * Mth.sin(pulse * 5.0F)));
                int width = Ui.width(label, 1);
                // The label goes on the inward side of the chevron: to its left when the chevron
                // is on the right half.
                int tx = Math.round(px) + (Mth.sin(angle) > 0.0F ? -width - 12 : 12);
                int ty = Math.round(py) - 4;
                // Five seats are tried, stepping 12 px above and below. If none is free, the label
                // is dropped but the chevron stays.
                int[] at = free(new int[][] {{tx, ty}, {tx, ty + 12}, {tx, ty - 12}, {tx, ty + 24}, {tx, ty - 24}}, width);
                if (at != null) {
                    Ui.text(graphics, label, at[0], at[1], Ui.alpha(source.colour(), 0.85F), 1);
                }
            }
            index++;
        }
    }

    /**
     * Returns the first seat whose label box overlaps none of the HUD areas already taken,
     * reserving that box; null when every seat is blocked.
     */
    private static int[] free(int[][] seats, int width) {
        java.util.List<int[]> taken = ShipHud.taken();
        for (int[] seat : seats) {
            // The box pads the text by 2 px and is 14 px tall. A seat at (100, 50) with width 40
            // gives the box (98, 48, 142, 62).
            int[] box = {seat[0] - 2, seat[1] - 2, seat[0] + width + 2, seat[1] + 12};
            boolean clear = true;
            for (int[] other : taken) {
                // The inequalities are strict, so boxes that only touch along an edge still count
                // as clear.
                if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                // The box is added to the shared list, so later labels and HUD parts in the same
                // frame will avoid it.
                taken.add(box);
                return seat;
            }
        }
        return null;
    }

    private static Vector3f right(Vector3f forward) {
        // This crosses forward with world up. When forward is nearly vertical the cross product
        // nearly vanishes, so +X is used instead.
        Vector3f right = new Vector3f(forward).cross(0.0F, 1.0F, 0.0F);
        return right.lengthSquared() < 1.0E-6F ? new Vector3f(1.0F, 0.0F, 0.0F) : right.normalize();
    }

    private static Vector3f up(Vector3f forward) {
        // Up is right crossed with forward, normalised and negated, giving the screen-up axis for
        // the angle in bearings.
        return new Vector3f(right(forward)).cross(forward).normalize().negate();
    }

    private static void diamond(GuiGraphicsExtractor graphics, float x, float y, float half, int colour) {
        Ui.line(graphics, x, y - half, x + half, y, 1.5F, colour);
        Ui.line(graphics, x + half, y, x, y + half, 1.5F, colour);
        Ui.line(graphics, x, y + half, x - half, y, 1.5F, colour);
        Ui.line(graphics, x - half, y, x, y - half, 1.5F, colour);
    }

    /** A two-stroke arrowhead pointing along the given screen angle, marking an off-screen bearing. */
    private static void chevron(GuiGraphicsExtractor graphics, float x, float y, float angle, int colour) {
        float span = 7.0F;
        // f is the unit screen direction, with y flipped because screen y grows downward, and r is
        // perpendicular to it. Each stroke runs from a back corner, one span behind and one span
        // to the side, to a tip 0.4 span ahead.
        float fx = Mth.sin(angle);
        float fy = -Mth.cos(angle);
        float rx = -fy;
        float ry = fx;
        Ui.line(graphics, x - rx * span - fx * span, y - ry * span - fy * span,
                x + fx * span * 0.4F, y + fy * span * 0.4F, 2.0F, colour);
        Ui.line(graphics, x + rx * span - fx * span, y + ry * span - fy * span,
                x + fx * span * 0.4F, y + fy * span * 0.4F, 2.0F, colour);
    }

    /**
     * Status chips pinned near the right edge: sail out, cloak on, and the anchor's pull
     * while the fall speed is above 0.5 per second.
     */
    private static void chips(GuiGraphicsExtractor graphics, Ui.View view, ShipEntity ship, float now) {
        List<Component> chips = new ArrayList<>();
        // The two lists are filled in step, so chip i always uses colour i.
        List<Integer> colours = new ArrayList<>();
        if (ResearchModules.sailing(ship)) {
            chips.add(Component.translatable(KEY + "sail"));
            colours.add(0xFFFFC25A);
        }
        if (ResearchModules.cloaked(ship)) {
            chips.add(Component.translatable(KEY + "veiled"));
            colours.add(0xFFB49CFF);
        }
        if (ResearchModules.has(ship, "gravity_anchor")) {
            // Fall speed per tick is multiplied by 20 ticks to get per second. For example, 0.05
            // per tick becomes 1.0 and is shown as 1.
            double down = AnomalyFlight.fall().length() * 20.0;
            if (down > 0.5D) {
                chips.add(Component.translatable(KEY + "anchored", Math.round(down)));
                colours.add(0xFFD4B8FF);
            }
        }
        // Rows start at 62% of the view height and step down 14 px. Each is right-aligned 24 px
        // from the edge, with its dot 7 px to the left of the text.
        int rowY = Math.round(view.height() * 0.62F);
        for (int i = 0; i < chips.size(); i++) {
            // Each chip's alpha oscillates between 0.6 and 1.0, offset by i radians so
            // neighbouring chips blink out of step.
            float blink = 0.80F + 0.20F * Mth.sin(now * 3.0F + i);
            Component chip = chips.get(i);
            int at = view.width() - 24 - Ui.width(chip, 1);
            Ui.disc(graphics, at - 7.0F, rowY + 3.5F, 2.5F,
                    Ui.alpha(colours.get(i), blink), 1);
            Ui.text(graphics, chip, at, rowY, Ui.alpha(colours.get(i), blink), 1);
            rowY += 14;
        }
    }
}
