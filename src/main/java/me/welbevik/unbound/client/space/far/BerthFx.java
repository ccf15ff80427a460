/*
 * Plays a ten-second film over the player's view while a ship jumps between Sgr A and the
 * Interrift or the Depths, and scrubs the same film backwards for the jump home. `now()` works out
 * the current Shot from one of two sources: a demo set through `demo()`, or the jump target and
 * progress of the ship the player rides. Three consumers read that Shot each frame. `cinema()` is
 * registered with FlightFx when the class loads and sets camera shake, blur and field of view.
 * `overlay()` draws the screen film into a QuadBatch, fires the sound sheet and draws the caption
 * panel. The static fields `heard` and `mirrored` carry cue progress from frame to frame, so a cue
 * only fires once per playthrough.
 */
package me.welbevik.unbound.client.space.far;

import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The two jump sequences through the berth at Sgr A: a short film with its own camera
 * cues, screen overlay, caption channel and sound sheet, played over the view.
 */
public final class BerthFx {

    /** A full jump is this many seconds. */
    private static final float TOTAL = 10f;

    /**
     * Opaque palette colours; the drawing code fades each one through `Ui.alpha` with a 0–1 factor
     * at the point of use.
     */
    private static final int NIGHT = 0xFF07040E;
    private static final int CLOTH_A = 0xFF1C0E32;
    private static final int CLOTH_B = 0xFF3A2262;
    private static final int THREAD = 0xFFB27CFF;
    private static final int LIGHT = 0xFFF2E6FF;
    private static final int MIST = 0xFF8CFFD8;
    private static final int GOLD = 0xFFFFB070;
    private static final int BRONZE = 0xFFC08A4A;
    private static final int GLASS = 0xFF9CDCFF;
    private static final int EMBER = 0xFF160704;
    private static final int IRON = 0xFF2E1C14;
    private static final int FIRE = 0xFFFF7A2C;
    private static final int AMBER = 0xFFFFC870;
    private static final int SEAL_GOLD = 0xFFFFE8B0;
    private static final int SEAL_CYAN = 0xFF70D8FF;
    private static final int WHITE = 0xFFFFFFFF;

    /** Which of the two jumps: DARK through the Interrift, FIRE through the Depths. */
    public enum Way { DARK, FIRE }

    /**
     * One frame of the film. `s` is the film second in [0, TOTAL), `back` marks a return jump, and
     * `lead` runs 0 to 1 through a return's lead-in and stays at 1 once the film itself is
     * playing.
     */
    private record Shot(Way way, float s, boolean back, float lead) {}

    /** Demo playback: a fixed second, or {@code < 0} to run in real time from {@link #demoStart}. */
    private static float demoSecond = -1f;
    /**
     * Wall-clock milliseconds when `demo()` was last called; real-time demos measure elapsed time
     * from here.
     */
    private static long demoStart = -1L;
    /**
     * While this is non-null, a demo overrides whatever the ship is doing; passing null to
     * `demo()` hands control back to the ship state.
     */
    private static @Nullable Way demoWay;
    private static boolean demoBack;
    /** Previous film time, to catch events once and reset across replays. */
    private static float heard = -1f;
    /**
     * Set by `sounds()` just before it calls `at()`, so every cue in one frame is mirrored or not
     * as a group.
     */
    private static boolean mirrored;

    static {
        // The registration runs in the static initialiser, so the cinema hook only exists once
        // something has loaded BerthFx.
        FlightFx.addCinemaSource(BerthFx::cinema);
    }

    private BerthFx() {}

    /** Seconds of lead-in before a return jump starts playing backwards. */
    private static final float LEAD = 0.6f;

    /** Play a jump. {@code second < 0} plays in real time; otherwise holds that second of the film. */
    public static void demo(@Nullable Way way, float second) {
        // Forward playback; the three-argument form also plays a return.
        demo(way, second, false);
    }

    /**
     * Resetting `heard` to -1 makes every sound cue eligible again, so a replayed demo is heard
     * from its first cue.
     */
    public static void demo(@Nullable Way way, float second, boolean back) {
        demoWay = way; demoSecond = second; demoBack = back; demoStart = Util.getMillis(); heard = -1f;
    }

    @Nullable
    private static Way way(ShipEntity ship, SpaceMap.@Nullable Body jump) {
        // Outbound case: the body must be a star-place target whose destination is SGR_A. The way
        // then comes from the dimension the ship is currently in; any other dimension gives no
        // film.
        if (jump == null || !StarPlaces.isTarget(jump) || StarPlaces.destination(jump) != StarPlaces.SGR_A) return null;
        ResourceKey<?> dim = ship.level().dimension();
        if (RealmSpaces.INTERRIFT.equals(dim)) return Way.DARK;
        if (RealmSpaces.DEPTHS.equals(dim)) return Way.FIRE;
        return null;
    }

    /** The jump home, named by the ship's home world rather than where it started. */
    @Nullable
    private static Way wayBack(ShipEntity ship, SpaceMap.@Nullable Body jump) {
        // Return case: a target with no destination and SGR_A as origin. This method and `way()`
        // both test the destination and need different values there, so one jump body cannot
        // satisfy both.
        if (jump == null || !StarPlaces.isTarget(jump) || StarPlaces.destination(jump) != null
            || StarPlaces.origin(jump) != StarPlaces.SGR_A) return null;
        // The home world, not the current level, picks the way, so the return film matches the
        // realm the ship is heading back to.
        ResourceKey<?> world = Focus.homeWorld(ship.level(), ship);
        if (RealmSpaces.INTERRIFT.equals(world)) return Way.DARK;
        if (RealmSpaces.DEPTHS.equals(world)) return Way.FIRE;
        return null;
    }

    /** Which of the two jumps the ship is on, when it is crossing one. */
    @Nullable
    public static Way outside(ShipEntity ship) {
        // Both lookups use the same jump target; the outbound test is tried first.
        Way inbound = way(ship, ship.jumpTarget());
        return inbound != null ? inbound : wayBack(ship, ship.jumpTarget());
    }

    /**
     * Same test as `outside()`, but against any jump body the caller passes in instead of the
     * ship's current one.
     */
    public static boolean claims(ShipEntity ship, SpaceMap.@Nullable Body jump) {
        return way(ship, jump) != null || wayBack(ship, jump) != null;
    }

    /**
     * Maps elapsed real time onto a reversed film second. The remaining TOTAL − LEAD = 9.4 s
     * covers the whole 10 s film, so the film runs about 6% fast. For example, elapsed 0.3 gives
     * lead 0.5 with the last frame held; elapsed 5.3 gives s = 10·(1 − 4.7/9.4) = 5; elapsed 9.999
     * gives s ≈ 0.001.
     */
    private static Shot back(Way way, float elapsed) {
        // Reversed scrub: the lead-in holds the last frame, then the film plays backwards.
        if (elapsed < LEAD) return new Shot(way, TOTAL - 0.001f, true, elapsed / LEAD);
        float s = TOTAL * (1f - (elapsed - LEAD) / (TOTAL - LEAD));
        return new Shot(way, Mth.clamp(s, 0f, TOTAL - 0.001f), true, 1f);
    }

