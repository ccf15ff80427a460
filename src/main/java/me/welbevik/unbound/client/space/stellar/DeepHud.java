/*
 * Draws the heads-up readouts and sky marks for the deep star places, working only from the ship's
 * position, the game clock, client progress and DeepClient's static getters, with no state of its
 * own. draw() shows the per-place readout column and screen tints, handing the Magnetar to
 * MagnetarHud and returning at once for places it does not handle. sky() works only at Cygnus: it
 * collects the deeds not yet done, in CygnusWork.DEEDS order, and passes that list to the step
 * panel, the sky marks and the pilot prompt, so the first open deed drives what each of them
 * shows. The small key methods pick translation keys for a place.
 */
package me.welbevik.unbound.client.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.SkyLabels;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.CygnusWork;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// HUD readouts and sky marks for the deep places: the Helix, the Crab and Cygnus.
// The Magnetar is handed to MagnetarHud.
public final class DeepHud {
    /**
     * ARGB colours used below; BACK is only ever drawn at half alpha or less, as the panel
     * backdrop.
     */
    private static final int VIOLET = 0xFFC49AFF;
    private static final int TEAL = 0xFF5CE0E8;
    private static final int BACK = 0xFF050814;

    /**
     * Static helpers only; never instantiated.
     */
    private DeepHud() {
    }

    // Translation key for the wind warning at a place.
    public static String wind(StarPlace place) {
        // Places are compared by identity, so any other place, including null, falls back to the
        // plain key.
        return place == StarPlaces.HELIX ? "wind.helix"
                : place == StarPlaces.CYGNUS ? "wind.cygnus"
                : place == StarPlaces.PLEIADES ? "wind.star" : "wind";
    }

    /**
     * Only Cygnus has its own key; every other place shares the plain one.
     */
    public static String shade(StarPlace place) {
        return place == StarPlaces.CYGNUS ? "shade.cygnus" : "shade";
    }

    /**
     * Mirrors wind() place for place with a ".hide" suffix, so the two methods must be edited
     * together.
     */
    public static String hide(StarPlace place) {
        return place == StarPlaces.HELIX ? "wind.helix.hide"
                : place == StarPlaces.CYGNUS ? "wind.cygnus.hide"
                : place == StarPlaces.PLEIADES ? "wind.star.hide" : "wind.hide";
    }

    /**
     * The places that get 0 here are exactly the places draw() returns on without drawing, so keep
     * this and draw() in step when adding a place.
     */
    public static int rows(StarPlace place) {
        if (place == StarPlaces.MAGNETAR) {
            return MagnetarHud.rows();
        }
        if (place == StarPlaces.HELIX) {
            return 12;
        }
        if (place == StarPlaces.CRAB) {
            return 30;
        }
        return place == StarPlaces.CYGNUS ? 42 : 0;
    }

