package me.welbevik.unbound.client.space.comet;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.event.EventBanner;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.FaunaNotes;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.devourer.DevourerClient;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.comet.Comets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of comets: the toasts, the cues sent by the server, and the
 * regular lookup of the comet's nucleus near the camera.
 */
public final class CometClient {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private CometClient() {}

    /** Lang key prefix for the texts we own. */
    static final String KEY = "comet.unbound.";

    /** A toast: its title, an optional second line, its colour and the span of time it is shown for. */
    record Toast(Component title, @Nullable Component line, int color, long from, long until) {}

    /**
     * Toasts waiting to be shown, oldest first, at most WAITING of them. Their from/until only
     * carry the hold length until they are shown.
     */
    private static final List<Toast> TOASTS = new ArrayList<>();
    /**
     * The toast on screen now, or null.
     */
    private static @Nullable Toast shown;

    /** how long a scan counts as fresh, in milliseconds. */
    private static final long SCAN_SHOWN = 60_000;

    private static final long BUSY = 2_200;

    /** How many toasts may wait in line. */
    private static final int WAITING = 6;

    /** the nucleus of the current comet, when one is near. */
    private static @Nullable CometNucleus nucleus;

    /** when the last scan answered, in milliseconds. */
    private static long scannedAt = -SCAN_SHOWN;

    /** the comet the last scan was of */
    private static long scannedFor = Long.MIN_VALUE;

    /** the comet whose approach we have spoken of, so the toast is not one per tick. */
    private static long announced;

    /** the same, for the waking of it. */
    private static long woke;

    /** The nucleus found near the camera, if it still exists. */
    public static @Nullable CometNucleus nucleus() {
        // A nucleus that has been removed counts as none, even before the next lookup clears it.
        return nucleus != null && !nucleus.isRemoved() ? nucleus : null;
    }

    /** Whether a scan answered recently, or was of the current comet. */
    static boolean scanned() {
        // scannedAt starts at -SCAN_SHOWN, so this is false until the first scan answers. After
        // that, the scan also holds for as long as the same comet stays current.
        if (Util.getMillis() - scannedAt < SCAN_SHOWN) return true;
        ClientLevel level = Minecraft.getInstance().level;
        var comet = level == null ? null : Comet.current(level);
        return comet != null && comet.start() == scannedFor;
    }

    /** What is on the screen, if anything; a waiting toast cuts the shown one short. */
    static @Nullable Toast current(boolean view) {
        long now = Util.getMillis();
        // Once its span is over, the shown toast is dropped.
        if (shown != null && now > shown.until()) shown = null;
        // When another toast waits and this one has been up for at least 1800 ms, its end is
        // pulled to 400 ms from now. Example: shown 0..6000 with a wait at 2000 becomes 400..2400.
        // Because exactly 400 ms then remain, this does not fire again.
        if (shown != null && !TOASTS.isEmpty() && now - shown.from() >= 1800L
                && shown.until() - now > 400L) {
            shown = new Toast(shown.title(), shown.line(), shown.color(), now - 1600L, now + 400L);
        }
        // A new toast only starts when the caller allows it; until then the queue just waits.
        if (shown == null && view && !TOASTS.isEmpty()) {
            Toast next = TOASTS.remove(0);
            // The span is restamped from now, keeping its hold length, so time spent waiting is
            // not lost. Example: posted at 1000 to hold 6000, shown at 5000, it runs until 11000.
            shown = new Toast(next.title(), next.line(), next.color(), now, now + (next.until() - next.from()));
        }
        return shown;
    }

    /**
     * The second line exists only if the language has a ".line" key, and it gets the same
     * arguments as the title.
     */
    private static void toast(String what, int color, long holdFor, Object... args) {
        Component title = Component.translatable(KEY + "toast." + what, args);
        Component line = Language.getInstance().has(KEY + "toast." + what + ".line")
                ? Component.translatable(KEY + "toast." + what + ".line", args) : null;
        post(title, line, color, holdFor);
    }