    @Nullable
    private static Shot now(float partialTick) {
        // Returns null outside a world. A demo wins over any real jump.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        if (demoWay != null) {
            // A fixed non-negative `demoSecond` freezes the film at that frame. Otherwise real
            // time is used, and the demo ends by itself once 10 s have passed.
            float elapsed = demoSecond >= 0f ? demoSecond : (Util.getMillis() - demoStart) / 1000f;
            if (elapsed >= TOTAL) return null;
            return demoBack ? back(demoWay, elapsed) : new Shot(demoWay, elapsed, false, 1f);
        }
        // Outside a demo, the film only plays for a player who is riding a ShipEntity.
        if (!(mc.player.getVehicle() instanceof ShipEntity ship)) return null;
        Way way = way(ship, ship.jumpTarget());
        // Progress from 0 to 1 is scaled to film seconds and capped just below TOTAL. A completed
        // jump then still shows the last frame rather than falling outside the film.
        if (way != null) return new Shot(way, Math.min(ship.jumpProgress(partialTick) * TOTAL, TOTAL - 0.001f), false, 1f);
        Way home = wayBack(ship, ship.jumpTarget());
        // On a return, the same scaled progress is treated as elapsed time and passed through the
        // reversed scrub.
        if (home != null) return back(home, Math.min(ship.jumpProgress(partialTick) * TOTAL, TOTAL - 0.001f));
        return null;
    }

    private static float partial() {
        // Supplies a partial tick for the callers that are not handed one, so they sample the same
        // jump progress the camera hook sees.
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** True while a jump is playing. */
    public static boolean playing() {
        return now(partial()) != null;
    }

    /**
     * A triangular bump: 1 at `at`, falling linearly to 0 at `at ± width`. For example,
     * pulse(3.05, 0.35, 3.2) = 1 − 0.15/0.35 ≈ 0.57.
     */
    private static float pulse(float at, float width, float s) {
        return Math.max(0f, 1f - Math.abs(s - at) / width);
    }

    /**
     * Deterministic value in [0, 1] from two integers. Random-looking layouts built on it stay put
     * from frame to frame instead of flickering.
     */
    private static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffff) / 65535f;
    }

    // ===================== world =====================

    private static boolean cinema(FlightFx.Cinema target, float partialTick) {
        // Fills the camera settings for this frame and returns true to claim it; with no shot it
        // returns false and leaves `target` untouched. `jump` carries film progress as 0–1.
        Shot shot = now(partialTick);
        if (shot == null) return false;
        // Blur and aberration are only set when `Quality.post()` is on; shake, glitch and fov
        // apply at every quality.
        boolean full = Quality.post();
        float s = shot.s();
        target.jump = s / TOTAL;
        target.tunnel = 0f;
        target.hush = 0.7f;

        // A return's lead-in skips the film's camera curves entirely.
        if (shot.lead() < 1f) {
            // Lead-in of a return: no jump yet, only a building shake.
            target.jump = 0f;
            target.shake = 0.9f * shot.lead();
            return true;
        }
        // The last second: everything shakes toward the whiteout.
        float drain = Num.smoothstep(8.8f, 9.9f, s);
        // Dark jump: `wind` swells over the first 3 s and dies by 3.6 s, `ember` spikes at the
        // fold's close, and `gate` opens the seam. At s = 3.05, `ember` is 1, which adds 1.5 shake
        // and 1.0 aberration on top of the base.
        if (shot.way() == Way.DARK) {
            float wind = Num.smoothstep(0f, 3f, s) * (1f - Num.smoothstep(3f, 3.6f, s));
            float ember = pulse(3.05f, 0.35f, s);
            float gate = Num.smoothstep(3.4f, 4.4f, s);
            target.shake = 0.10f + 0.55f * wind * wind + 1.5f * ember + 0.9f * drain;
            // Blur from the gate lasts until the lenses take over between 7.4 and 8.6 s.
            target.blur = full ? 0.50f * wind + 0.30f * gate * (1f - Num.smoothstep(7.4f, 8.6f, s)) : 0f;
            target.aberration = full ? 0.6f * wind + 1.0f * ember + 0.25f : 0f;
            target.glitch = 0.3f * ember;
            target.fov = 1.0f + 0.35f * wind - 0.15f * ember + 0.1f * gate;
        } else {
            float wind = Num.smoothstep(0f, 2.6f, s);
            float bite = pulse(2.75f, 0.35f, s);
            float jaws = Num.smoothstep(3f, 4f, s);
            float bolts = 0f;
            for (float when : SHELL_AT) bolts = Math.max(bolts, pulse(when, 0.22f, s));
            target.shake = 0.12f + 0.30f * wind + 1.6f * bite + 0.35f * jaws + 0.8f * bolts + 1.0f * drain;
            target.blur = full ? 0.45f * jaws * (1f - 0.5f * drain) : 0f;
            target.aberration = full ? 0.2f + 0.9f * bite + 0.5f * bolts : 0f;
            target.glitch = 0.2f * bolts;
            target.fov = 1.0f + 0.1f * wind + 0.3f * jaws;
        }
        return true;
    }

    // ===================== screen =====================

    public static boolean overlay(GuiGraphicsExtractor graphics, Ui.View view) {
        // Clearing `heard` while nothing plays lets the next jump start its sound sheet from the
        // first cue.
        Shot shot = now(partial());
        if (shot == null) {
            heard = -1f;
            return false;
        }
        // Cues are only triggered from here, so the film's sound depends on this overlay being
        // drawn every frame.
        sounds(shot);
        boolean dark = shot.way() == Way.DARK;

        // During the lead-in only the white fill is drawn; no film, whiteout or captions.
        if (shot.lead() < 1f) {
            // Lead-in of a return: the screen fades up to white.
            graphics.fill(0, 0, view.width(), view.height(),
                Ui.alpha(WHITE, Num.smoothstep(0f, 1f, shot.lead())));
            Ui.layer(graphics);
            return true;
        }

        // The whole film for this frame goes into one batch. Later calls draw over earlier ones,
        // so the whiteout covers the scene and the captions come after the batch is submitted.
        QuadBatch batch = QuadBatch.begin(graphics);
        if (dark) dark(batch, view, shot.s());
        else fire(batch, view, shot.s());

        // Whiteout at the end of the jump, under the caption channel.
        float flash = Num.smoothstep(9.15f, 9.9f, shot.s());
        if (flash > 0f) batch.rect(0, 0, view.width(), view.height(), Ui.alpha(WHITE, flash));
        batch.submit(graphics);
        Ui.layer(graphics);
        channel(graphics, view, shot);
        return true;
    }

    /** A regular polygon's edges, squashed vertically by {@code squash}. */
    private static void polygon(QuadBatch batch, float cx, float cy, float radius, int sides,
        float turn, float squash, float intensity, int color) {
        // Vertices start at angle `turn` measured from straight up and go clockwise, since x uses
        // sin and y uses −cos on a downward screen axis. The i = sides step lands back on the
        // first vertex, closing the outline. `intensity` goes into the slot that other
        // `batch.line` calls use for width, and the well passes band thickness there.
        float ax = cx + Mth.sin(turn) * radius, ay = cy - Mth.cos(turn) * radius * squash;
        for (int i = 1; i <= sides; i++) {
            float b = turn + Mth.TWO_PI * i / sides;
            float bx = cx + Mth.sin(b) * radius, by = cy - Mth.cos(b) * radius * squash;
            batch.line(ax, ay, bx, by, intensity, color);
            ax = bx;
            ay = by;
        }
    }

    // ===================== Interrift =====================

    private static void dark(QuadBatch batch, Ui.View view, float s) {
        // Dark jump layers, in draw order: the folding cloth, a near-opaque night fill, the seam,
        // the lenses, then the crack and flash on top.
        float w = view.width(), h = view.height();
        float cx = w / 2f, cy = h / 2f;
        float span = Math.min(w, h);

        // `open` completes over 3.05–3.45 s and `collapse` over 7.2–9.2 s; most layers below
        // switch on these.
        float open = Num.smoothstep(3.05f, 3.45f, s);
        float collapse = Num.smoothstep(7.2f, 9.2f, s);

        // The cloth folding shut, until the gate has fully opened.
        if (open < 1f) foldSpace(batch, w, h, s);

        if (open > 0f) {
            // At `open` = 1 the night fill sits at 97% over everything drawn before it, hiding the
            // fold.
            batch.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(NIGHT, 0.97f * open));
            // The seam fades back as the lenses take over.
            seam(batch, cx, cy, span, w, s, open * (1f - 0.75f * collapse));
        }
        if (collapse > 0f) lenses(batch, cx, cy, span, s, collapse);

        // The crack at the moment the fold closes: a vertical and a horizontal line
        // growing from the centre, and a flash.
        float flare = Num.smoothstep(2.8f, 3.05f, s) * (1f - Num.smoothstep(3.3f, 3.9f, s));
        // The crack lives roughly from 2.8 to 3.9 s: it grows with `grow` and fades as the gate
        // settles.
        if (flare > 0f) {
            float grow = Num.smoothstep(2.8f, 3.05f, s);
            // At full growth the vertical line spans the whole screen height and the horizontal
            // one the whole width, because they extend by `cy` and `cx` from the centre.
            float long_ = cy * grow;
            batch.line(cx, cy - long_, cx, cy + long_, 14f, Ui.alpha(THREAD, 0.3f * flare));
            batch.line(cx, cy - long_, cx, cy + long_, 3f, Ui.alpha(WHITE, 0.95f * flare));
            float across = cx * grow;
            batch.line(cx - across, cy, cx + across, cy, 8f, Ui.alpha(GOLD, 0.35f * flare));
            batch.line(cx - across, cy, cx + across, cy, 2f, Ui.alpha(LIGHT, 0.9f * flare));
            // The flash peaks at 3.08 s and lasts ±0.16 s, and is only drawn inside the crack's
            // window.
            float flash = pulse(3.08f, 0.16f, s);
            if (flash > 0f) {
                batch.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(0xFFEADCFF, 0.75f * flash));
            }
        }
    }

    /**
     * Space folding shut: waving ribbons of cloth closing in from the top and bottom
     * edges toward the centre line, with a gold gap left between them.
     */
    private static void foldSpace(QuadBatch batch, float w, float h, float s) {
        // `convergence` eases from 0 to 1 over the first 2.9 s; at 0 nothing is drawn.
        float convergence = Ui.easeInOut(Num.smoothstep(0f, 2.9f, s));
        if (convergence <= 0f) return;
        float half = h / 2f;

        // Ribbon and speck counts scale with quality.
        int n = Quality.low() ? 6 : Quality.high() ? 12 : 9;
        int dots = Quality.low() ? 10 : Quality.high() ? 30 : 18;

        // `outer` is how far the ribbons have advanced from each screen edge. At 95.5% of the
        // half-height it leaves a strip open at the centre, which the gold gap below fills.
        float outer = half * 0.955f * convergence;
        // Shared animation phase for waves, gleams, specks and glints.
        float lead = s * 1.3f;
        int segs = Quality.high() ? 16 : Quality.low() ? 8 : 12;
        // Each ribbon's inner edge follows the previous ribbon's outer edge.
        float[][] prev = new float[2][segs + 1];
        // Scratch row for the current ribbon's outer-edge offsets, reused for both sides.
        float[] row = new float[segs + 1];

        for (int i = 0; i < n; i++) {
            // Ribbons grow wider toward the centre.
            float near = outer * (float) Math.pow((float) i / n, 1.25f);
            float far = outer * (float) Math.pow((float) (i + 1) / n, 1.25f);
            // Early in the fold, ribbons under 0.75 px are skipped. The prev arrays are then left
            // as they were, so the next ribbon reuses the last drawn edge.
            if (far - near < 0.75f) continue;

            // Side −1 is the top half and +1 the bottom. `inner` lies toward the screen edge and
            // `outEdge` toward the centre line.
            for (int side = -1; side <= 1; side += 2) {
                float inner = side < 0 ? near : h - near;
                float outEdge = side < 0 ? far : h - far;
                float pinch = far - near;
                // The innermost ribbons stay straight so the gap has a clean edge.
                float catching = i == n - 1 ? 0f : i == n - 2 ? 0.5f : 1f;
                // The wave amplitude is capped at 30% of the ribbon's width and 3% of the
                // half-height, then scaled by `catching`.
                float bow = Math.min(pinch * 0.3f, half * 0.03f) * catching;

                float[] a = prev[side < 0 ? 0 : 1];
                // Even and odd ribbons take different points between the two cloth colours, plus a
                // small hashed jitter. The five shades darken or lighten that hue, all at 0.93
                // alpha.
                int hue = Ui.mix(CLOTH_A, CLOTH_B, (i % 2 == 0 ? 0.22f : 0.6f) + 0.16f * hash(i, 51));
                int deep = Ui.alpha(Ui.mix(hue, 0xFF05020A, 0.6f), 0.93f);
                int shade = Ui.alpha(Ui.mix(hue, 0xFF05020A, 0.3f), 0.93f);
                int plain = Ui.alpha(hue, 0.93f);
                int lit = Ui.alpha(Ui.mix(hue, LIGHT, 0.15f), 0.93f);
                int edge = Ui.alpha(Ui.mix(hue, LIGHT, 0.4f), 0.93f);
                int seam = i % 2 == 0 ? THREAD : 0xFFD8B8FF;

                // Samples this ribbon's outer-edge wave at `segs` + 1 points. Its inner edge
                // reuses `a`, the previous ribbon's samples, so neighbouring ribbons meet without
                // gaps.
                for (int k = 0; k <= segs; k++) {
                    row[k] = bow * wave(i, side, (float) k / segs, lead);
                }
                for (int k = 0; k < segs; k++) {
                    float u0 = w * k / segs, u1 = w * (k + 1) / segs;
                    // Subtracting `side` times an offset bends the top edges down and the bottom
                    // edges up for the same wave value, so both halves bulge toward the centre
                    // together.
                    float pa0 = inner - side * a[k], pa1 = inner - side * a[k + 1];
                    float pb0 = outEdge - side * row[k], pb1 = outEdge - side * row[k + 1];
                    // Shading bands across the ribbon, fewer at lower quality.
                    if (Quality.high()) {
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0f, 0f, 0.16f, 0.16f, deep);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.16f, 0.16f, 0.42f, 0.42f, shade);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.42f, 0.42f, 0.74f, 0.74f, plain);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.74f, 0.74f, 1f, 1f, lit);
                    } else if (!Quality.low()) {
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0f, 0f, 0.3f, 0.3f, shade);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.3f, 0.3f, 0.74f, 0.74f, plain);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.74f, 0.74f, 1f, 1f, lit);
                    } else {
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0f, 0f, 0.34f, 0.34f, shade);
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 0.34f, 0.34f, 1f, 1f, plain);
                    }
                    // Gleam is sampled at both ends of the segment. The lit band's inner boundary
                    // can then slope, covering up to the outer 30% of the ribbon.
                    float c0 = gleam(i, side, (float) k / segs, lead);
                    float c1 = gleam(i, side, (float) (k + 1) / segs, lead);
                    // A lit band along the outer edge where the cloth catches the light.
                    if (!Quality.low()) {
                        strip(batch, u0, u1, pa0, pa1, pb0, pb1, 1f - 0.3f * c0, 1f - 0.3f * c1, 1f, 1f, edge);
                    }

                    // The seam along the outer edge, thicker and brighter where it gleams.
                    float relief = (c0 + c1) / 2f;
                    float radius = 1.0f + 1.4f * relief;
                    // Shifted by half its width back toward `inner`, so the seam sits on the
                    // ribbon rather than hanging over its edge.
                    batch.line(u0, pb0 + side * radius * 0.5f, u1, pb1 + side * radius * 0.5f, radius,
                        Ui.alpha(seam, 0.45f + 0.5f * relief));
                }
                // Copied only after the segment loop has finished reading `a`, so the next ribbon
                // on this side starts from this ribbon's outer edge.
                System.arraycopy(row, 0, a, 0, segs + 1);

                // Twinkling specks across the ribbon.
                for (int k = 0; k < dots; k++) {
                    // Positions come from the hash, fixed per ribbon and speck, so the specks hold
                    // still and only their brightness moves. `shimmer` can dip to −0.1, which the
                    // max below clamps to 0.
                    float px = hash(i * 31 + k, side + 3) * w;
                    float py = Mth.lerp(hash(i * 17 + k, side + 9), inner, outEdge);
                    float shimmer = 0.45f + 0.55f * Mth.sin(lead * (1f + hash(k, i)) + k * 2.1f + i);
                    int warp = k % 5 == 0 ? MIST : k % 3 == 0 ? THREAD : LIGHT;
                    int size = k % 5 == 0 ? 3 : 2;
                    batch.rect(Math.round(px), Math.round(py),
                        Math.round(px) + size, Math.round(py) + size,
                        Ui.alpha(warp, 0.75f * Math.max(0f, shimmer)));
                }
                // A glint travelling along the seam.
                if (Quality.high() || (!Quality.low() && i % 2 == 0)) {
                    // `along` cycles from 0 to 1 at a hashed speed per ribbon. Top glints run left
                    // to right and bottom ones right to left, and `py` reuses the edge wave so the
                    // glint rides the seam.
                    float along = Mth.frac(lead * (0.07f + 0.06f * hash(i, 21 + side)) + hash(i, 25 + side));
                    float px = w * (side < 0 ? along : 1f - along);
                    float py = outEdge - side * bow * wave(i, side, px / w, lead);
                    float life = Mth.sin(along * Mth.PI); // fades in and out over one pass
                    float len = w * 0.06f;
                    batch.line(px - len * 1.9f, py, px + len * 1.9f, py, 7f, Ui.alpha(THREAD, 0.24f * life));
                    batch.line(px - len, py, px + len, py, 3.5f, Ui.alpha(LIGHT, 0.65f * life));
                    batch.line(px - len * 0.3f, py, px + len * 0.3f, py, 2.5f, Ui.alpha(WHITE, 0.95f * life));
                    batch.line(px, py - 5f, px, py + 5f, 1.5f, Ui.alpha(WHITE, 0.75f * life));
                }
            }
        }

        // The gold gap left between the closing ribbons.
        float reveal = half - outer;
        float gate = Num.smoothstep(0.55f, 1f, convergence);
        if (gate > 0f) {
            int rays = Quality.low() ? 1 : Quality.high() ? 4 : 3;
            for (int i = 1; i <= rays; i++) {
                // Each ray band runs from the gap edge out to `y`, and wider bands contain
                // narrower ones, so the translucent gold piles up nearest the gap. With `half` =
                // 240 and `gate` = 1, the first band covers 12 px and the third 36 px.
                float y = reveal + half * 0.05f * i * (0.5f + 0.5f * gate);
                int band = Ui.alpha(GOLD, 0.075f * gate);
                batch.rect(0, Math.round(half - y), Math.round(w), Math.round(half - reveal), band);
                batch.rect(0, Math.round(half + reveal), Math.round(w), Math.round(half + y), band);
            }
            // Bright lines on the gap's two edges.
            for (int side = -1; side <= 1; side += 2) {
                float y = half + side * reveal;
                batch.line(0, y, w, y, 7f, Ui.alpha(GOLD, 0.25f * gate));
                batch.line(0, y, w, y, 2f, Ui.alpha(0xFFFFE2C0, 0.9f * gate));
            }
        }
    }

    /**
     * The ribbon edge's offset along its length: two superposed sine waves with
     * per-ribbon frequencies and phases, drifting with {@code headway}.
     */
    private static float wave(int ribbon, int side, float along, float headway) {
        // The two frequencies give about 0.8–1.9 and 2.2–3.8 cycles across the screen width. The
        // first term drifts in opposite directions on the two sides and the second drifts the same
        // way on both. The weights sum to 1, so the result stays within [−1, 1].
        float f1 = 0.8f + 1.1f * hash(ribbon, 31 + side);
        float f2 = 2.2f + 1.6f * hash(ribbon, 37 + side);
        return 0.65f * Mth.sin(along * Mth.TWO_PI * f1 + hash(ribbon, 41 + side) * Mth.TWO_PI + headway * 0.55f * side)
            + 0.35f * Mth.sin(along * Mth.TWO_PI * f2 + hash(ribbon, 43 + side) * Mth.TWO_PI - headway * 0.8f);
    }

    /** Where the cloth catches the light, from 0 to 1 along the ribbon. */
    private static float gleam(int ribbon, int side, float along, float headway) {
        // A hashed ridge in 0–1 is squared to narrow the bright spots, then scaled by a slow
        // envelope between 0.1 and 1.
        float ridge = 0.5f + 0.5f * Mth.sin(along * Mth.TWO_PI * (1.6f + 2.2f * hash(ribbon, 47 + side))
            + hash(ribbon, 49 + side) * Mth.TWO_PI + headway * 0.4f * side);
        ridge *= ridge;
        return ridge * (0.55f + 0.45f * Mth.sin(along * Mth.TWO_PI * 0.5f + ribbon * 1.3f));
    }

    /** A quad between two edges at proportions of their vertical spans. */
    private static void strip(QuadBatch batch, float x0, float x1, float topInner0, float topInner1,
                              float topOuter0, float topOuter1, float loU, float hiU, float loV, float hiV, int color) {
        // `ya`/`yb` sit at the near fraction and `za`/`zb` at the far fraction of each end. The
        // branch orders the vertices so each quad starts at its upper-left corner, whether the
        // ribbon is a top one (inner above outer) or a bottom one.
        float ya = Mth.lerp(loU, topInner0, topOuter0), yb = Mth.lerp(hiU, topInner1, topOuter1);
        float za = Mth.lerp(loV, topInner0, topOuter0), zb = Mth.lerp(hiV, topInner1, topOuter1);
        if (!(ya > za) && !(yb > zb)) {
            batch.quad(x0, ya, x0, za, x1, zb, x1, yb, color);
        } else {
            batch.quad(x0, za, x0, ya, x1, yb, x1, zb, color);
        }
    }

    /**
     * The open seam: cloth bands rushing out from the centre line, streaks flying
     * past, gold rungs zig-zagging into the depth, and the dark hole at the middle.
     */
    private static void seam(QuadBatch batch, float cx, float cy, float span, float w, float s, float open) {
        if (open <= 0f) return;
        // `size` is the base distance for the perspective bands, streaks and rungs; `fall` drives
        // their scrolling.
        float size = span * 0.055f;
        float fall = s * 0.42f;
        float h = cy * 2f;

        // The lining: bands above and below the centre line, scrolling outward.
        int scrolls = Quality.low() ? 9 : Quality.high() ? 18 : 13;
        // The whole part of `slip` goes to `base` and the fraction `f` moves the bands. Colours
        // are indexed by i − base, so when `f` wraps and `base` steps, each band keeps its colour
        // as it slides outward.
        float slip = fall * scrolls;
        int base = Mth.floor(slip);
        float f = slip - base;
        for (int i = 0; i < scrolls; i++) {
            float t0 = (i + f) / scrolls, t1 = (i + 1 + f) / scrolls;
            // Perspective spacing: a band at t0 sits at size/(1 − 0.96·t0), from `size` at t0 = 0
            // to 25·`size` near 1. With `span` = 480 (size 26.4) and t0 = 0.5, that is about 50.8
            // px from the line.
            float near = size / (1f - t0 * 0.96f);
            // The far edge is clipped 4 px past the screen edge, and bands that start beyond it
            // are skipped.
            float far = t1 >= 1f ? cy + 4f : Math.min(cy + 4f, size / (1f - t1 * 0.96f));
            if (near > cy + 4f) continue;
            int tone = Math.floorMod(i - base, 2) == 0 ? CLOTH_A : CLOTH_B;
            int lining = Ui.alpha(tone, (0.35f + 0.60f * t0) * open);
            batch.rect(0, Math.round(cy - far), Math.round(w), Math.round(cy - near), lining);
            batch.rect(0, Math.round(cy + near), Math.round(w), Math.round(cy + far), lining);
            // A highlight sweeping through the bands, and a dark haze at each band's far edge.
            if (!Quality.low()) {
                // A highlight moves through the bands as `fall` advances, reaching about 0.22 in t
                // on either side of its centre.
                float gleam = Math.max(0f, 1f - Math.abs(t0 - Mth.frac(fall * 0.8f)) * 4.5f);
                if (gleam > 0f) {
                    int hit = Ui.alpha(LIGHT, 0.20f * gleam * open);
                    batch.rect(0, Math.round(cy - far), Math.round(w), Math.round(cy - near), hit);
                    batch.rect(0, Math.round(cy + near), Math.round(w), Math.round(cy + far), hit);
                }
                // Dark haze over the outer 22% of each band, stronger on nearer bands.
                float band = (far - near) * 0.22f;
                int haze = Ui.alpha(0xFF05020A, 0.30f * t0 * open);
                batch.rect(0, Math.round(cy - far), Math.round(w), Math.round(cy - far + band), haze);
                batch.rect(0, Math.round(cy + far - band), Math.round(w), Math.round(cy + far), haze);
            }
            // The band's inner edge.
            int rule = Ui.alpha(Math.floorMod(i - base, 3) == 0 ? LIGHT : THREAD, (0.2f + 0.7f * t0) * open);
            // Edge lines thicken with nearness, from 1 px up to 4.5 px.
            float rw = 1f + 3.5f * t0 * t0;
            batch.line(0, cy - near, w, cy - near, rw, rule);
            batch.line(0, cy + near, w, cy + near, rw, rule);
        }

        // A gold glow around the centre and along the line.
        if (!Quality.low()) {
            // Glow rings go from largest to smallest at the same alpha, so the gold builds up
            // toward the centre.
            for (int ring = Quality.high() ? 5 : 3; ring >= 1; ring--) {
                float r = span * (0.035f + 0.055f * ring);
                batch.disc(cx, cy, r, Ui.alpha(GOLD, 0.055f * open), 2);
            }
            float forge = size * 1.7f;
            batch.rect(0, Math.round(cy - forge), Math.round(w), Math.round(cy + forge), Ui.alpha(GOLD, 0.05f * open));
            batch.rect(0, Math.round(cy - size * 0.8f), Math.round(w), Math.round(cy + size * 0.8f),
                Ui.alpha(0xFFFFE2C0, 0.06f * open));
        }

        // Streaks flying outward from the centre.
        int motes = Quality.low() ? 36 : Quality.high() ? 110 : 70;
        for (int m = 0; m < motes; m++) {
            // Each streak cycles in depth from 1 down to 0.03, starting at its own hashed phase
            // and moving at its own hashed rate. Dividing by depth pushes it outward as it nears.
            float depth = 1f - Mth.frac(hash(m, 1) + fall * (0.7f + 0.6f * hash(m, 2))) * 0.97f;
            float spread = (hash(m, 3) - 0.5f) * 16f;
            // Even streaks go above the line and odd ones below, 1 to 1.5 `size` units off it
            // before projection.
            float ay = (m % 2 == 0 ? -1f : 1f) * (1f + 0.5f * hash(m, 4));
            float sx = cx + spread * size / depth;
            float sy = cy + ay * size / depth;
            // Streaks more than 8 px off screen vertically are skipped.
            if (sy < -8f || sy > h + 8f) continue;
            int warp = m % 6 == 0 ? MIST : m % 4 == 0 ? THREAD : LIGHT;
            int alpha = Ui.alpha(warp, 0.3f + 0.7f * ((1f - depth) * open));
            // Nearer streaks are drawn longer and thicker.
            float stretch = 0.16f * (1f - depth);
            batch.line(sx, sy, sx + (sx - cx) * stretch, sy + (sy - cy) * stretch, depth < 0.3f ? 3f : 2f, alpha);
        }

        // The rungs: gold bars alternating left and right, joined into a zig-zag,
        // brightening as they come closer.
        int rungs = Quality.low() ? 7 : 11;
        // Scaling by rungs/11 keeps the visual scroll speed in t the same at 7 or 11 rungs.
        float slip2 = fall * 1.5f * rungs / 11f;
        int base2 = Mth.floor(slip2);
        float f2 = slip2 - base2;
        // End points of the previous rung, used to draw the diagonal to the next.
        float px0 = 0, py0 = 0, py1 = 0;
        for (int i = 0; i < rungs; i++) {
            float t = (i + f2) / rungs;
            // The floor of 0.035 keeps the divisions below bounded as t nears 1.
            float depth = Math.max(0.035f, 1f - t * 0.975f);
            // Rungs sit left and right of centre by i − base2, so each keeps its side while
            // scrolling.
            float sx = cx + (Math.floorMod(i - base2, 2) == 0 ? -0.62f : 0.62f) * size / depth;
            float top = cy - size / depth, bottom = cy + size / depth;
            float fade = t * open;
            float width = 3f + 14f * t * t;
            int rune = Ui.alpha(GOLD, 0.45f + 0.55f * fade);
            int halo = Ui.alpha(GOLD, 0.16f * fade);
            int core = Ui.alpha(0xFFFFF0DC, 0.95f * fade);
            if (i > 0) {
                // The diagonal from the previous rung.
                boolean up = Math.floorMod(i - base2, 2) == 0;
                batch.line(px0, up ? py0 : py1, sx, up ? top : bottom, width * 2.6f, halo);
                batch.line(px0, up ? py0 : py1, sx, up ? top : bottom, width, rune);
                if (t > 0.45f) {
                    batch.line(px0, up ? py0 : py1, sx, up ? top : bottom, Math.max(1.5f, width * 0.3f), core);
                }
            }
            batch.line(sx, top, sx, bottom, width * 2.6f, halo);
            batch.line(sx, top, sx, bottom, width, rune);
            if (t > 0.45f) {
                batch.line(sx, top, sx, bottom, Math.max(1.5f, width * 0.3f), core);
            }
            // Studs at both ends, with a sparkle on the nearest.
            if (t > 0.3f) {
                float tack = 2f + 6f * t * t;
                batch.disc(sx, top, tack, Ui.alpha(0xFFFFE2C0, 0.9f * fade), 1);
                batch.disc(sx, bottom, tack, Ui.alpha(0xFFFFE2C0, 0.9f * fade), 1);
                if (t > 0.5f && !Quality.low()) {
                    float spike = tack * (2.2f + 1.6f * t);
                    int shine = Ui.alpha(WHITE, 0.8f * fade);
                    for (float ty : new float[] { top, bottom }) {
                        batch.line(sx - spike, ty, sx + spike, ty, 1.5f, shine);
                        batch.line(sx, ty - spike, sx, ty + spike, 1.5f, shine);
                    }
                }
            }
            px0 = sx;
            py0 = top;
            py1 = bottom;
        }

        // The hole itself, widening over the fall.
        float dilate = 0.008f + 0.030f * Num.smoothstep(3.4f, 7.2f, s);
        float hole = span * dilate;
        batch.disc(cx, cy, hole * 2.2f, Ui.alpha(GOLD, 0.18f * open), 2);
        batch.disc(cx, cy, hole * 1.25f, Ui.alpha(0xFFFFE2C0, 0.8f * open), 1);
        batch.disc(cx, cy, hole, Ui.alpha(0xFF000000, open), 1);
    }

    /** Film seconds of the fire jump's shell strikes; the last one is the drain. */
    private static final float[] SHELL_AT = { 3.9f, 5.3f, 6.9f, 7.6f };

    /**
     * The end of the dark jump: a ring of lenses turning around a black throat that
     * widens, each lens lighting up and casting rays in turn.
     */
    private static void lenses(QuadBatch batch, float cx, float cy, float span, float s, float collapse) {
        // The throat grows with `collapse`^1.5, from 3.5% to 18.5% of `span`. Lens centres sit on
        // a circle 2.55 times wider.
        float throat = span * (0.035f + 0.15f * collapse * (float) Math.sqrt(collapse));
        float hole = throat * 2.55f;

        // The ring is seen tilted at first and turns face-on.
        float edgeOn = 0.16f + 0.84f * Ui.easeOut(Num.smoothstep(7.5f, 9.0f, s));

        int sides = Quality.low() ? 12 : Quality.high() ? 20 : 16;
        float turn = s * 0.22f;
        int slice = Quality.low() ? 2 : 1;

        if (Quality.high()) batch.ring(cx, cy, throat * 1.05f, throat * 1.9f, Ui.alpha(GOLD, 0.10f * collapse), 2);
        batch.ring(cx, cy, throat * 1.00f, throat * 1.32f, Ui.alpha(GOLD, 0.30f * collapse), slice);

        // Back half of the ring first, then the throat, then the front half over it.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                batch.disc(cx, cy, throat, Ui.alpha(0xFF000000, collapse), 1);
                batch.ring(cx, cy, throat, throat * 1.07f, Ui.alpha(0xFFFFE2C0, 0.95f * collapse), 1);
            }
            for (int i = 0; i < sides; i++) {
                float a = turn + Mth.TWO_PI * i / sides;
                boolean forward = Mth.cos(a) < 0f;
                if (forward != (pass == 1)) continue;
                float sin = Mth.sin(a), cos = Mth.cos(a);
                // Front lenses are drawn 8% larger and back ones 8% smaller.
                float petal = throat * 0.27f * (forward ? 1.08f : 0.92f);
                float petalX = cx + sin * hole, petalY = cy - cos * hole * edgeOn;

                // Lenses light up one after another.
                float catch_ = Num.smoothstep(7.9f + 1f * i / sides, 8.15f + 1f * i / sides, s);
                if (catch_ > 0f) {
                    float reach = span * 1.2f * catch_;
                    float line = Mth.length(petalX - cx, petalY - cy);
                    // Dividing by at least 1 keeps the unit direction finite if a lens lands on
                    // the centre.
                    float ux = (petalX - cx) / Math.max(1, line), uy = (petalY - cy) / Math.max(1, line);
                    // Two rays leave each lit lens: a long one outward and a short one inward,
                    // reaching 42% of the way to the centre.
                    batch.line(petalX, petalY, petalX + ux * reach, petalY + uy * reach, 5f, Ui.alpha(GOLD, 0.16f * catch_ * collapse));
                    batch.line(petalX, petalY, petalX + ux * reach, petalY + uy * reach, 1.5f, Ui.alpha(0xFFFFF4E0, 0.55f * catch_ * collapse));
                    batch.line(petalX, petalY, cx + (petalX - cx) * 0.42f, cy + (petalY - cy) * 0.42f, 4f, Ui.alpha(GOLD, 0.35f * catch_ * collapse));
                    batch.line(petalX, petalY, cx + (petalX - cx) * 0.42f, cy + (petalY - cy) * 0.42f, 1.5f, Ui.alpha(0xFFFFF4E0, 0.85f * catch_ * collapse));
                }

                // The lens: a bronze rim around glass.
                batch.disc(petalX, petalY, petal, Ui.alpha(BRONZE, collapse), slice);
                batch.disc(petalX, petalY, petal * 0.72f, Ui.alpha(catch_ > 0f ? Ui.mix(GLASS, WHITE, 0.75f * catch_) : 0xFF28405C, collapse), slice);

                // A star sparkle on a lit lens, flaring as it lights.
                if (catch_ > 0f) {
                    // The sparkle swells briefly about 0.12 s into each lens's lighting window.
                    float streak = pulse(8.02f + 1f * i / sides, 0.22f, s);
                    float tail = petal * (2.8f + 4.0f * streak);
                    batch.line(petalX - tail, petalY, petalX + tail, petalY, 1.5f, Ui.alpha(WHITE, 0.9f * catch_ * collapse));
                    batch.line(petalX, petalY - tail, petalX, petalY + tail, 1.5f, Ui.alpha(WHITE, 0.9f * catch_ * collapse));
                    batch.line(petalX - tail * 0.45f, petalY - tail * 0.45f, petalX + tail * 0.45f, petalY + tail * 0.45f, 1f, Ui.alpha(GLASS, 0.6f * catch_ * collapse));
                    batch.line(petalX - tail * 0.45f, petalY + tail * 0.45f, petalX + tail * 0.45f, petalY - tail * 0.45f, 1f, Ui.alpha(GLASS, 0.6f * catch_ * collapse));
                }
            }
        }

        // A warm wash once all lenses are lit.
        float out = Num.smoothstep(8.9f, 9.3f, s);
        if (out > 0f) batch.rect(0, 0, Math.round(cx * 2), Math.round(cy * 2), Ui.alpha(0xFFFFE2C0, 0.22f * out));
        // This outline has the same radius, turn and squash as the lens positions, so it traces
        // the path the lenses lie on.
        polygon(batch, cx, cy, hole, Quality.low() ? 24 : 48, turn, edgeOn, 1f, Ui.alpha(BRONZE, 0.45f * collapse));
    }

    // ===================== the well =====================

    /** The depth shown on the fire jump's caption, easing up over the fall. */
    private static float depth(float s) {
        // Caption depth: eased from 0 at 2.7 s to 6371 at 9.0 s. It also feeds the pressure
        // readout.
        return 6371f * Ui.easeInOut(Num.smoothstep(2.7f, 9.0f, s));
    }

    /** Fire through amber to white over the fall. */
    private static int heat(float s) {
        // The first half of `t` mixes FIRE into AMBER and the second half AMBER into WHITE, so the
        // colour is exactly AMBER at t = 0.5.
        float t = Num.smoothstep(3.0f, 8.6f, s);
        return t < 0.5f ? Ui.mix(FIRE, AMBER, t * 2f) : Ui.mix(AMBER, WHITE, (t - 0.5f) * 2f);
    }

    private static void fire(QuadBatch batch, Ui.View view, float s) {
        // Fire jump layers, in draw order: the seal until the well has fully opened, the warm
        // background, the well, the core, then the seal-break flash on top.
        float w = view.width(), h = view.height();
        float cx = w / 2f, cy = h / 2f;
        float span = Math.min(w, h);

        // `open` completes over 2.7–3.1 s, just after the seal's opening curve ends at 2.6 s.
        float open = Num.smoothstep(2.7f, 3.1f, s);

        // The seal opening, until the well takes over.
        if (open < 1f) seal(batch, view, cx, cy, span, s);

        if (open > 0f) {
            // The background warms from ember toward pale gold.
            float through = Num.smoothstep(6.6f, 9.2f, s);
            // Squaring `through` keeps the background dark for longer before it warms.
            batch.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(Ui.mix(EMBER, 0xFFFFE9C8, through * through), 0.97f * open));
            well(batch, cx, cy, span, w, h, s, open);
            core(batch, cx, cy, span, w, h, s);
        }

        // Flash as the seal breaks.
        float charge = pulse(2.78f, 0.2f, s);
        // The flash peaks at 2.78 s, lasting ±0.2 s.
        if (charge > 0f) batch.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(0xFFFFE0B0, 0.8f * charge));
    }

    /**
     * The seal: a glowing slit widening inside an iron disc, with three segmented rings
     * turning apart around it and flame strokes licking outward from them.
     */
    private static void seal(QuadBatch batch, Ui.View view, float cx, float cy, float span, float s) {
        // `beat` grows the seal through its opening. `open` eases the slit from 0.5 to 2.6 s. `r`
        // is the unit for every size in the seal, from 1.1% to 2.3% of `span`.
        float beat = Num.smoothstep(0f, 2.7f, s);
        float open = Ui.easeInOut(Num.smoothstep(0.5f, 2.6f, s));
        float r = span * (0.011f + 0.012f * beat);

        batch.vignette(view, cx, cy, r * 19f, Ui.alpha(EMBER, 0.55f + 0.35f * beat), 2);
        // The iron disc fades to 30% alpha as the slit opens.
        batch.disc(cx, cy, r * 17.5f, Ui.alpha(IRON, 0.92f * (1f - 0.7f * open)), 2);

        // The glowing opening.
        float gap = r * (1.5f + 15f * open);
        int lips = Quality.low() ? 1 : Quality.high() ? 4 : 2;
        float foreshadow = Num.smoothstep(0.3f, 2.2f, s);
        // Faint fire halos, from the outermost inward, that show before the slit opens.
        for (int i = lips; i >= 1; i--) {
            batch.disc(cx, cy, gap * (1.15f + 0.3f * i), Ui.alpha(FIRE, 0.10f * foreshadow), 2);
        }
        batch.disc(cx, cy, gap * 1.15f, Ui.alpha(FIRE, 0.5f * Num.smoothstep(0.2f, 1f, s)), 2);
        batch.disc(cx, cy, gap, Ui.alpha(AMBER, 0.85f * Num.smoothstep(0.3f, 1.2f, s)), 1);
        batch.disc(cx, cy, gap * 0.62f, Ui.alpha(0xFFFFF6DC, 0.95f * Num.smoothstep(0.6f, 2f, s)), 1);
        if (!Quality.low()) {
            batch.disc(cx, cy, gap * 0.3f, Ui.alpha(WHITE, 0.9f * Num.smoothstep(0.9f, 2.3f, s)), 1);
        }

        // Radius factor, segment count and tint per ring.
        float[] ringR = { 5f, 9f, 14f };
        int[] ringSegs = { 4, 6, 8 };
        int[] ringCol = { IRON, SEAL_GOLD, SEAL_CYAN };

        // Flame strokes reaching outward from each ring segment as it opens.
        if (!Quality.low() && open > 0.02f) {
            int strokes = Quality.high() ? 4 : 3;
            for (int k = Quality.high() ? 0 : 1; k < 3; k++) {
                float rr = r * ringR[k] * (1f + 0.75f * open * (0.6f + 0.2f * k));
                float turn = (k % 2 == 0 ? 1f : -1f) * (0.9f * open + 0.05f * s) + 0.3f * k;
                float span2 = (0.06f + 0.50f * open) * Mth.TWO_PI / ringSegs[k];

                float bite = r * (k == 0 ? 3.2f : 2.2f);
                // Strokes start one tooth-width inside the ring radius.
                float grip = rr - bite; // where the strokes start
                float core = Math.max(1.2f, rr * span2 * 0.17f);
                for (int i = 0; i < ringSegs[k]; i++) {
                    float a = turn + Mth.TWO_PI * i / ringSegs[k];
                    float dx = Mth.sin(a), dy = Mth.cos(a);
                    // Each stroke gets its own length and flicker rate.
                    int vary = k * 16 + i;
                    float speed = 0.45f + 1.15f * hash(vary, 61);
                    float drift = 0.86f + 0.14f * Mth.sin(s * (4f + 5f * hash(vary, 62)) + vary * 1.9f);
                    // Length is two tooth widths plus a part that grows with `open`, scaled by
                    // hashed speed and a flicker between 0.72 and 1.
                    float len = bite * 2.0f
                        + r * (2.5f + 6.5f * open) * speed * drift;
                    float strength = open * (0.75f + 0.25f * drift);
                    // Strokes starting inside the glow burn hotter.
                    boolean inside = grip < gap * 0.62f;

                    // The wide outer glow is only drawn for strokes that start outside the slit.
                    if (Quality.high() && grip > gap) {
                        float tipR = grip + len * 1.12f;
                        batch.taper(cx + dx * grip, cy - dy * grip, cx + dx * tipR, cy - dy * tipR, core * 2.6f, 0f,
                            Ui.alpha(FIRE, 0.2f * strength));
                    }
                    // Each stroke is split into pieces that narrow to 18% width and fade as (1 −
                    // u)², hotter colours near the base.
                    for (int t = 0; t < strokes; t++) {
                        float u0 = (float) t / strokes, u1 = (float) (t + 1) / strokes;
                        float x0 = grip + len * u0, x1 = grip + len * u1;
                        batch.taper(cx + dx * x0, cy - dy * x0, cx + dx * x1, cy - dy * x1,
                            core * (1f - 0.82f * u0), core * (1f - 0.82f * u1),
                            Ui.alpha(inside ? Ui.mix(0xFFFFF6DC, AMBER, u0) : Ui.mix(AMBER, FIRE, u0 * 0.8f),
                                0.5f * strength * ((1f - u0) * (1f - u0))));
                    }
                    // The bright inner core of the stroke.
                    float tip = grip + len * 0.6f;
                    batch.taper(cx + dx * grip, cy - dy * grip, cx + dx * tip, cy - dy * tip,
                        Math.max(1f, core * 0.45f), 0f, Ui.alpha(0xFFFFF0C8, 0.62f * strength));
                }
            }
        }

        // The rings, split into segments that open gaps as they turn apart.
        for (int k = 0; k < 3; k++) {
            float rr = r * ringR[k] * (1f + 0.75f * open * (0.6f + 0.2f * k));
            float turn = (k % 2 == 0 ? 1f : -1f) * (0.9f * open + 0.05f * s) + 0.3f * k;
            float spanTeeth = (0.06f + 0.50f * open) * Mth.TWO_PI / ringSegs[k];
            float tooth = r * (k == 0 ? 3.2f : 2.2f);
            for (int i = 0; i < ringSegs[k]; i++) {
                // Each segment loses half of `spanTeeth` at both ends, opening a gap of
                // `spanTeeth` between neighbours. For ring 0 (4 segments of 1.571 rad), the gap
                // grows from 0.094 rad at `open` 0 to 0.88 rad at `open` 1, leaving arcs of about
                // 0.69 rad.
                float a1 = turn + Mth.TWO_PI * i / ringSegs[k] + spanTeeth / 2f;
                float a2 = turn + Mth.TWO_PI * (i + 1) / ringSegs[k] - spanTeeth / 2f;
                // `facing` runs 0–1 with the segment's mid-angle, brightest toward the upper left;
                // above 0.5 the outer bevel is lit, below it the inner one is.
                float facing = 0.5f + 0.5f * Mth.cos((a1 + a2) / 2f + 0.7853982f); // light from upper left
                // Outer rings get a soft coloured halo above low quality; every ring gets a dark
                // underlay 2 px wider than its coloured band.
                if (k > 0 && !Quality.low()) {
                    batch.arc(cx, cy, rr, a1, a2, tooth + 8f, Ui.alpha(ringCol[k], 0.14f));
                }
                batch.arc(cx, cy, rr, a1, a2, tooth + 2f, Ui.alpha(0xFF0A0402, 0.9f));
                batch.arc(cx, cy, rr, a1, a2, tooth, Ui.alpha(ringCol[k], k == 0 ? 0.95f : 0.9f));
                // Bevel: the lit edge bright and the far edge dark, swapped on the shaded side.
                if (!Quality.low()) {
                    batch.arc(cx, cy, rr + tooth * 0.5f - 1f, a1, a2, 1.5f,
                        facing > 0.5f ? Ui.alpha(WHITE, 0.7f * (facing - 0.5f) * 2f) : Ui.alpha(0xFF0A0402, 0.55f * (0.5f - facing) * 2f));
                    batch.arc(cx, cy, rr - tooth * 0.5f + 1f, a1, a2, 1.5f,
                        facing > 0.5f ? Ui.alpha(0xFF0A0402, 0.5f * (facing - 0.5f) * 2f) : Ui.alpha(WHITE, 0.4f * (0.5f - facing) * 2f));
                }

                // Rivets at both ends of the segment.
                for (float a : new float[] { a1, a2 }) {
                    float tx = cx + Mth.sin(a) * rr, ty = cy - Mth.cos(a) * rr;
                    batch.rect(Math.round(tx) - 1, Math.round(ty) - 1, Math.round(tx) + 2, Math.round(ty) + 2, Ui.alpha(k == 0 ? AMBER : WHITE, 0.9f));
                }

                // A bright inner rim grows in with `open`.
                if (open > 0f) batch.arc(cx, cy, rr - tooth * 0.5f, a1, a2, 1f, Ui.alpha(0xFFFFF0C8, 0.85f * open));
            }
        }
    }

    /**
     * The well: twelve-sided wall rings rushing outward, sparks streaming past, rings
     * bursting at each shell strike, and the drain's turning arcs.
     */
    private static void well(QuadBatch batch, float cx, float cy, float span, float w, float h,
                             float s, float open) {
        // `body` fades the walls, sparks and rings to 35% between 7.6 and 9.0 s, as the core's
        // whiteout takes over.
        float throat = span * 0.05f;
        float fall = s * 0.5f;
        int heat = heat(s);
        float body = open * (1f - 0.65f * Num.smoothstep(7.6f, 9.0f, s));

        // Walls use the same perspective scroll as the dark seam's bands. The outer limit is 1.15
        // times the centre-to-corner distance, so the rings reach the screen corners.
        int walls = Quality.low() ? 8 : Quality.high() ? 16 : 12;
        float far = (float) Math.hypot(cx, cy) * 1.15f;
        float slip = fall * walls;
        int base = Mth.floor(slip);
        float f = slip - base;
        float conceal = Num.smoothstep(3.0f, 8.6f, s);
        // Farthest wall first, so nearer ones draw over it.
        for (int i = walls - 1; i >= 0; i--) {
            float t0 = (i + f) / walls, t1 = (i + 1 + f) / walls;
            float outer = throat / (1f - t0 * 0.96f);
            float inner = t1 >= 1f ? far : Math.min(far, throat / (1f - t1 * 0.96f));
            if (outer > far) continue;
            // Colour and rotation are indexed by i − base, so each wall keeps its look as it
            // scrolls through the wrap of `slip`.
            int idx = i - base;
            int cool = Ui.mix(Math.floorMod(idx, 2) == 0 ? 0xFF3A1206 : 0xFF5C2008,
                Math.floorMod(idx, 2) == 0 ? 0xFFC45A10 : 0xFFE88A20, 0.1f + 0.8f * conceal);
            int tone = Ui.mix(cool, 0xFFFFE2A8, 0.7f * Num.smoothstep(7.2f, 9.0f, s));
            float dim = 0.55f + 0.45f * t0;
            float turn = idx * 0.37f + s * 0.08f;
            // Two offset twelve-gons fill the wall band.
            polygon(batch, cx, cy, (outer + inner) * 0.5f, 12, turn, 1f, (inner - outer) * 1.04f, Ui.alpha(tone, dim * body));
            polygon(batch, cx, cy, (outer + inner) * 0.5f, 12, turn + 0.2617994f, 1f, (inner - outer) * 1.04f, Ui.alpha(tone, dim * body));
            // The glowing rim of the wall.
            float glow = 1.5f + 5f * t0 * t0;
            // Every fourth wall's rim is half-whitened.
            polygon(batch, cx, cy, outer, 12, turn, 1f, glow,
                Ui.alpha(Math.floorMod(idx, 4) == 0 ? Ui.mix(heat, WHITE, 0.5f) : heat, (0.3f + 0.7f * t0) * body));
        }

        // Sparks streaming outward.
        int shots = Quality.low() ? 28 : Quality.high() ? 90 : 56;
        for (int pnt = 0; pnt < shots; pnt++) {
            // Sparks cycle in depth like the seam's streaks, each at a hashed bearing and its own
            // phase and rate.
            float depth = 1f - Mth.frac(hash(pnt, 5) + fall * (0.8f + 0.7f * hash(pnt, 6))) * 0.97f;
            float bearing = hash(pnt, 7) * Mth.TWO_PI;
            float k = throat * (0.9f + 0.3f * hash(pnt, 8)) / depth;
            float px = cx + Mth.sin(bearing) * k;
            float py = cy - Mth.cos(bearing) * k;
            float reach = 0.22f * (1f - depth);
            batch.line(px, py, px + (px - cx) * reach, py + (py - cy) * reach,
                depth < 0.3f ? 2.5f : 1f, Ui.alpha(pnt % 5 == 0 ? WHITE : heat, (0.2f + 0.8f * (1f - depth)) * body));
        }

        // A ring bursting outward at each of the first three shell strikes.
        for (int w2 = 0; w2 < 3; w2++) {
            // Each burst runs from 0.25 s before its strike until 0.2 s after. At SHELL_AT[0] =
            // 3.9 that is 3.65–4.1 s; at 3.875 s, `ringT` = 0.5 and the radius is throat/0.52.
            float ringT = (s - (SHELL_AT[w2] - 0.25f)) / 0.45f;
            if (!(ringT > 0 && ringT < 1)) continue;
            float k = throat / (1f - 0.96f * ringT);
            polygon(batch, cx, cy, k, 12, w2 * 0.5f, 1f, 3f + 14f * ringT, Ui.alpha(Ui.mix(heat, WHITE, 0.7f), 0.9f * (1f - ringT * ringT)));
        }

        // The drain: two counter-turning rings of arcs around the last strike.
        float drain = (s - (SHELL_AT[3] - 0.45f)) / 0.8f;
        if (drain > 0 && drain < 1) {
            float r = throat * 0.12f / (1f - 0.97f * drain);
            float life = Math.min(1f, drain * 5f) * (1f - drain * drain);
            for (int g = 0; g < 2; g++) {
                float rr = r * (g == 0 ? 9f : 14f);
                int tint = g == 0 ? SEAL_GOLD : SEAL_CYAN;
                int n = g == 0 ? 6 : 8;
                for (int i = 0; i < n; i++) {
                    // The two arc rings turn opposite ways as the drain advances. A 0.08 rad
                    // margin at each end leaves gaps between arcs.
                    float a1 = Mth.TWO_PI * i / n + 0.08f + 0.4f * drain * (g == 0 ? -1f : 1f);
                    batch.arc(cx, cy, rr, a1, a1 + Mth.TWO_PI / n - 0.16f, 2f + 8f * drain, Ui.alpha(tint, 0.95f * life));
                }
            }
        }
    }

    // ===================== the fall =====================

    /** The core: hexagons rushing outward, rays spreading, and a white disc swelling to fill the view. */
    private static void core(QuadBatch batch, float cx, float cy, float span, float w, float h, float s) {
        // Nothing is drawn before 6.9 s. `whiteout` then takes the rays and glow disc toward full
        // white by 9.2 s.
        float came = Num.smoothstep(6.9f, 7.6f, s);
        if (came <= 0) return;
        float whiteout = Num.smoothstep(7.4f, 9.2f, s);

        int thorns = Quality.low() ? 5 : Quality.high() ? 10 : 7;
        for (int i = 0; i < thorns; i++) {
            // Hexagons cycle outward at 0.3 per second, evenly phased by index. `dk` runs from 1
            // down to 0.06, pushing the radius out to about 17 times its start.
            float dk = 1f - Mth.frac((float) i / thorns + s * 0.3f) * 0.94f;
            float shimmer = 0.25f + 0.7f * (1f - dk);
            float depth = span * 0.06f / dk;
            float a = (i % 2 == 0 ? 1f : -1f) * s * 0.35f + i * 0.26f;
            float edge = 1.5f + 4f * (1f - dk);
            polygon(batch, cx, cy, depth, 6, a, 1f, edge, Ui.alpha(Ui.mix(SEAL_GOLD, WHITE, whiteout), shimmer * came));
            if (!Quality.low()) {
                for (int b = 0; b < 6; b++) {
                    float ab = a + Mth.TWO_PI * b / 6.0f;
                    batch.line(cx + Mth.sin(ab) * depth, cy - Mth.cos(ab) * depth, cx + Mth.sin(ab) * depth * 1.45f, cy - Mth.cos(ab) * depth * 1.45f, 1f, Ui.alpha(SEAL_CYAN, 0.35f * (1f - dk) * came * (1f - whiteout)));
                }
            }
        }

        // Rays from the centre, lengthening into the whiteout.
        int spokes = Quality.low() ? 12 : Quality.high() ? 28 : 18;
        float reach = (float) Math.hypot(cx, cy);
        for (int n = 0; n < spokes; n++) {
            // Ray angles turn slowly and get a hashed offset. Lengths scale toward the screen's
            // half-diagonal as `whiteout` rises, with a per-ray flicker.
            float a = Mth.TWO_PI * n / spokes + s * 0.12f + 0.4f * hash(n, 11);
            float len = reach * (0.25f + 0.75f * whiteout)
                * (0.55f + 0.45f * hash(n, 12) + 0.15f * Mth.sin(s * 5f + n));
            float x = cx + Mth.sin(a) * len;
            float y = cy - Mth.cos(a) * len;
            batch.line(cx, cy, x, y, 3f + 10f * whiteout, Ui.alpha(0xFFFFE9C0, 0.16f * came + 0.3f * whiteout));
            batch.line(cx, cy, x, y, 1.5f, Ui.alpha(WHITE, (0.3f + 0.6f * whiteout) * came));
        }

        // The white disc grows from 2% to 44% of `span`, quadratic in `whiteout`.
        float glow = span * (0.02f + 0.42f * whiteout * whiteout);
        batch.disc(cx, cy, glow * 1.5f, Ui.alpha(0xFFFFE2B0, 0.3f * came), 2);
        batch.disc(cx, cy, glow, Ui.alpha(WHITE, 0.95f * came), Quality.low() ? 2 : 1);
    }

    // ===================== channel captions =====================

    /** The caption panel in the top left: the way, a live readout, and the route. */
    private static void channel(GuiGraphicsExtractor graphics, Ui.View view, Shot shot) {
        float s = shot.s();
        // The panel fades in over 0.3–1 s and out over 8.9–9.5 s, and is skipped while it is
        // invisible.
        float it = Num.smoothstep(0.3f, 1f, s) * (1f - Num.smoothstep(8.9f, 9.5f, s));
        if (it <= 0) return;
        boolean dark = shot.way() == Way.DARK;
        int tint = dark ? THREAD : FIRE;

        MutableComponent title = Focus.text(dark ? "berth.channel.dark" : "berth.channel.fire");
        MutableComponent second;
        if (dark) {
            // The fold counter climbs to 1500 by 7.4 s. The ROOT locale groups digits with commas,
            // which are swapped for spaces, so 1500 shows as "1 500".
            int folded = Math.round(1500f * Ui.easeInOut(Num.smoothstep(0f, 7.4f, s)));
            second = Focus.text("berth.channel.folded", String.format(Locale.ROOT, "%,d", folded).replace(',', ' '));
        } else {
            float depth = depth(s);
            // Depth uses the same grouping, and pressure is the rounded result of
            // DeepPlaces.pressure at that depth.
            second = Focus.text("berth.channel.depth", String.format(Locale.ROOT, "%,d", Math.round(depth)).replace(',', ' '),
                Math.round(DeepPlaces.pressure(depth)));
        }
        MutableComponent route = Focus.text(shot.back()
            ? (dark ? "berth.channel.home.dark" : "berth.channel.home.fire")
            : (dark ? "berth.channel.to.dark" : "berth.channel.to.fire"));

        int x = 14, y = 14;
        // The panel width is the widest caption plus 16 px, never below 190 px.
        int pane = Math.max(190, Math.max(Ui.width(title, 1), Math.max(Ui.width(second, 1), Ui.width(route, 1))) + 16);
        graphics.fill(x - 6, y - 5, x + pane, y + 36 + 4, Ui.alpha(dark ? 0xFF0A0614 : 0xFF140804, 0.65f * it));
        graphics.fill(x - 6, y - 5, x - 4, y + 36 + 4, Ui.alpha(tint, 0.9f * it));
        // The title blinks between light and the way's tint.
        Ui.text(graphics, title, x, y, Ui.alpha((Util.getMillis() / 400L % 2L == 0L) ? LIGHT : tint, it), 1);
        Ui.text(graphics, second, x, y + 12, Ui.alpha(Ui.TEXT, it), 1);
        Ui.text(graphics, route, x, y + 24, Ui.alpha(Ui.TEXT_DIM, it), 1);
    }

    // ===================== sound =====================

    /**
     * The jump's sound sheet. Each cue fires once as the film passes its time; on a
     * return the sheet plays mirrored, counting from the end.
     */
    private static void sounds(Shot shot) {
        // `out` counts film time in playback order. For a return it is TOTAL − s, so at s = 7 it
        // reads 3; during the lead-in it stays 0.
        float out = shot.back() ? (shot.lead() < 1f ? 0f : TOTAL - shot.s()) : shot.s();
        // If `out` drops below the last value heard, playback has restarted, and resetting lets
        // the sheet's cues fire again.
        if (heard > out) heard = -1f;
        mirrored = shot.back();
        if (shot.way() == Way.DARK) {
            at(0.05f, out, ModSounds.of("act.far.berth.dark"), 0.5f, 0.7f);
            // Taps come ever closer, each step 0.36 − 0.06·when, so 0.3, 0.642, 0.964… Their
            // volume falls as they go.
            for (float when = 0.3f; when < 2.8f; when += 0.36f - 0.06f * when) {
                at(when, out, ModSounds.layer(SoundEvents.WOOL_PLACE), 1.1f - 0.2f * when, 0.6f);
            }
            at(3.02f, out, ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), 0.5f, 1f);
            at(3.02f, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_BREAK), 0.5f, 1f);
            at(3.08f, out, ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL), 0.5f, 0.9f);
            at(3.50f, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 0.8f);
            for (float when = 3.8f; when < 7.4f; when += 0.45f) {
                // The volume cycles through four steps with the half-second count.
                at(when, out, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), 0.7f + 0.08f * ((int) (when * 2f) % 4), 0.55f);
            }
            for (int k = 0; k < 10; k++) {
                // Ten chimes from 7.9 to 8.8 s with rising volume, alongside the lenses lighting
                // in turn.
                at(7.9f + 0.1f * k, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f + 0.1f * k, 0.8f);
            }
            at(9.0f, out, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 1.2f, 0.8f);
            at(9.1f, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0f, 0.9f);
        } else {
            at(0.05f, out, ModSounds.of("act.far.berth.fire"), 0.5f, 0.6f);
            at(0.5f, out, ModSounds.layer(SoundEvents.IRON_DOOR_CLOSE), 0.5f, 0.9f);
            at(1.1f, out, ModSounds.layer(SoundEvents.CHAIN_BREAK), 0.5f, 0.9f);
            at(1.7f, out, ModSounds.layer(SoundEvents.IRON_DOOR_CLOSE), 0.6f, 0.9f);
            at(2.2f, out, ModSounds.layer(SoundEvents.CHAIN_BREAK), 0.7f, 0.8f);
            at(2.74f, out, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5f, 0.6f);
            at(2.76f, out, ModSounds.layer(SoundEvents.BLAZE_SHOOT), 0.5f, 0.9f);
            at(2.80f, out, ModSounds.layer(SoundEvents.BUCKET_FILL_LAVA), 0.5f, 1f);
            for (float when = 3.2f; when < 8.6f; when += 0.9f) {
                at(when, out, ModSounds.layer(SoundEvents.LAVA_AMBIENT), 0.6f + 0.08f * when, 0.7f);
                at(when + 0.4f, out, ModSounds.layer(SoundEvents.FIRE_AMBIENT), 0.6f + 0.1f * when, 0.8f);
            }
            // The first three strikes each pair a break with a heartbeat, louder each time; the
            // fourth gets the low anvil below.
            for (int k = 0; k < 3; k++) {
                at(SHELL_AT[k], out, ModSounds.layer(SoundEvents.BASALT_BREAK), 0.5f + 0.1f * k, 1f);
                at(SHELL_AT[k], out, ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.6f + 0.15f * k, 1f);
            }
            at(SHELL_AT[3], out, ModSounds.layer(SoundEvents.ANVIL_LAND), 1.4f, 0.35f);
            at(7.0f, out, ModSounds.layer(SoundEvents.CONDUIT_ACTIVATE), 0.7f, 0.9f);
            at(8.4f, out, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6f, 0.9f);
            at(9.0f, out, ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 0.9f, 0.8f);
        }
        // Recorded after every cue has been checked, so the next frame tests only the span of time
        // since this one.
        heard = out;
    }

    private static void at(float when, float out, SoundEvent sound, float volume, float pitch) {
        // On a return, cue times are mirrored to the same count-from-the-end as `out`. A dark-jump
        // cue at 9.0 s then fires once `out` reaches 1.0, which is when the reversed film passes s
        // = 9.0.
        if (mirrored) when = TOTAL - when;
        // A cue fires when its time lies in (heard, out]. A long frame therefore still fires every
        // cue it stepped over, and several may sound together.
        if (heard < when && out >= when) Ui.play(sound, volume, pitch);
    }
}
