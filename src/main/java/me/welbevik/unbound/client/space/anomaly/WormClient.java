package me.welbevik.unbound.client.space.anomaly;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.Wormhole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the wormhole: the tunnel pass, aiming at the bubble, the exit
 * choice at the mouth and the HUD for all of it.
 */
public final class WormClient {
    private static final String KEY = "anomaly.unbound.";

    /** marks a tick that has not happened */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * NEVER here means no tunnel pass is running, and passing() reads only this.
     */
    private static long start = NEVER;
    private static long seed;
    private static Vec3 forward = new Vec3(0, 0, 1);
    /** set when the server confirms our bubble */
    private static boolean caught;
    private static long caughtAt = NEVER;
    /** how long the reticle has been held on the bubble */
    private static int aim;
    /** tick the last bubble request was sent */
    private static long sentAt;
    /** exit chosen at the mouth */
    private static int choice;
    /** name of the exit of the current pass */
    private static Component exitName = Component.empty();

    private static long outAt = NEVER;

    private WormClient() {
    }

    public static boolean passing() {
        return start != NEVER;
    }

    /**
     * Only meaningful while passing(); with start at NEVER the result is huge.
     */
    public static double age(double now) {
        return now - start;
    }

    public static long seed() {
        return seed;
    }

    public static Vec3 forward() {
        return forward;
    }

    public static boolean caught() {
        return caught;
    }

    public static double caughtAge(double now) {
        // NEVER yields MAX_VALUE, so any age window treats it as long past.
        return caughtAt == NEVER ? Double.MAX_VALUE : now - caughtAt;
    }

    /** 0..1, how much of the aim needed for the bubble has been held */
    public static float aimShare() {
        // 14 ticks of aim fill the share, so 7 held ticks give 0.5.
        return Mth.clamp(aim / 14.0F, 0, 1);
    }

    public static double outAge(double now) {
        return outAt == NEVER ? Double.MAX_VALUE : now - outAt;
    }

    // ---- cues ----------------------------------------------------------

