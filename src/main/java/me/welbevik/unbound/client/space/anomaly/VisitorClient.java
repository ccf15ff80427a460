/*
 * Draws the visitor-pass HUD: a readout of distance, speed and time left, then a course-matching
 * prompt for the pilot. draw reads the open pass from the client level and places the visitor at
 * the current pass time. It returns early when there is no pass or the camera is more than 3000
 * blocks from the visitor. The prompt depends first on whether the ship is perched and then on how
 * closely the course is matched.
 */
package me.welbevik.unbound.client.space.anomaly;

import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.belt.Perch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

/**
 * Client HUD for the visitor pass: distance, speeds and time left, and the
 * prompts for matching its course.
 */
public final class VisitorClient {
    private static final String KEY = "anomaly.unbound.";

    private VisitorClient() {
    }

    static void draw(GuiGraphicsExtractor g, Ui.View view, ShipEntity you, Vec3 cam) {
        ClientLevel level = Minecraft.getInstance().level;
        Passes.Pass pass = level == null ? null : Visitor.open(level);
        if (pass == null) {
            return;
        }
        double now = Passes.time(level);
        Vec3 ship = Visitor.position(pass, now);

        double d = cam.distanceTo(ship);
        if (d > 3000) {
            return;
        }

        // Ticks left, shown as minutes and seconds at 20 ticks per second: for example, 1530 ticks
        // gives 1530/1200 = 1 and 1530/20 % 60 = 16, so 1:16.
        long left = pass.end() - (long) now;
        MutableComponent when = Component.literal(
                String.format(Locale.ROOT, "%d:%02d", left / 1200, left / 20 % 60));
        // The probe wording is used only within 400 blocks of the visitor.
        boolean probe = Visitor.probe(pass) && d < 400;
        double matched = Visitor.matched(level, cam);
        // Movement per tick times 20 gives speed per second.
        double kmh = you.getDeltaMovement().length() * 20.0;

        // The readout turns gold once fewer than 2400 ticks, two minutes, remain.
        AnomalyHud.alarm(g, view, Component.translatable(KEY + (probe ? "hud.visitor_probe" : "hud.visitor"),
                Math.round(d), Math.round(100.0), Math.round(kmh), when),
                left < 40 * 60 ? Ui.GOLD : 0xFFFFB48C);

        // Passengers see only the readout; the prompts below are for the pilot.
        if (you.pilot() != Minecraft.getInstance().player) {
            return;
        }
        Options options = Minecraft.getInstance().options;
        // Being perched outranks the matched share, so the perched prompt shows even at full
        // match.
        if (Perch.perched(you)) {
            AnomalyHud.prompt(g, view,
                    Component.translatable("ship.unbound.ux.guest.perched",
                            ModKeys.name(options.keyShift), ModKeys.name(options.keyJump)),
                    0xFF8CF0B8);
        } else if (matched >= 0.95) {
            // Course matched: ships with a beam use the beam key, others go by hand.
            AnomalyHud.prompt(g, view, you.form().extras().beamRange() > 0
                            ? Component.translatable(KEY + "hud.visitor_matched",
                            ModKeys.name(ModKeys.SHIP_BEAM), ModKeys.name(options.keyShift))
                            : Component.translatable(KEY + "hud.visitor_matched_hand",
                            ModKeys.name(options.keyShift)),
                    0xFF8CF0B8);
        } else if (matched > 0) {
            // How closely the course is matched, in per cent.
            AnomalyHud.prompt(g, view,
                    Component.translatable(KEY + "hud.visitor_closing", Math.round(matched * 100)),
                    0xFFFFB48C);
        } else {
            // A matched share of zero or less leaves the dim chase hint.
            AnomalyHud.prompt(g, view,
                    Component.translatable(KEY + "hud.visitor_chase"), Ui.TEXT_DIM);
        }
    }
}
