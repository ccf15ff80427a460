package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.network.RacePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.order.OrderCatalog;
import me.welbevik.unbound.space.station.order.RingRace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the ring race ({@link RingRace} on the server, {@link OrderCatalog} for the
 * rules): keeps the course state sent by the server, plays ring, miss and finish cues, and builds
 * the HUD line.
 *
 * <p>The clock interpolates locally only while the course runs and snaps to each state; for
 * Russian the clock uses a decimal comma.
 */
public final class RaceClient {

    private static final String KEY = "station.unbound.race.";
    /** Ring chimes climb the major scale. */
    private static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19};

    /**
     * Readers copy this field once into a local so a whole method sees one consistent payload.
     */
    private static volatile RacePayload state = RacePayload.none();
    private static RingRace.@Nullable Track track;
    private static @Nullable Station station;
    private static long at;

    private static int flashRing = -1, flashKind;
    private static long flashTime;

    private RaceClient() {}

    /** Applies a state from the server and plays its cues. */
    public static void receive(RacePayload payload) {
        RacePayload previous = state;
        state = payload;
        at = Util.getMillis();
        if (payload.phase() == 0) {
            track = null;
            station = null;
            return;
        }
        Station home = Stations.byId(payload.station());
        if (home == null) {
            // Unknown station: drop the state.
            state = RacePayload.none();
            return;
        }
        // The day is compared with the state before this payload, so a new day on the same station
        // also gets a fresh track.
        if (track == null || station == null
                || !station.id().equals(home.id())
                || previous.day() != payload.day()) {
            // Rebuild the track when the station or the day changes.
            track = RingRace.track(home, payload.day());
            station = home;
        }
        Minecraft client = Minecraft.getInstance();
        switch (payload.phase()) {
            case 2 -> {
                // next is the index of the ring still to fly, so the one just passed is next - 1,
                // floored at 0.
                int i = Math.max(0, payload.next() - 1);
                // Flash kinds: 1 for a miss, 3 for the first ring (the start), 0 otherwise.
                flash(i, payload.missed() ? 1 : i == 0 ? 3 : 0);
                // Semitones from SCALE shifted down an octave: ring 0 plays pitch 0.5, ring 7
                // plays 1.0, ring 11 about 1.5. Later rings repeat the top note.
                float pitch = (float) Math.pow(2.0, (SCALE[Math.min(SCALE.length - 1, i)] - 12) / 12.0);
                client.getSoundManager().play(SimpleSoundInstance.forUI(
                        payload.missed() ? ModSounds.of("act.race.miss") : ModSounds.of("act.race.ring"),
                        payload.missed() ? 0.6f : pitch, 0.9f));
                if (payload.missed()) {
                    // Penalty ticks become seconds, e.g. 100 ticks shows as 5.
                    CometClient.post(Component.translatable(KEY + "miss"),
                            Component.translatable(KEY + "miss.line", Texts.decimal(payload.penalty() / 20.0, 0)),
                            0xFFFF7A6A, 1800);
                }
                if (i == 0) {
                    CometClient.post(Component.translatable(KEY + "go"),
                            Component.translatable(KEY + "go.line", track.size(), clock(limit())),
                            0xFF8CF0FF, 2400);
                }
            }
            case 3 -> {
                // The finish flashes the last ring with kind 2, which lasts 2800 ms instead of
                // 1400.
                flash(track.size() - 1, 2);
                client.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME), 2.0f, 1.0f));
                client.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModSounds.of("act.race.finish"), payload.fresh() ? 1.4f : 1.0f, 0.8f));
                CometClient.post(Component.translatable(KEY + (payload.fresh() ? "record" : "finish"), clock(payload.ticks())),
                        Component.translatable(KEY + (payload.fresh() ? "record.line" : "finish.line")),
                        payload.fresh() ? 0xFFFFD75E : 0xFF8CF0FF, 5200);
            }
            case 4 -> {
                client.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.of("act.race.fail"), 0.5f, 0.9f));
                CometClient.post(Component.translatable(KEY + "late"), Component.translatable(KEY + "late.line"),
                        0xFFFF7A6A, 3600);
            }
            default -> {
            }
        }
    }

    /** Forgets the course. */
    public static void clear() {
        state = RacePayload.none();
        track = null;
        station = null;
        flashRing = -1;
    }

    private static void flash(int ring, int kind) {
        flashRing = ring;
        flashTime = Util.getMillis();
        flashKind = kind;
    }

    /** The course's time limit in ticks from the catalog, 1800 if missing. */
    static int limit() {
        OrderCatalog.Numbers n = OrderCatalog.KINDS.get(OrderCatalog.Kind.RACE);
        return n == null ? 1800 : n.most();
    }

    /** Ring radius from the catalog, 14 if missing. */
    static double radius() {
        OrderCatalog.Numbers n = OrderCatalog.KINDS.get(OrderCatalog.Kind.RACE);
        return n == null ? 14 : n.reach();
    }

    public static RacePayload state() {
        return state;
    }

    /** The current course, or {@code null}. */
    static RingRace.@Nullable Track track() {
        return track;
    }

    /** The station the course was built around, or {@code null}. */
    static @Nullable Station station() {
        return station;
    }

    /** Position of the next ring, or {@code null} when no race is active or it has finished. */
    public static @Nullable Vec3 nextRing() {
        RacePayload p = state;
        RingRace.Track t = track;
        if (t == null || p.phase() == 0 || p.phase() == 3) return null;
        // While running, the index is capped at the last ring; armed and failed courses point at
        // ring 0.
        return t.rings()[p.phase() == 2 ? Math.min(t.size() - 1, p.next()) : 0];
    }

    public static boolean running() {
        return state.phase() == 2;
    }

    /** Live ticks while the course runs: interpolated locally, snapped to every state. */
    public static int ticks() {
        RacePayload p = state;
        // At 50 ms per tick, 1234 ms since the last state adds 24 ticks; the next state replaces
        // the estimate.
        return p.phase() == 2 ? p.ticks() + (int) ((Util.getMillis() - at) / 50) : p.ticks();
    }

    /** The ring whose flash is still showing, or {@code -1}. */
    static int flashRing() {
        return Util.getMillis() - flashTime < flashLife() ? flashRing : -1;
    }

    private static long flashLife() {
        return flashKind == 2 ? 2800 : 1400;
    }

    /** Flash age as a fraction of its lifetime. */
    static float flashAge() {
        // This can exceed 1 after the flash has expired.
        return (float) (Util.getMillis() - flashTime) / flashLife();
    }

    /** Clock with the locale's decimal separator: ru writes seconds with a comma. */
    static String clock(int ticks) {
        String out = RingRace.clock(ticks);
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        return language.startsWith("ru") ? out.replace('.', ',') : out;
    }

    private static String gap(int delta) {
        // U+2212 is the typographic minus, matching the plus sign's width.
        String sign = delta > 0 ? "+" : delta < 0 ? "\u2212" : "";
        int abs = Math.abs(delta);
        // Gaps under 1200 ticks (60 s) show as seconds with one decimal, e.g. 30 ticks as 1.5;
        // longer gaps use the clock.
        return sign + (abs < 1200 ? Texts.decimal(abs / 20.0, 1) : clock(abs));
    }

    /** 0 ring, 1 miss, 2 finish, 3 start. */
    static int flashKind() {
        return flashKind;
    }

    /** Milliseconds since the last state arrived. */
    static long since() {
        return Util.getMillis() - at;
    }

    /**
     * Inputs of the HUD line; the line is rebuilt only when these change.
     */
    private record LineKey(RacePayload state, int tenth, boolean shown, String language, int size) {}

    private static @Nullable LineKey lineKey;
    private static @Nullable Component lineText;

    /**
     * The race's HUD line, or {@code null}; cached by {@link LineKey}.
     */
    public static @Nullable Component line() {
        RacePayload p = state;
        RingRace.Track t = track;
        if (t == null) return null;
        // Halving ticks changes the key every 2 ticks (0.1 s), so a running line is rebuilt at
        // most ten times a second. The language is part of the key so a switch rebuilds the line.
        LineKey key = new LineKey(p, p.phase() == 2 ? ticks() / 2 : 0,
                p.phase() != 3 || since() < 12000L, Minecraft.getInstance().getLanguageManager().getSelected(),
                t.size());
        if (!key.equals(lineKey)) {
            lineKey = key;
            lineText = build(p, t);
        }
        return lineText;
    }

    private static @Nullable Component build(RacePayload p, RingRace.Track t) {
        return switch (p.phase()) {
            case 1, 4 -> Component.translatable(
                    KEY + "hud.armed", t.size(), clock(limit()));
            case 2 -> {
                int now = ticks();
                MutableComponent line = Component.translatable(KEY + "hud.running",
                        p.next() + 1, t.size(), clock(now), clock(limit()));
                // Integer.MIN_VALUE marks a missing gap. In that case a positive record is shown
                // instead.
                yield p.gap() != Integer.MIN_VALUE
                        ? line.copy().append(" \u00b7 ").append(Component.translatable(KEY + "hud.gap", gap(p.gap())))
                        : p.record() > 0
                        ? line.copy().append(" \u00b7 ").append(Component.translatable(KEY + "hud.record", clock(p.record())))
                        : line;
            }
            // The finished line stays for 12 s after the finishing state arrives, then the HUD
            // line is null.
            case 3 -> since() < 12000L
                    ? Component.translatable(KEY + "hud.finished", clock(p.ticks()))
                    : null;
            default -> null;
        };
    }

    /** HUD colour: amber under 500 ticks left, red under 200. */
    public static int tone() {
        if (state.phase() != 2) return state.phase() == 3 ? 0xFFFFD75E : 0xFF8CF0FF;
        int remaining = limit() - ticks();
        // 200 ticks is 10 s and 500 ticks is 25 s at 20 ticks per second.
        return remaining < 200 ? 0xFFFF7A6A : remaining < 500 ? 0xFFFFD75E : 0xFF8CF0FF;
    }
}