    /**
     * ribbonY shifts the whole readout column down; each place's branch returns on its own, so the
     * Cygnus code runs only after the Helix and Crab checks.
     */
    public static void draw(GuiGraphicsExtractor graphics, Ui.View view, ShipEntity ship, StarPlace place, int ribbonY) {
        if (place == StarPlaces.MAGNETAR) {
            MagnetarHud.draw(graphics, view, ship, place, ribbonY);
            return;
        }
        if (place != StarPlaces.HELIX && place != StarPlaces.CRAB && place != StarPlaces.CYGNUS) {
            return;
        }
        // The flash tint has alpha flash times 0.8, capped at 0.85: a flash of 0.5 gives 0.4, and
        // a flash of 1.2 gives 0.85 instead of 0.96. Values at or below 0.01 draw nothing.
        float flash = DeepClient.flash();
        if (flash > 0.01F) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(DeepClient.flashColor(), Math.min(0.85F, flash * 0.8F)));
        }
        // The readout column starts 26 pixels in and 84 pixels down, plus the ribbon offset.
        int x = 26;
        int y = 84 + ribbonY;
        // The probe is the ship's mid-height point, and every distance test in this class uses it
        // rather than the feet position.
        Vec3 probe = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 star = place.center();
        long now = Util.getMillis();
        // Toggles every 400 ms: at 1000 ms, 1000/400 is 2, so it is on; at 1500 ms it is 3, so it
        // is off.
        boolean blink = now / 400 % 2 == 0;
        if (place == StarPlaces.HELIX) {
            // The readout shows the centre distance less 13 blocks, rounded.
            double distance = probe.distanceTo(star) - 13.0;
            // The pull is scaled by 66 × 20. Above 0.4 the pull variant of the text is used. Above
            // 6 the tint moves from gold to red and is full red at 14: an acceleration of 10 gives
            // a mix of (10 − 6) / 8 = 0.5.
            double acceleration = DeepBodies.pull(place, probe).length() * 66.0 * 20.0;
            Ui.text(graphics, StellarHud.text(acceleration > 0.4 ? "deep.dwarf_pull" : "deep.dwarf", Math.round(distance),
                    String.format(Locale.ROOT, "%.1f", acceleration)), x, y,
                    acceleration > 6.0 ? Ui.mix(Ui.GOLD, Ui.RED, (float) Math.min(1.0, (acceleration - 6.0) / 8.0))
                            : Ui.TEXT_DIM, 1);
            return;
        }
        if (place == StarPlaces.CRAB) {
            // A negative result means no beam is counted down; zero or more is the number of ticks
            // until it arrives.
            int beam = DeepBodies.beamIn(star, probe, ship.level().getGameTime());
            float hit = DeepClient.sinceBeam();
            // The hit flash fades linearly over 0.6: at 0.3 the remainder is 0.5, so the white
            // wash has alpha 0.175 and the warning text has alpha 0.75.
            if (hit < 0.6F) {
                float left = 1.0F - hit / 0.6F;
                graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFE8F4FF, 0.35F * left));
                HudLayout.line(graphics, HudLayout.Zone.BELOW, "deep beam", 2, view.width() / 2, view.height() / 2 + 52,
                        StellarHud.text("deep.beam_hit"), Ui.alpha(Ui.RED, 0.5F + 0.5F * left));
            }
            if (beam >= 0) {
                // Ticks become seconds at 20 per second. The tint blinks red under one second, is
                // gold under two and teal after that.
                float seconds = beam / 20.0F;
                int tint = seconds < 1.0F ? (blink ? Ui.RED : Ui.alpha(Ui.RED, 0.6F))
                        : seconds < 2.0F ? Ui.GOLD : TEAL;
                Ui.text(graphics, StellarHud.text("deep.beam_in", String.format(Locale.ROOT, "%.1f", seconds)), x, y, tint, 1);
                int width = 120;
                graphics.fill(x, y + 12, x + width, y + 15, Ui.alpha(Ui.SLATE, 0.7F));
                // The bar is full at zero ticks and empty at 80 or more; 40 ticks fills 120 × 0.5
                // = 60 pixels.
                graphics.fill(x, y + 12, x + Math.round(width * (1.0F - Math.min(1.0F, beam / 80.0F))), y + 15, tint);
                y += 18;
            } else {
                Ui.text(graphics, StellarHud.text("deep.beam_clear"), x, y, Ui.TEXT_DIM, 1);
                y += 12;
            }
            // Counts the survey indices recorded under "<visited>/survey/<index>" in client
            // progress; the line turns teal once all are held.
            int have = 0;
            for (int index = 0; index < DeepBodies.surveys(); index++) {
                have += ClientProgress.get().has(place.visited() + "/survey/" + index) ? 1 : 0;
            }
            Ui.text(graphics, StellarHud.text("deep.survey", have, DeepBodies.surveys()), x, y,
                    have >= DeepBodies.surveys() ? TEAL : Ui.TEXT_DIM, 1);
            return;
        }
        // Cygnus: the tide, the jet, the well.
        double tide = DeepBodies.tide(star, probe);
        // The jet wash and warning are drawn apart from the tide line, so both can show at once.
        if (DeepBodies.inJet(star, probe)) {
            graphics.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFFF4030, blink ? 0.18F : 0.1F));
            HudLayout.line(graphics, HudLayout.Zone.BELOW, "deep jet", 2, view.width() / 2, view.height() / 2 + 52,
                    StellarHud.text("deep.jet"), blink ? Ui.RED : Ui.alpha(Ui.RED, 0.6F));
        }
        if (tide > 0) {
            int tint = tide > 0.6 ? (blink ? Ui.RED : Ui.alpha(Ui.RED, 0.6F))
                    : Ui.mix(Ui.GOLD, Ui.RED, (float) Math.min(1.0, tide / 0.6));
            Ui.text(graphics, StellarHud.text("deep.tide", Math.round(probe.distanceTo(star))), x, y, tint, 1);
            graphics.fill(x, y + 12, x + 120, y + 15, Ui.alpha(Ui.SLATE, 0.7F));
            graphics.fill(x, y + 12, x + Math.round(120 * (float) Math.min(1.0, tide)), y + 15, tint);
            y += 18;
        }
        float given = DeepClient.gain();
        // A gain below zero takes the no-cell branch; zero or more shows the amount given with the
        // rounded factor.
        boolean reserved = given >= 0;
        // A positive factor means the probe is in the well. The line shows 1 / factor to three
        // places, so a factor of 40 reads 0.025.
        double factor = DeepBodies.wellGain(star, probe);
        if (factor > 0) {
            float ticks = (float) (1.0 / factor);
            int tint = Ui.mix(Ui.VIOLET, 0xFFFFFFFF, blink ? 0.25F : 0.0F);
            Ui.text(graphics, StellarHud.text("deep.well", String.format(Locale.ROOT, "%.3f", ticks)), x, y, tint, 1);
            y += 12;
            if (!reserved) {
                Ui.text(graphics, StellarHud.text("deep.well_no_cell"), x, y, Ui.TEXT_DIM, 1);
            } else {
                Ui.text(graphics, StellarHud.text("deep.well_given", clock(DeepClient.given()), Math.round(factor)),
                        x, y, TEAL, 1);
            }
            // Brightness is factor / 60 clamped to 0.2–1, times a pulse between 0.6 and 1.0; a
            // factor of 30 gives 0.5 times the pulse.
            float brightness = (float) Mth.clamp(factor / 60.0, 0.2, 1.0) * (0.8F + 0.2F * Mth.sin(now / 120.0F));
            // Eight 8-pixel bands step in from the top and bottom edges. Alpha falls with the
            // square of the step, so band 4 has a quarter of band 0's alpha.
            for (int index = 0; index < 8; index++) {
                int slice = Ui.alpha(Ui.VIOLET, 0.16F * brightness * (1.0F - index / 8.0F) * (1.0F - index / 8.0F));
                int inset = index * 8;
                graphics.fill(inset, inset, view.width() - inset, inset + 8, slice);
                graphics.fill(inset, view.height() - inset - 8, view.width() - inset, view.height() - inset, slice);
            }
        } else if (DeepClient.given() > 0) {
            Ui.text(graphics, StellarHud.text("deep.well_total", clock(DeepClient.given())), x, y, Ui.TEXT_DIM, 1);
        }
    }

    // Cygnus overlays: the step panel, the sky marks and the pilot prompt.
    public static void sky(GuiGraphicsExtractor graphics, Ui.View view, SkyView sky,
            ShipEntity ship, StarPlace place, Vec3 camera) {
        if (place != StarPlaces.CYGNUS) {
            return;
        }
        Vec3 probe = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 star = place.center();
        double distance = probe.distanceTo(star);
        Progress progress = ClientProgress.get();
        // Filtering in DEEDS order keeps the list ordered, so its first entry is the next deed for
        // the panel, the marks and the prompt.
        List<String> open = new ArrayList<>();
        for (String deed : CygnusWork.DEEDS) {
            if (!progress.has(CygnusWork.key(deed))) {
                open.add(deed);
            }
        }
        // The panel is always drawn; marks are drawn only when labels are not hidden, and the
        // prompt only while piloting.
        steps(graphics, view, progress, open);
        if (SkyLabels.mode() != SkyLabels.Mode.HIDDEN) {
            marks(graphics, sky, ship, place, camera, probe, open);
        }
        if (ShipHud.piloting(ship)) {
            prompt(graphics, view, ship, star, probe, distance, open);
        }
    }

    // The step count, the next three open deeds with a tip for the first, and the
    // running counts.
    private static void steps(GuiGraphicsExtractor graphics, Ui.View view, Progress progress, List<String> open) {
        int steps = CygnusWork.steps(progress);
        Component header = StellarHud.text("cygnus.steps", steps, CygnusWork.STEPS);
        // At most three open deeds are listed. The tip is built for the first one only and wrapped
        // to 230 pixels, with the jettison key name filled in.
        List<String> show = open.subList(0, Math.min(3, open.size()));
        List<Component> tip = show.isEmpty() ? List.of()
                : KeyHint.split(StellarHud.text("cygnus.tip." + show.getFirst(),
                ModKeys.name(ModKeys.SHIP_JETTISON)), 230);
        List<Component> counts = new ArrayList<>();
        if (DeepClient.plasma() > 0) {
            counts.add(StellarHud.text("cygnus.count.plasma", DeepClient.plasma()));
        }
        if (DeepClient.spark()) {
            counts.add(StellarHud.text("cygnus.count.spark"));
        }
        if (DeepClient.given() > 0) {
            counts.add(StellarHud.text("cygnus.count.station", clock(DeepClient.given())));
        }
        List<List<Component>> names = new ArrayList<>();
        List<Component> lines = new ArrayList<>();
        // The width is the widest of the header, the name and tip lines (plus 10 for the bullet
        // indent) and the counts, with a floor of 150.
        int width = Ui.width(header, 1);
        for (String name : show) {
            List<Component> wrapped = KeyHint.split(StellarHud.text("cygnus.name." + name), 230);
            names.add(wrapped);
            lines.addAll(wrapped);
            for (Component line : wrapped) {
                width = Math.max(width, 10 + KeyHint.width(line));
            }
        }
        for (Component line : tip) {
            width = Math.max(width, 10 + KeyHint.width(line));
        }
        for (Component line : counts) {
            width = Math.max(width, Ui.width(line, 1));
        }
        // Each row is 13 pixels, plus 4: a header, two name lines, two tip lines and one count
        // make 6 rows, giving a height of 82. The drawing loop below must emit this many rows.
        int rows = 1 + lines.size() + tip.size() + counts.size();
        width = Math.max(width, 150);
        int panel = width + 2;
        int height = rows * 13 + 4;
        // A null slot means no room on the right side this frame, so nothing is drawn; slot.x() is
        // the right edge, so the panel extends leftward from it.
        SpacePanels.Slot slot = SpacePanels.place(view, SpacePanels.Side.RIGHT, "cygnus_steps",
                15, height, 14, panel);
        if (slot == null) {
            return;
        }
        int x0 = slot.x() - panel;
        int y = slot.y();
        float shown = slot.alpha();
        // Turns gold once every step is done.
        int tint = steps >= CygnusWork.STEPS ? Ui.GOLD : VIOLET;
        if (slot.compact()) {
            // One line, right-aligned to the slot: the count and the next open deed.
            Component line = show.isEmpty() ? header
                    : header.copy().append(" · ").append(StellarHud.text("cygnus.name." + show.getFirst()));
            int right = slot.x();
            int width2 = Ui.width(line, 1);
            graphics.fill(right - width2 - 6, y - 4, right + 6, y + 12, Ui.alpha(BACK, 0.5F * shown));
            Ui.text(graphics, line, right - width2, y, Ui.alpha(tint, shown), 1);
            return;
        }
        graphics.fill(x0 - 6, y - 4, x0 + panel + 6, y + height, Ui.alpha(BACK, 0.5F * shown));
        Ui.text(graphics, header, x0, y, Ui.alpha(tint, shown), 1);
        // Each segment of the progress strip is 140 / STEPS pixels wide, clamped to 4–14: 8 steps
        // would give 17, clamped to 14, and 20 steps would give 7.
        int cell = Math.max(4, Math.min(14, 140 / CygnusWork.STEPS));
        for (int index = 0; index < CygnusWork.STEPS; index++) {
            graphics.fill(x0 + index * cell, y + 10, x0 + index * cell + cell - 1, y + 11,
                    index < steps ? Ui.alpha(VIOLET, shown) : Ui.alpha(Ui.SLATE, 0.8F * shown));
        }
        y += 15;
        // Each deed gets a ring bullet and its wrapped name lines; the tip follows the first deed
        // only, matching the row count above.
        for (int index = 0; index < show.size(); index++) {
            Ui.ring(graphics, x0 + 3, y + 4, 1.5F, 2.8F, Ui.alpha(VIOLET, 0.9F * shown), 1);
            for (Component line : names.get(index)) {
                KeyHint.draw(graphics, line, x0 + 10, y, Ui.alpha(index == 0 ? 0xFFE8ECF8 : Ui.TEXT_DIM, shown));
                y += 13;
            }
            if (index == 0) {
                for (Component text : tip) {
                    KeyHint.draw(graphics, text, x0 + 10, y, Ui.alpha(0xFFB8C4E8, shown));
                    y += 13;
                }
            }
        }
        for (Component text : counts) {
            Ui.text(graphics, text, x0, y, Ui.alpha(TEAL, shown), 1);
            y += 13;
        }
    }

    // A sky mark for the next open deed, plus the nearest live spark when close enough.
    private static void marks(GuiGraphicsExtractor graphics, SkyView sky, ShipEntity ship,
            StarPlace place, Vec3 camera, Vec3 probe, List<String> open) {
        Vec3 star = place.center();
        double distance = probe.distanceTo(star);
        // When every deed is done, the value matches no case below, so no deed mark is drawn and
        // only the spark check runs.
        String next = open.isEmpty() ? "" : open.getFirst();
        double[] data = DeepBodies.disk(star, probe);
        // The sign of the first disk value picks the side of the disk along DISK_AXIS used by the
        // jet and well marks.
        double side = data[0] >= 0 ? 1.0 : -1.0;
        switch (next) {
            case "jet" -> jetMark(graphics, sky, camera, star, probe, side);
            case "dive" -> mark(graphics, sky, camera, star, 18.0,
                    DeepClient.spark() ? VIOLET : Ui.RED,
                    StellarHud.text(DeepClient.spark() ? "cygnus.mark.dive" : "cygnus.mark.horizon"));
            case "plasma" -> {
                // No flare nearby gives null, and then no plasma mark is drawn.
                Vec3 flare = DeepBodies.nearest(place, 31, probe);
                if (flare != null) {
                    mark(graphics, sky, camera, flare, 4.0, 0xFFFFA048,
                        StellarHud.text("cygnus.mark.plasma"));
                }
            }
            case "giant" -> {
                Vec3 donor = DeepBodies.giant(star);
                // The giant mark sits 700 blocks from the donor toward the star.
                mark(graphics, sky, camera, donor.add(star.subtract(donor).normalize().scale(700)), 60.0, 0xFF9CC0FF,
                        StellarHud.text("cygnus.mark.giant"));
            }
            case "well" -> mark(graphics, sky, camera, star.add(DeepBodies.DISK_AXIS.scale(side * 90)), 35.0, VIOLET,
                    StellarHud.text("cygnus.mark.well"));
            case "penrose" -> mark(graphics, sky, camera, star, 90.0, Ui.GOLD,
                    StellarHud.text("cygnus.mark.ergo", ModKeys.name(ModKeys.SHIP_JETTISON)));
            case "slingshot" -> zones(graphics, sky, camera, star);
            default -> {
            }
        }
        // Within 700 blocks of the hole, mark the nearest uncaught spark.
        if (distance < 700) {
            spark(graphics, sky, camera, star, ship.level().getGameTime());
        }
    }

    // A target mark sized by its apparent radius: a ring when large, corner brackets
    // when small, with its name and distance beside it.
    private static void mark(GuiGraphicsExtractor graphics, SkyView sky, Vec3 camera, Vec3 at,
            double radius, int color, Component name) {
        // Skips targets closer than 1 block, which also keeps the direction division away from
        // near zero, along with those that do not project or fall off screen with a −8 margin.
        float[] point = new float[2];
        Vec3 toward = at.subtract(camera);
        double distance = toward.length();
        if (distance < 1.0
                || !sky.project(new Vector3f((float) (toward.x / distance), (float) (toward.y / distance),
                (float) (toward.z / distance)), point)
                || !sky.onScreen(point[0], point[1], -8)) {
            return;
        }
        // The apparent size is atan(radius / distance) in degrees times pixels per degree, clamped
        // to 6–160. A radius of 18 at 1800 blocks is about 0.57°, which is 5.7 pixels at 10 per
        // degree, clamped to 6, so brackets are drawn.
        float apparent = (float) (Math.toDegrees(Math.atan(radius / distance)) * sky.pixelsPerDegree());
        float size = Mth.clamp(apparent, 6.0F, 160.0F);
        // Pulses between 0 and 1 about every 1.6 seconds.
        float grow = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 260.0F);
        if (size > 12) {
            Ui.ring(graphics, point[0], point[1], size - 0.8F, size + 0.6F + grow * 0.6F, Ui.alpha(color, 0.85F), 1);
        } else {
            Ui.corners(graphics, point[0], point[1], size + grow * 2.0F, Ui.alpha(color, 0.9F));
        }
        // The name goes just right of the mark and 12 pixels up, with the distance on the line
        // below it.
        int x = Math.round(point[0] + size + 6.0F);
        int y = Math.round(point[1]) - 12;
        Ui.text(graphics, name, x, y, color, 1);
        Ui.text(graphics, StellarHud.text("cygnus.mark.distance", Math.round(distance)), x, y + 12, Ui.TEXT_DIM, 1);
    }

    // Dashed rings at the 700 and 300 radii around the star, skipped while inside one
    // or when it would be drawn too large.
    private static void zones(GuiGraphicsExtractor graphics, SkyView sky, Vec3 camera, Vec3 star) {
        float[] point = new float[2];
        Vec3 toward = star.subtract(camera);
        double distance = toward.length();
        if (!sky.project(new Vector3f((float) (toward.x / distance), (float) (toward.y / distance),
                (float) (toward.z / distance)), point)) {
            return;
        }
        float spin = Util.getMillis() / 4000.0F;
        for (double radius : new double[]{700.0, 300.0}) {
            // A ring is skipped once the camera is within 10 blocks of it or inside it: at 500
            // blocks only the 300 ring shows, and at 305 neither does.
            if (distance <= radius + 10) {
                continue;
            }
            // asin gives the angular radius of a sphere seen from outside: 700 seen from 1400 is
            // 30°. Rings over 900 pixels are dropped.
            float r = (float) (Math.toDegrees(Math.asin(radius / distance)) * sky.pixelsPerDegree());
            if (r > 900) {
                continue;
            }
            // The 700 ring is the outer one: gold tint, turning forward. The 300 ring is green and
            // turns the other way.
            boolean outer = radius > 400.0;
            int tint = outer ? Ui.alpha(0xFFFFE07A, 0.55F) : Ui.alpha(0xFF8CF0B8, 0.65F);
            int dashes = 36;
            for (int index = 0; index < dashes; index++) {
                // 36 dashes, each covering 55% of its 10° slot and rotating with the clock.
                float start = Mth.TWO_PI * index / dashes + (outer ? spin : -spin);
                Ui.arc(graphics, point[0], point[1], r, start, start + Mth.TWO_PI / dashes * 0.55F, 1.2F, tint);
            }
            Ui.textCentered(graphics, StellarHud.text(outer ? "cygnus.mark.zone" : "cygnus.mark.window", Math.round(radius)),
                    Math.round(point[0]), Math.round(point[1] - r) - 12 - 1, tint, 1);
        }
    }

    // Marks the jet 150 blocks along the disk axis, on the ship's side of the disk.
    private static void jetMark(GuiGraphicsExtractor graphics, SkyView sky, Vec3 camera, Vec3 star,
            Vec3 probe, double side) {
        Vec3 door = star.add(DeepBodies.DISK_AXIS.scale(side * 150));
        float[] point = new float[2];
        Vec3 toward = door.subtract(camera);
        double distance = toward.length();
        if (distance < 1.0
                || !sky.project(new Vector3f((float) (toward.x / distance), (float) (toward.y / distance),
                (float) (toward.z / distance)), point)
                || !sky.onScreen(point[0], point[1], -8)) {
            return;
        }
        // The size comes from a fixed 36-block radius, clamped to 7–90. The inner red ring is a
        // third of that, at least 2.5.
        float apparent = (float) (Math.toDegrees(Math.atan(12.0 * 3.0 / distance)) * sky.pixelsPerDegree());
        float size = Mth.clamp(apparent, 7.0F, 90.0F);
        float grow = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 200.0F);
        Ui.ring(graphics, point[0], point[1], size - 1.0F, size + 0.8F + grow, Ui.alpha(TEAL, 0.9F), 1);
        Ui.ring(graphics, point[0], point[1], Math.max(2.5F, size / 3.0F) - 0.6F, Math.max(2.5F, size / 3.0F) + 0.6F,
                Ui.alpha(Ui.RED, 0.9F), 1);
        // The outer halo is drawn only when the glow quality setting is on.
        if (Quality.glow()) {
            Ui.ring(graphics, point[0], point[1], size + 3.0F, size + 4.0F + grow * 2.0F, Ui.alpha(TEAL, 0.3F), 1);
        }
        int x = Math.round(point[0] + size + 6.0F);
        int y = Math.round(point[1]) - 12;
        Ui.text(graphics, StellarHud.text("cygnus.mark.jet"), x, y, TEAL, 1);
        Ui.text(graphics, StellarHud.text("cygnus.mark.distance", Math.round(distance)), x, y + 12, Ui.TEXT_DIM, 1);
    }

    // Marks the nearest uncaught spark of the live flares, within 600 blocks of the camera.
    private static void spark(GuiGraphicsExtractor graphics, SkyView sky, Vec3 camera, Vec3 star, long tick) {
        Vec3 nearest = null;
        // Only sparks within 600 blocks of the camera count, and only a strictly closer one
        // replaces the best, so ties keep the first found.
        double best = 600;
        // Walks flares from the first live one to the last inclusive, skipping any whose age is
        // below 0 or at least 300 ticks.
        for (long index = CygnusWork.firstLiveFlare(tick); index <= CygnusWork.lastFlare(tick); index++) {
            double age = tick - CygnusWork.flareStart(index);
            if (age < 0 || age >= 300.0) {
                continue;
            }
            for (int spark = 0; spark < CygnusWork.sparkCount(index); spark++) {
                if (DeepClient.caught(index, spark)) {
                    continue;
                }
                Vec3 at = CygnusWork.spark(star, index, spark, age);
                double range = at.distanceTo(camera);
                if (range < best) {
                    best = range;
                    nearest = at;
                }
            }
        }
        if (nearest != null) {
            mark(graphics, sky, camera, nearest, 2.0, 0xFFE8DCFF,
                    StellarHud.text("cygnus.mark.spark"));
        }
    }

    // The pilot's prompt for what is happening near the hole right now.
    private static void prompt(GuiGraphicsExtractor graphics, Ui.View view, ShipEntity ship,
            Vec3 star, Vec3 probe, double distance, List<String> open) {
        // Blinks every 300 ms here, faster than the 400 ms used in draw().
        boolean blink = Util.getMillis() / 300 % 2 == 0;
        Component line = null;
        int tint = Ui.TEXT;
        // Cases are checked in priority order (jet sheath, jet core, horizon, ergo, mass, sling,
        // rim) and the first match sets the line.
        int zone = CygnusWork.jetZone(star, probe);
        if (zone == 1) {
            // Seconds left, rounded up and at least 1: 30 jet ticks gives (100 − 30 + 19) / 20 =
            // 4, and 120 ticks gives −1, raised to 1.
            int left = Math.max(1, (100 - DeepClient.jetTicks() + 19) / 20);
            line = StellarHud.text("cygnus.hud.sheath", left);
            tint = 0xFF8CF0B8;
        } else if (zone == 2) {
            line = StellarHud.text("cygnus.hud.core");
            tint = blink ? Ui.RED : Ui.GOLD;
        } else if (distance < 58.0) {
            line = StellarHud.text(DeepClient.spark() ? "cygnus.hud.horizon_spark" : "cygnus.hud.horizon",
                    Math.max(0L, Math.round(distance - 18.0)));
            tint = DeepClient.spark() ? VIOLET : (blink ? Ui.RED : Ui.alpha(Ui.RED, 0.6F));
        } else if (DeepClient.mass() && distance <= 90.0) {
            line = StellarHud.text("cygnus.hud.ergo", ModKeys.name(ModKeys.SHIP_JETTISON));
            tint = blink ? Ui.GOLD : 0xFFFFE8A0;
        } else if (DeepClient.mass() && distance < 420.0) {
            line = StellarHud.text("cygnus.hud.mass", ModKeys.name(ModKeys.SHIP_JETTISON));
            tint = Ui.GOLD;
        } else {
            double[] sling = DeepClient.sling(ship);
            // The sling readout needs the slingshot deed still open and a speed above 30% of
            // cruise per tick.
            if (sling != null && open.contains("slingshot")
                    && ship.getDeltaMovement().length() > ship.form().space().cruisePerTick() * 0.3) {
                // Clean means the second value is between 60 and 300. Charge is the third value as
                // a percent of CygnusWork.fast. The tint turns green only when the first value is
                // at least 50, the pass is clean and the charge is at least 100.
                boolean clean = sling[1] >= 60.0 && sling[1] <= 300.0;
                int charge = (int) Math.round(sling[2] / CygnusWork.fast(ship) * 100);
                line = StellarHud.text("cygnus.hud.sling", Math.round(sling[0]), Math.round(sling[1]), charge);
                tint = sling[0] >= 50.0 && clean && charge >= 100 ? 0xFF8CF0B8 : 0xFFFFE07A;
            } else {
                double[] disk = DeepBodies.disk(star, probe);
                // The rim hint shows while plasma is open and the disk values fall between 172 and
                // 382, and within 80 of the plane.
                if (open.contains("plasma") && disk[1] > 172.0 && disk[1] < 382.0
                        && Math.abs(disk[0]) < 80.0) {
                    line = StellarHud.text("cygnus.hud.rim");
                    tint = 0xFFFFA048;
                }
            }
        }
        // When no case matched, no prompt is drawn.
        if (line != null) {
            AnomalyHud.prompt(graphics, view, line, tint);
        }
    }

    /**
     * 1200 ticks is one minute at 20 ticks per second, rounded, then split into hours and minutes:
     * 90000 ticks gives 75 minutes, shown as 1 and 15.
     */
    private static Component clock(float ticks) {
        long minutes = Math.round(ticks / 1200.0F);
        return StellarHud.text("deep.clock", minutes / 60, minutes % 60);
    }
}