    static boolean cue(AnomalyCuePayload p, ClientLevel level, LocalPlayer self) {
        switch (p.kind()) {
            case WORM_IN -> {
                start = level.getGameTime();
                // The seed travels as a payload float and is truncated here.
                seed = (long) p.value();
                forward = Wormhole.forward(p.vy(), p.vz());
                caught = false;
                caughtAt = NEVER;
                aim = 0;

                var pass = Wormhole.open(level);
                var exits = pass == null ? List.<Wormhole.Exit>of()
                        : Wormhole.exits(ClientProgress.get(), pass);
                // The exit index travels in vx; an index past the list leaves the name empty.
                int idx = Math.round(p.vx());
                exitName = idx < exits.size() ? exits.get(idx).name() : Component.empty();

                AnomalyEffects.flash(1.0F, 0xFF8CE8FF);
                AnomalySounds.diveIn();
                FlightFx.jolt(0.6F);
                return true;
            }
            case WORM_BUBBLE -> {
                caught = true;
                caughtAt = level.getGameTime();
                AnomalySounds.crate(3);
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.bubble")),
                        Component.translatable(KEY + "toast.bubble_line"), 0xFF9CF0FF);
                return true;
            }
            case WORM_OUT -> {
                // Leave the tunnel with the velocity the server hands back.
                start = NEVER;
                choice = 0;
                outAt = level.getGameTime();
                AnomalyFlight.kick(new Vec3(p.vx(), p.vy(), p.vz()));

                AnomalyEffects.flash(1.0F, 0xFFFFF0DC);
                Ui.play(ModSounds.of("act.worm.pass"), 1.4F, 0.35F);
                FlightFx.jolt(0.8F);
                AnomalyHud.toast(caps(Component.translatable(KEY + "toast.wormhole")),
                        Component.translatable(KEY + "toast.wormhole_line", exitName), 0xFF8CE8FF);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // ---- input ---------------------------------------------------------

    /**
     * While the tunnel is up, counts how long the pilot holds the reticle on the
     * bubble and asks the server for it once held long enough.
     */
    static void tick(ClientLevel level, LocalPlayer me, @Nullable ShipEntity ship,
            long gt) {
        boolean pilot = ship != null && ship.pilot() == me;

        if (!passing()) {
            // Drop the mouth choice once the wormhole closes or we stop piloting.
            if (choice != 0) {
                var pass = Wormhole.open(level);
                if (pass == null || !pilot) {
                    choice = 0;
                }
            }
            return;
        }
        long age = gt - start;
        // The pass ends on its own after 320 ticks or when the ship is gone, even without
        // WORM_OUT.
        if (age > 320 || ship == null) {
            start = NEVER;
            return;
        }

        // Only the pilot aims, once per pass, within the bubble window.
        if (!pilot || caught || age < 40 || age > 175) {
            aim = 0;
            return;
        }
        // A dot product above cos(AIM) puts the view within AIM of the bubble direction, taking
        // both as unit vectors.
        boolean onIt = Wormhole.bubble(seed, age, forward)
                .dot(me.getViewVector(1.0F)) > Math.cos(Wormhole.AIM);
        // Looking away drains twice as fast as holding fills: 10 ticks on and 3 off leave 4.
        aim = onIt ? aim + 1 : Math.max(0, aim - 2);

        // Repeats at most every 6 ticks until WORM_BUBBLE sets caught, which stops the counting.
        if (onIt && aim >= 14 && (gt - sentAt >= 6 || gt < sentAt)) {
            sentAt = gt;
            Services.NETWORK.sendToServer(
                    new AnomalyActionPayload(AnomalyActionPayload.Kind.WORM_BUBBLE, Anomaly.WORMHOLE.id()));
        }
    }

    /**
     * The jettison key at the wormhole mouth: switches the chosen exit. Returns
     * whether the key was used here.
     */
    static boolean key(ClientLevel level, @Nullable ShipEntity ship, LocalPlayer me, Vec3 cam) {
        var pass = Wormhole.open(level);
        if (pass == null || ship == null || ship.pilot() != me || passing()) {
            return false;
        }
        // Squared distance avoids a root. 2500 is the same range draw uses for the mouth HUD.
        if (cam.distanceToSqr(Wormhole.mouth(pass)) > 2500.0 * 2500.0) {
            return false;
        }

        int hubs = Wormhole.exits(ClientProgress.get(), pass).size();
        // Returning true consumes the key even on a deny, so it does nothing else here.
        if (hubs < 2 || !HoleClient.hasMatter()) {
            // Nothing to switch to, or nothing to pay with: the key still answers.
            Ui.play(ModSounds.of("act.worm.deny"), 0.6F, 0.5F);
            return true;
        }

        // Flip between the two exits.
        choice = 1 - choice;
        Services.NETWORK.sendToServer(
                new AnomalyActionPayload(AnomalyActionPayload.Kind.WORM_EXIT, Anomaly.WORMHOLE.id(), choice));
        Ui.play(ModSounds.of("act.worm.exit"), 1.2F, 0.7F);
        return true;
    }

    // ---- HUD -------------------------------------------------------------

    /**
     * The HUD during the tunnel pass. Returns {@code true} when it drew, so the
     * ordinary readouts stay out of the way.
     */
    static boolean tunnel(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship) {
        if (!passing()) {
            return false;
        }
        long age = ship.level().getGameTime() - start;
        boolean pilot = ship.pilot() == Minecraft.getInstance().player;

        // The prompt and arc show only while the bubble is not yet caught, between ticks 20 and
        // 175.
        if (!caught && age >= 20 && age <= 175) {
            AnomalyHud.prompt(g, view,
                    Component.translatable(KEY + (pilot ? "hud.bubble" : "hud.bubble_passenger")),
                    0xFF9CF0FF);
            // Arc around the centre filling up while the reticle is held on the bubble.
            float share = aimShare();
            if (share > 0) {
                int cx = view.width() / 2;
                int cy = view.height() / 2;
                // Sweeps share of a full turn from -HALF_PI; at share 0.5 it covers half the
                // circle.
                Ui.arc(g, cx, cy, 16.0F, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * share, 2.5F, 0xFFE8FFFF);
            }
        }
        AnomalyHud.alarm(g, view, Component.translatable(KEY + "hud.tunnel", exitName), 0xFF8CE8FF);
        return true;
    }

    /** The choice from the mouth. */
    static void draw(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship, Vec3 cam) {
        var level = Minecraft.getInstance().level;
        var pass = level == null ? null : Wormhole.open(level);
        if (pass == null) {
            return;
        }
        if (cam.distanceTo(Wormhole.mouth(pass)) > 2500) {
            return;
        }

        var hubs = Wormhole.exits(ClientProgress.get(), pass);
        if (hubs.isEmpty()) {
            return;
        }
        long left = pass.end() - Passes.time(level);
        // Clamped in case the exit list shrank below the stored choice.
        int current = Math.min(choice, hubs.size() - 1);
        MutableComponent when = Component.literal(
                String.format(Locale.ROOT, "%d:%02d", left / 1200, left / 20 % 60));

        AnomalyHud.alarm(g, view,
                Component.translatable(KEY + "hud.mouth", hubs.get(current).name(), when),
                left < 40 * 60 ? Ui.GOLD : 0xFF8CE8FF);

        // Name the other exit; offer the switch only when there is matter to pay for it.
        boolean yours = ship.pilot() == Minecraft.getInstance().player;
        if (yours && hubs.size() > 1) {
            // With two exits, 1 - current is the other one.
            Component other = hubs.get(1 - current).name();
            AnomalyHud.prompt(g, view, HoleClient.hasMatter()
                            ? Component.translatable(KEY + "hud.mouth_swap", ModKeys.name(ModKeys.SHIP_JETTISON), other)
                            : Component.translatable(KEY + "hud.mouth_other", other),
                    HoleClient.hasMatter() ? 0xFF9CF0FF : Ui.TEXT_DIM);
        } else if (yours) {
            AnomalyHud.prompt(g, view, Component.translatable(KEY + "hud.mouth_fly"), Ui.TEXT_DIM);
        }
    }

    private static Component caps(Component c) {
        return Component.literal(c.getString().toUpperCase(Locale.ROOT));
    }

    /**
     * seed, forward and exitName stay as they are; WORM_IN sets them anew.
     */
    static void reset() {
        start = NEVER;
        caught = false;
        caughtAt = NEVER;
        aim = 0;
        choice = 0;
        outAt = NEVER;
    }
}