    /**
     * Queues a toast. One with the same title as a waiting toast replaces it;
     * one with the title of the shown toast only updates its second line.
     */
    public static void post(Component title, @Nullable Component line, int color, long holdFor) {
        long now = Util.getMillis();
        // one toast per title
        String id = title.getString();
        // Titles are compared by their resolved text, so the same key with different arguments
        // counts as a different toast.
        TOASTS.removeIf(toast -> toast.title().getString().equals(id));
        // Here the shown toast keeps its colour and timing; the new colour and holdFor are
        // ignored.
        if (shown != null && shown.title().getString().equals(id)) {
            shown = new Toast(shown.title(), line, shown.color(), shown.from(), shown.until());
            return;
        }
        // After this add, the oldest waiting toasts are dropped past WAITING.
        TOASTS.add(new Toast(title, line, color, now, now + holdFor));
        while (TOASTS.size() > WAITING) TOASTS.remove(0);
    }

    /**
     * Leaving the world clears all comet state. Pausing, or having no player, only stops the
     * sounds and keeps the rest.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) {
            if (level == null) {
                nucleus = null;
                target = null;
                TOASTS.clear();
                shown = null;
                CometFlight.forget();
                WreckClient.forget();
            }
            CometFx.stop();
            return;
        }
        Vec3 eye = mc.gameRenderer.mainCamera().position();

        // Wrecks are only tracked in the solar system.
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            // Outside the solar system, wreck state is dropped every tick.
            WreckClient.tick(level, eye);
        } else {
            WreckClient.forget();
        }

        Comet comet = SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                ? Comet.current(level) : null;
        if (comet == null) {
            nucleus = null;
            target = null;
            CometFx.stop();
            return;
        }
        // Comet times here are game ticks, unlike the toast times, which are milliseconds.
        long now = level.getGameTime();
        Vec3 center = comet.position(now);

        // Look the nucleus up every ten ticks, or again once the known one is gone.
        if (now % 10 == 0 || nucleus != null && nucleus.isRemoved()) {
            // The nucleus is cleared first, so it stays null when the camera is beyond 420 blocks
            // or no match lies within 58 blocks of the centre.
            nucleus = null;
            if (eye.distanceToSqr(center) < 420.0 * 420.0) {
                for (var body : level.getEntitiesOfClass(CometNucleus.class,
                        new AABB(center, center).inflate(58.0))) {
                    // Only a nucleus with the same start as the current comet is taken.
                    if (!body.isRemoved() && body.start() == comet.start()) { nucleus = body; break; }
                }
            }
        }

        // This runs once per comet start, and not in the last 2% of its pass. In its first 400
        // ticks the comet arrives with sound only. Later, for instance on joining mid-pass, it
        // gets a toast unless an event banner is up.
        if (announced != comet.start() && comet.progress(now) < 0.98) {
            announced = comet.start();
            if (now - comet.start() < 400) {
                CometFx.play(ModSounds.of("act.comet.arrive"), 1.5F, 0.6F);
                CometFx.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7F, 0.7F);
            } else if (!EventBanner.active()) {
                toast("passing", Ui.CYAN, 6_000, comet.number());
            }
        }
        // Marked once per comet. The toast and sound only come if it wakes within 3900 ticks of
        // its start.
        if (woke != comet.start() && !comet.approaching(now)
                && comet.activity(now) >= 0.32) {
            woke = comet.start();
            if (now - comet.start() < 3_900) {
                toast("awake", Ui.GOLD, 6_000, comet.number());
                CometFx.play(ModSounds.of("act.comet.awake"), 1.3F, 0.4F);
            }
        }

        // Effects around the comet and its nucleus.
        CometFx.nucleus(level, comet, nucleus(), eye, now);

    }

    /** Handles a space cue sent by the server. */
    public static void cue(SpaceCuePayload pkt) {
        var level = Minecraft.getInstance().level;
        // Cues are dropped while there is no level.
        if (level == null) return;
        Vec3 place = new Vec3(pkt.x(), pkt.y(), pkt.z());
        switch (pkt.kind()) {
            case COMET_NOTICE -> {
                toast("noticed", Ui.GOLD, 7_000, Math.round(pkt.value()));
                CometFx.play(ModSounds.of("act.comet.record"), 1.2F, 0.8F);
                CometFx.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.6F, 0.5F);
            }
            case COMET_SCAN -> {
                // Wall-clock time together with the comet's start keeps scanned() true for 60 s,
                // or while that comet stays current.
                scannedAt = Util.getMillis();
                var got = Comet.current(level);
                scannedFor = got == null ? Long.MIN_VALUE : got.start();
                // A positive value reads as a first scan; zero or below reads as a rescan.
                toast(pkt.value() > 0 ? "scanned" : "rescanned", Ui.CYAN, 6_000, Math.round(pkt.value()));
                CometFx.play(ModSounds.of("act.comet.scan"), 1.8F, 0.6F);
            }
            case COMET_ICE -> {
                toast("ice", Ui.CYAN, 6_000);
                CometFx.ice(level, place);
            }
            case COMET_CORE -> {
                Minecraft mc = Minecraft.getInstance();
                // The core text names a player; only their own scoreboard name gets the "core"
                // toast.
                boolean you = mc.player != null && mc.player.getScoreboardName().equals(pkt.text());
                toast(you ? "core" : "core_other", Ui.GOLD, 8_000, pkt.text());
                CometFx.core(level, place);
                // the resonance first, then the core sound, and the ship shudders
                CometFx.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6F, 1.0F);
                CometFx.play(ModSounds.of("act.comet.core"), 1.6F, 0.7F);
                FlightFx.jolt(0.5F);
            }
            case COMET_JET -> {
                // The jolt is 0.30 + 0.4·value, capped at 1. Example: a value of 0.5 gives 0.5,
                // and 1.75 or more gives 1.
                CometFx.play(ModSounds.of("act.comet.jet.hit"), 0.6F, 0.5F);
                // the ship shudders with every hit, harder the stronger it was
                FlightFx.jolt(Math.min(1.0F, 0.30F + pkt.value() * 0.4F));
            }
            case COMET_REACHED -> {
                toast("reached", Ui.GOLD, 7_000, Math.round(pkt.value()));
                CometFx.play(ModSounds.of("act.comet.reached"), 1.0F, 0.8F);
            }
            case WRECK_SURVEY -> WreckClient.surveyed(pkt);
            case WRECK_SITE -> WreckClient.site(level, pkt);
            case FAUNA -> FaunaNotes.cue(pkt);
            case DEVOURER -> DevourerClient.cue(pkt);
            default -> {}
        }
    }

    /** How many wreck emitters are active. */
    public static int wreckEmitters() {
        return WreckClient.emitters();
    }

    /** The shown toast's title and how many wait. */
    public static String toastState() {
        // For example "- +0" when nothing is shown or waiting.
        return (shown == null ? "-" : shown.title().getString()) + " +" + TOASTS.size();
    }

    /** Shows a toast for the rest of this package. */
    static void say(String what, int color, long holdFor, Object... args) {
        toast(what, color, holdFor, args);
    }

    // ------------------------------------------------------------- the shot
    //
    // The comet as a target: a body placed where the comet will be a little
    // ahead, refreshed before that point is reached.

    /** the comet target we handed out, the tick it is for and the comet it is of */
    private static SpaceMap.@Nullable Body target;
    /**
     * targetTick is the game tick the target is placed for; targetStart is the start of its comet.
     */
    private static long targetTick, targetStart;

    /** The comet as a target, or null when there is none. */
    public static SpaceMap.@Nullable Body target(ClientLevel level) {
        Comet comet = SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) ? Comet.current(level) : null;
        if (comet == null) { target = null; return null; }
        long now = level.getGameTime();
        // The target is kept while it lies 100 to 170 ticks ahead and belongs to the same comet.
        // Example: set at 1000 for 1160, it is rebuilt at 1061.
        if (target == null || targetStart != comet.start()
                || targetTick - now < 100 || targetTick - now > 170) {
            targetTick = now + 160;          // refreshed before the target is reached
            targetStart = comet.start();
            target = Comets.target(comet, targetTick, "space.unbound.comet.name");
        }
        return target;
    }

    /** Where the comet is at the given partial tick. */
    static Vec3 center(Comet comet, ClientLevel level, float partialTick) {
        // Adding the partial tick gives a position between ticks for smooth drawing.
        return comet.position(level.getGameTime() + partialTick);
    }

    /** How far the view is from the comet. */
    static double distance(Comet comet, ClientLevel level, float partialTick) {
        return SpaceEye.position().distanceTo(center(comet, level, partialTick));
    }
}
