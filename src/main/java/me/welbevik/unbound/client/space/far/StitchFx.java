package me.welbevik.unbound.client.space.far;

import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.WeaveSky;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The stitch: the weave road's jump effect. Two beats share one shot timeline,
 * so every effect is keyed to the ship's real journey progress:
 *
 * <ol>
 *   <li>{@link #overlay} — the GUI layer: the woven tunnel (or the reversed one
 *       for BACK / PULL), the arrival cross, the channel text and the sounds;</li>
 *   <li>{@link #cinema} — the in-world beat through {@link FlightFx#addCinemaSource}:
 *       fov, camera shake, blur, aberration and glitch per mode, and a calm fov
 *       settle on arrival.</li>
 * </ol>
 *
 * The shot is read from the ship's live jump target while flying and from
 * {@link FarClient}'s arrived id after landing.
 */
public final class StitchFx {

    private StitchFx() {}

    static {
        // Registered once, when the class is first loaded.
        FlightFx.addCinemaSource(StitchFx::cinema);
    }

    /** One in-flight shot — the target plus how far through it we are. */
    private record Shot(FarTarget target, float s, float total, float since) {
        /** s>=0 = mid-journey; s<0 = arrived, since = seconds since landing. */
        boolean jumping() {
            return s >= 0f;
        }
    }

    /** Preview latch — plays the effect for a target without a real flight, at a
     *  fixed second or, when the second is negative, on the wall clock from the
     *  moment it was set (target == null stops it). */
    private static @Nullable String demoTarget;
    private static float demoSecond = -1f;
    private static long demoStart = -1;

    /* tunnel palette, ARGB */
    private static final int WEAVE = 0xFF2A1440;
    private static final int THREAD = 0xFFB27CFF;
    private static final int LIGHT = 0xFFF2E6FF;
    private static final int MIST = 0xFF8CFFD8;
    private static final int COVER = 0xFFEADCFF; // the edge-to-edge cover

    /** Bit flags that switch single layers off: 1 cloth, 2 tunnel, 4 cover
     *  flashes, 8 tunnel backdrop, 16 channel text. */
    public static int skip;

    public static void demo(@Nullable String target, float second) {
        demoTarget = target;
        demoSecond = second;
        demoStart = Util.getMillis();
        // Rearms the sound cues so a new preview plays them from the start.
        heard = -1f;
    }

    /** Preview latch for the charge (<0 = real state); charging() reads it in
     *  place of the live charge. */
    private static float demoCharge = -1f;

    public static void demoCharge(float charge) {
        demoCharge = charge;
    }

    /** The charge of the ridden ship's weave course (0 when there is none). */
    private static float charging() {
        if (demoCharge >= 0f) return demoCharge; // preview overrides
        final Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof ShipEntity v
            && FarCourse.road(v) == FarRoads.WEAVE
            ? FarCourse.charge(v) : 0f;
    }

    /** The shot being played, or null between journeys. Tick + partial give the
     *  smooth mid-journey fraction. */
    private static @Nullable Shot now(float partial) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        // the preview latch wins, independent of any real flight
        if (demoTarget != null) {
            final FarTarget dt = FarTarget.parse(demoTarget);
            if (!weave(dt)) return null;
            // Ticks run at 20 per second, so a 100-tick shot lasts 5 s.
            final float dtot = dt.road().ticks(dt.mode()) / 20f;
            final float ds = demoSecond >= 0f
                ? demoSecond
                : (Util.getMillis() - demoStart) / 1000f;
            if (ds < dtot) return new Shot(dt, ds, dtot, -1f);
            // Past the shot's length the preview plays the arrival for 3 s, then reports nothing.
            return ds - dtot < 3f ? new Shot(dt, -1f, dtot, ds - dtot) : null;
        }
        if (mc.player.getVehicle() instanceof ShipEntity v) {
            final SpaceMap.Body t = v.jumpTarget();
            final FarTarget f = t == null ? null : FarTarget.parse(t.id());
            if (weave(f)) {
                final float total = f.road().ticks(f.mode()) / 20f;
                final float s = v.jumpProgress(partial) * total;
                // Any call to now(), playing() included, stamps tailAt once the ship is within
                // 0.15 s of the end. covering() keeps the cover up from that stamp. Only a real
                // flight stamps it, never the preview.
                if (s >= total - 0.15f) tailAt = Util.getMillis(); // the jump is ending — start the cover tail
                // Progress is capped just under total, so a ship that has finished but is still
                // riding stays a mid-journey shot (s >= 0) and never falls into the arrival
                // branch. The end flash is then almost full.
                return new Shot(f, Math.min(s, total - 0.001f), total, -1f);
            }
        }
        // just arrived: play the arrival for three seconds
        final float since = FarClient.sinceArrival();
        final FarTarget a = FarTarget.parse(FarClient.arrived());
        // A negative sinceArrival() counts as no arrival.
        return weave(a) && since >= 0f && since < 3f
            ? new Shot(a, -1f, a.road().ticks(a.mode()) / 20f, since) : null;
    }

    /**
     * Parse results pass through here, so null counts as not weave.
     */
    private static boolean weave(@Nullable FarTarget t) {
        return t != null && t.road() == FarRoads.WEAVE;
    }

    private static float partial() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Whether a weave shot is playing right now. */
    public static boolean playing() {
        return now(partial()) != null;
    }

    /** Wall-clock time the last weave jump reached its end (-1 = never). */
    private static long tailAt = -1L;

    /** The cover holds for up to six seconds after a jump ended while no newer
     *  arrival has been registered, and for the first half second after a weave
     *  arrival. */
    public static boolean covering() {
        final long now = Util.getMillis();
        final float since = FarClient.sinceArrival();
        // This rebuilds the arrival's wall-clock time from the seconds since it: with since = 1.2
        // the arrival sits 1200 ms back. With no arrival (since < 0) it becomes Long.MIN_VALUE, so
        // it always counts as older than tailAt.
        final long arrivedAt = since < 0f ? Long.MIN_VALUE : now - (long) (since * 1000f);
        // The tail lasts at most 6000 ms and ends as soon as an arrival newer than the last jump
        // end is known. The second clause holds the cover through the first 0.5 s of a weave
        // arrival.
        return (tailAt >= 0 && now - tailAt < 6000L && arrivedAt < tailAt)
            || (weave(FarTarget.parse(FarClient.arrived())) && since >= 0f && since < 0.5f);
    }

    /** Fills the whole screen with the cover colour. */
    public static void cover(GuiGraphicsExtractor g) {
        final Ui.View vc = Ui.begin(g, 0, 0);
        g.fill(0, 0, vc.width(), vc.height(), COVER);
        Ui.end(g);
    }

    /** The camera beat — fov, shake and the post wash, through FlightFx. */
    private static boolean cinema(FlightFx.Cinema cine, float partial) {
        final Shot sh = now(partial);
        // blur and aberration only with post-processing enabled
        final boolean post = Quality.post();
        if (sh == null) {
            // no shot: the charge winds the camera up
            final float c = charging();
            // Returns false only when there is neither a shot nor any charge.
            if (c <= 0f) return false;
            // At half charge: shake 0.125 and fov 1.015, plus blur 0.0625 and aberration 0.1 with
            // post-processing.
            cine.shake = 0.05f + 0.3f * c * c;
            cine.blur = post ? 0.25f * c * c : 0f;
            cine.aberration = post ? 0.2f * c : 0f;
            cine.fov = 1f + 0.06f * c * c;
            return true;
        }
        if (!sh.jumping()) {
            // landed: a calm fov settle and a fading hush
            final float t = sh.since();
            // The fov starts at 1.2 on landing and eases to 1 over 2 s. The hush fades between 1 s
            // and 3 s.
            cine.fov = 1f + 0.2f * (1f - Ui.easeOut(Mth.clamp(t / 2f, 0f, 1f)));
            cine.hush = 1f - Num.smoothstep(1f, 3f, t);
            cine.aberration = post
                ? 0.4f * (1f - Num.smoothstep(0f, 1.2f, t)) : 0f;
            return true;
        }
        final float s = sh.s();
        cine.jump = s / sh.total();
        cine.tunnel = 0f; // the 2D tunnel layer owns the jump feel
        cine.hush = 0.6f;
        switch (sh.target().mode()) {
            // burst is 1 at s = 0.35 and 0 at 0 and 0.7. The second shake term peaks at 1.4 at
            // total - 0.5 and is 0 more than 0.3 s either side of it.
            case JUMP -> {
                // a burst peaking at the seam split
                final float burst = Math.max(0f,
                    1f - Math.abs(s - 0.35f) / 0.35f);
                // shake peaks with the split and again just before arrival
                cine.shake = 0.15f + 1.1f * burst
                    + 1.4f * Math.max(0f,
                        1f - Math.abs(s - (sh.total() - 0.5f)) / 0.3f);
                cine.aberration = post ? 0.9f * burst : 0f;
                cine.glitch = 0.25f * burst;
                // The fov is 0.88 at the burst peak. It gains 0.12 between 1.2 s and 2.2 s, and
                // that gain goes again over the last 0.7 s.
                cine.fov =
                    // a dip at the burst, then a widening that settles before arrival
                    1f - 0.12f * burst + 0.12f * Num.smoothstep(1.2f, 2.2f, s)
                        * (1f - Num.smoothstep(sh.total() - 0.7f, sh.total(), s));
            }
            case BACK -> {
                cine.shake = 0.15f + 0.4f * Num.smoothstep(0f, 1f, s);
                // settle falls from 1 to 0 between 0.2 s and 0.8 s, so the aberration and blur die
                // early in the rewind.
                final float settle = 1f - Num.smoothstep(0.2f, 0.8f, s);
                cine.blur = post ? 0.3f * Num.smoothstep(0.3f, 1.2f, s) * settle : 0f;
                cine.aberration = post ? 0.2f * settle : 0f;
                cine.fov = 1f - 0.08f * Num.smoothstep(0.5f, 1.5f, s);
            }
            case PULL -> {
                // a fast vibration and a slow glitch wave
                final float vib = 0.5f + 0.5f * Mth.sin(s * 13f);
                cine.shake = 0.3f + 0.5f * vib;
                // The glitch wave shares its 2.3 rad/s with the red edge pulse in rewind, so both
                // rise together.
                cine.glitch = 0.15f + 0.35f * Math.max(0f, Mth.sin(s * 2.3f));
                final float settle = 1f - Num.smoothstep(0.2f, 0.8f, s);
                cine.aberration = post ? (0.3f + 0.3f * vib) * settle : 0f;
                cine.blur = post ? 0.2f * settle : 0f;
            }
        }
        return true;
    }

    /** The GUI layer — charge folds, the tunnel, the arrival and the channel text. */
    public static void overlay(GuiGraphicsExtractor g, Ui.View vc) {
        final Minecraft mc = Minecraft.getInstance();
        final Shot sh = now(partial());
        if (sh == null) {
            heard = -1f;
            // no shot: the charge draws the folds
            final float c = charging();
            // The clock wraps every 100 s, which keeps the seconds small enough for float
            // precision in the sines.
            if (c > 0f) folds(g, vc, c, Util.getMillis() % 100000L / 1000f);
            return;
        }
        if (sh.jumping()) {
            if (sh.target().to() != null && sh.target().road() == FarRoads.WEAVE) {
                WeaveSky.request(sh.target().to());
            }
            sounds(sh);
            switch (sh.target().mode()) {
                case JUMP -> stitch(g, vc, sh);
                case BACK, PULL -> rewind(g, vc, sh);
            }
            Ui.layer(g);
            if ((skip & 16) == 0) channel(g, vc, sh);
        } else arrival(g, vc, sh);
    }

    /**
     * The charge stage: bands pressing in from every edge and rings of rays
     * gathering from the screen edges toward the centre, all scaling with the
     * charge.
     */
    private static void folds(GuiGraphicsExtractor g, Ui.View vc, float c, float pulse) {
        final QuadBatch qb = QuadBatch.begin(g);
        final float cx = vc.width() / 2f, cy = vc.height() / 2f;
        // the edge bands, alternating two tones
        final float R = (float) Math.hypot(cx, cy);
        final int bands = Quality.low() ? 4 : 7;
        // The bands cover 10% of the shorter half-size at zero charge and 52% at full charge.
        final float depth = Math.min(cx, cy) * (0.10f + 0.42f * c);
        for (int i = 0; i < bands; i++) {
            final int ia = Math.round(depth * i / bands),
                      ib = Math.round(depth * (i + 1) / bands);
            // Opacity falls inward, from 0.55 * c on the outer band to 0.19 * c on the seventh.
            final int wc = Ui.alpha(i % 2 == 0 ? 0xFF2A1646 : 0xFF221238, (0.55f - i * 0.06f) * c);
            qb.rect(0, ia, vc.width(), ib, wc);
            qb.rect(0, vc.height() - ib, vc.width(), vc.height() - ia, wc);
            // The side bands run only between the top and bottom bands of the same index, so they
            // don't double over those strips.
            qb.rect(ia, ib, ib, vc.height() - ib, wc);
            qb.rect(vc.width() - ib, ib, vc.width() - ia, vc.height() - ib, wc);
        }
        // rays from the screen edges toward the centre; a second, offset ring on high
        final int rays = Quality.low() ? 10 : 18;
        for (int ring = 0; ring < (Quality.high() ? 2 : 1); ring++) {
            final float rot = ring == 0 ? 1f : 0.6f;
            for (int i = 0; i < rays; i++) {
                // The second ring sits half a ray spacing round from the first.
                final float ang = Mth.TWO_PI * (i + ring * 0.5f) / rays
                    + Mth.sin(pulse * 0.7f + i) * 0.02f;
                final float dx = Mth.cos(ang), dy = Mth.sin(ang);
                // This is the distance from the centre to the screen border along the ray. An axis
                // with a near-zero component gets 1e6, so the other axis decides. On a 480x270
                // view, a ray at angle 0 meets the edge at 240.
                final float edge = Math.min(
                    Math.abs(dx) > 0.001f ? cx / Math.abs(dx) : 1e6f,
                    Math.abs(dy) > 0.001f ? cy / Math.abs(dy) : 1e6f);
                final float r0 = edge - R * (0.10f + 0.45f * c * rot)
                    * (0.85f + 0.15f * Mth.sin(pulse * 3.1f + i * 1.7f));
                final float jx = cx + dx * edge, jy = cy + dy * edge,
                            hx = cx + dx * r0, hy = cy + dy * r0;
                final float aw = 10f * (0.5f + c) * rot;
                // a dark wedge, a tinted wedge and a bright thread line per ray
                wedge(qb, jx - dy * aw * 0.7f, jy + dx * aw * 0.7f,
                    hx, hy, aw * 2f,
                    Ui.alpha(0xFF05020A, 0.6f * c * rot));
                wedge(qb, jx + dy * aw * 0.5f, jy - dx * aw * 0.5f,
                    hx, hy, aw * 1.1f,
                    Ui.alpha(ring == 0 ? 0xFF8A5AC8 : 0xFF3C9A80, 0.4f * c * rot));
                qb.line(jx + dy * aw * 0.5f, jy - dx * aw * 0.5f, hx, hy,
                    1.5f, Ui.alpha(ring == 0 ? THREAD : MIST, 0.85f * c * rot));
            }
        }
        qb.submit(g);
    }

    /** A tapering line from a to b in five slices, wide at a. */
    private static void wedge(QuadBatch qb, float ax, float ay, float bx, float by,
                              float width, int color) {
        final int slices = 5;
        for (int i = 0; i < slices; i++) {
            final float a = i / (float) slices, b = (i + 1) / (float) slices;
            qb.line(
                Mth.lerp(a, ax, bx), Mth.lerp(a, ay, by),
                Mth.lerp(b, ax, bx), Mth.lerp(b, ay, by),
                Math.max(1f, width * (1f - a)), color);
        }
    }

    // ---- THE STITCH (JUMP): the parting tunnel curtain ----

    private static void stitch(GuiGraphicsExtractor g, Ui.View vc, Shot sh) {
        final float s = sh.s(), total = sh.total();
        final float w = vc.width(), h = vc.height();
        final float cx = w / 2f, cy = h / 2f;
        // The curtain starts at s = 0.3 and is fully up by 0.7.
        final float cover = Num.smoothstep(0.3f, 0.7f, s);
        if (cover > 0f) {
            // the tunnel opens from a central strip that widens to the full frame
            final float winded = Ui.easeOut(Num.smoothstep(0.3f, 1.0f, s));
            // The +2 keeps the strip at least 4 px wide at the start.
            final int strip = Math.round(cx * winded + 2f); // half-width of the central strip
            // while the strip is still opening, the tunnel is clipped to it
            final boolean bowlOnly = winded < 0.999f;
            final QuadBatch qb = bowlOnly
                ? QuadBatch.begin(g, Math.round(cx) - strip, 0,
                    Math.round(cx) + strip, Math.round(h))
                : QuadBatch.begin(g);
            if ((skip & 0x8) == 0)
                qb.rect(0, 0, Math.round(w), Math.round(h),
                    Ui.alpha(WEAVE, 0.96f * cover));
            if ((skip & 0x2) == 0)
                tunnel(qb, vc, s, total, cover, 1f, false);
            qb.submit(g);
            // the flats beside the strip and the seams at its edges
            if (bowlOnly) {
                final QuadBatch flat = QuadBatch.begin(g);
                final int flatA = Ui.alpha(0xFF0E2A24, 0.25f + 0.55f * winded);
                flat.rect(0, 0, Math.round(cx) - strip, Math.round(h), flatA);
                flat.rect(Math.round(cx) + strip, 0, Math.round(w), Math.round(h), flatA);
                for (int side : new int[]{-1, 1}) {
                    final float sx = cx + side * strip;
                    flat.line(sx, 0, sx, h, 6f, Ui.alpha(MIST, 0.25f * (1f - winded)));
                    flat.line(sx, 0, sx, h, 2f, Ui.alpha(LIGHT, 0.9f * (1f - winded)));
                    // short stitch strands hanging off the seam
                    final int strands = Quality.low() ? 10 : 24;
                    for (int i = 0; i < strands; i++) {
                        final float y = (i + 0.5f) / strands * h;
                        // Strand length swings between 6 and 16 px.
                        final float drift = 6f + 10f * (float) Math.abs(Math.sin(i * 2.7f + s * 3f));
                        flat.line(sx, y, sx - side * drift, y + 2f, 1.5f,
                            Ui.alpha(THREAD, 0.8f * (1f - winded)));
                    }
                }
                flat.submit(g);
            }
        }
        // the SEAM: a thread snapping tight down the centre, fading out by s = 0.9
        final QuadBatch qb = QuadBatch.begin(g);
        if (s < 0.9f) {
            // The seam stretches to the full half height by 0.3 s, holds until 0.45 s and is gone
            // by 0.9 s.
            final float snap = Num.smoothstep(0f, 0.3f, s);
            final float span = 1f - Num.smoothstep(0.45f, 0.9f, s);
            final float seam = h * 0.5f * snap;
            qb.line(cx, cy - seam, cx, cy + seam, 10f, Ui.alpha(THREAD, 0.25f * span)); // glow
            qb.line(cx, cy - seam, cx, cy + seam, 2.5f, Ui.alpha(0xFFFFFFFF, 0.95f * span)); // needle
            // the flash at the cut
            if (s > 0.26f && s < 0.38f)
                qb.rect(0, 0, Math.round(w), Math.round(h),
                    Ui.alpha(COVER, 0.55f * (1f - (s - 0.26f) / 0.12f)));
        }
        // the cover fades in over the last 0.45 s
        final float flash = Num.smoothstep(total - 0.45f, total, s);
        if (flash > 0f && (skip & 0x4) == 0)
            qb.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(COVER, flash));
        qb.submit(g);
    }

    /**
     * The tunnel's body: the cloth underneath, diagonal guides from the centre
     * to the edges with bright streaks flowing along them, horizontal crossing
     * bars rolling outward, a centre bloom and, when reversed, a spiral.
     */
    private static void tunnel(QuadBatch qb, Ui.View vc, float s, float total,
                               float fade, float intensity, boolean reverse) {
        final float w = vc.width(), h = vc.height();
        final float cx = w / 2f, cy = h / 2f;
        final float R = (float) Math.hypot(cx, cy);
        final int pairs = Quality.low() ? 12 : Quality.high() ? 40 : 24;
        // The press rises between 0.9 s and 2 s and falls away between total - 0.9 and total -
        // 0.45. The reversed tunnel holds a constant 0.6.
        final float press = reverse
            ? 0.6f
            : Num.smoothstep(0.9f, 2f, s)
                * (1f - Num.smoothstep(total - 0.9f, total - 0.45f, s));
        // the flow clock; runs backwards when reversed
        final float spin = s * (reverse ? -1.6f : 1.9f) * intensity;
        if ((skip & 0x1) == 0) cloth(qb, vc, spin, press, fade);
        for (int i = 0; i < pairs; i++) {
            // alternating guides tilt up and down, fanned across the width
            final int side = (i % 2 == 0) ? 1 : -1;
            // With 24 pairs, i / 2 runs 0..11 and the lanes go from about -0.958 to 0.958. Each
            // lane carries one guide tilting up and one tilting down.
            final float lane = ((i / 2) + 0.5f) / (pairs / 2f) * 2f - 1f; // -1..1
            final float dir = (0.08f + 0.5f * press) * -side;
            float dx = lane, dy = dir * (0.6f + 0.4f * (1f - Math.abs(lane)));
            // dy is never smaller in size than 0.08 * 0.6 = 0.048, so dl is never zero.
            final float dl = (float) Math.sqrt(dx * dx + dy * dy);
            dx /= dl; dy /= dl;
            // This is 1.2 times the half-diagonal, so every guide runs off the screen, even toward
            // the corners.
            final float far = R * 1.2f;
            final float ix = cx + dx * far, iy = cy + dy * far;
            final int col = side > 0 ? THREAD : 0xFF9C6CF0;
            qb.line(cx + dx * 6f, cy + dy * 6f, ix, iy, Quality.low() ? 1.5f : 2f, Ui.alpha(col, 0.55f * fade)); // guide
            // two bright streaks per guide flowing outward
            for (int st = 0; st < 2; st++) {
                final float flow = spin * 0.5f + st * 0.5f + i * 0.137f;
                // Java's % keeps the sign of the dividend, so a negative, reversed flow needs the
                // second wrap. For example, -0.3 % 1 = -0.3, plus 1 gives 0.7, and % 1 leaves 0.7.
                final float tt = (flow % 1f + 1f) % 1f;
                final float p = tt * tt; // eased: slow near the centre, faster outward
                final float sx = cx + dx * far * p;
                final float sy = cy + dy * far * p;
                final float len = 3f + 18f * p;
                qb.line(sx, sy, sx + dx * len, sy + dy * len, 2.5f, Ui.alpha(LIGHT, 0.75f * fade * p));
            }
        }
        // horizontal crossing bars rolling outward above and below the centre
        final int bars = Quality.low() ? 4 : Quality.high() ? 9 : 6;
        for (int b = 0; b < bars; b++) {
            // The same two-step wrap into 0..1, so a backward spin still works.
            final float flow = ((spin * 0.35f + (float) b / bars) % 1f + 1f) % 1f;
            final float p = flow * flow * flow; // eased acceleration
            final float bx = w * 0.75f * p, by = h * 0.5f * p * (0.15f + 0.85f * press);
            final float a = Ui.easeOut(Mth.clamp(flow * 2f, 0f, 1f))
                * (1f - Num.smoothstep(0.85f, 1f, flow)) * fade;
            final float th = Math.max(2f, 8f * p);
            qb.line(cx - bx, cy - by, cx + bx, cy - by, th, Ui.alpha(0xFF6A3CA8, 0.5f * a));
            qb.line(cx - bx, cy + by, cx + bx, cy + by, th, Ui.alpha(0xFF6A3CA8, 0.5f * a));
            // bright dashes along the bars
            for (int d = 0; d < 10; d++)
                if ((d + b) % 2 == 0) {
                    final float t0 = -bx + (2f * bx) * (d / 10f);
                    final float t1 = t0 + (2f * bx) / 10f * 0.7f;
                    qb.line(cx + t0, cy - by, cx + t1, cy - by, th * 0.6f, Ui.alpha(LIGHT, 0.4f * a));
                    qb.line(cx + t0, cy + by, cx + t1, cy + by, th * 0.6f, Ui.alpha(LIGHT, 0.4f * a));
                }
        }
        // the bloom at centre
        qb.disc(cx, cy, 22f + 10f * press, Ui.alpha(LIGHT, (0.35f + 0.2f * Mth.sin(s * 5f)) * fade), 3);
        qb.disc(cx, cy, 6f, Ui.alpha(0xFFFFFFFF, 0.9f * fade), 1);
        // reversed: a spiral winding in toward the centre
        if (reverse) {
            final int turns = 3;
            final float a0 = -s * 6f * intensity;
            // The vertical radius is squashed to 0.6. The spiral runs three turns from radius 130
            // down to 10 and grows brighter toward the centre.
            float px = cx + Mth.cos(a0) * 130f, py = cy + Mth.sin(a0) * 130f * 0.6f;
            for (int i = 1; i <= 48; i++) {
                final float t = i / 48f;
                final float ang = t * Mth.TWO_PI * turns - s * 6f * intensity;
                final float rr = 10f + 120f * (1f - t);
                final float nx = cx + Mth.cos(ang) * rr, ny = cy + Mth.sin(ang) * rr * 0.6f;
                qb.line(px, py, nx, ny, 2f, Ui.alpha(LIGHT, 0.6f * fade * t));
                px = nx; py = ny;
            }
        }
    }

    /**
     * The checkered cloth under the tunnel: rows of cells receding in depth
     * above and below the centre, scrolling with the flow clock and drawn far
     * to near.
     */
    private static void cloth(QuadBatch qb, Ui.View vc, float spin, float press, float fade) {
        final float w = vc.width(), h = vc.height();
        final float cx = w / 2f, cy = h / 2f;
        final int rungs = Quality.low() ? 8 : Quality.high() ? 16 : 12;
        final int strands = Quality.low() ? 10 : Quality.high() ? 18 : 14;
        final int subs = Quality.low() ? 2 : Quality.high() ? 4 : 3;
        final float kGeom = h * 0.9f;
        // vertical spread of the rows, opening with the press
        final float gap = 0.22f + 0.26f * press;
        // depth step between rows
        final float dens = 0.8f;
        // horizontal cell width
        final float sqz = 0.32f;
        // the rows slip one whole cell per cycle
        final float ds = spin * 0.9f;
        // floor, not a cast, so a negative spin still gives frac in 0..1. With ds = -1.25, k0 = -2
        // and frac = 0.75.
        final float frac = ds - (float) Math.floor(ds);
        final int k0 = (int) Math.floor(ds);
        final float zFar = 0.5f + rungs * dens;
        for (int side : new int[]{-1, 1}) {
            for (int k = rungs - 1; k >= 0; k--) { // far -> near, painter's order
                final float zPos = 0.5f + (k - frac) * dens;
                final float zNxt = zPos + dens;
                // Rows lying wholly in front of depth 0.3 are skipped. The near edge is clamped to
                // 0.3 so the projection never divides by a value near zero.
                if (zNxt <= 0.3f) continue;
                final float z0 = Math.max(0.3f, zPos);
                // fades out toward the far end and in the nearest rows
                final float vis = fade * (1f - Num.smoothstep(zFar * 0.45f, zFar, z0))
                    * Num.smoothstep(0.35f, 1f, z0);
                if (vis <= 0.01f) continue;
                // Adding k0 ties the checker parity to the row instead of the slot, so cells keep
                // their colour as rows slip toward the viewer.
                final int idx = k + k0;
                // each row is split into depth slices
                for (int t = 0; t < subs; t++) {
                    final float z0s = z0 + (zNxt - z0) * t / subs;
                    final float z1s = z0 + (zNxt - z0) * (t + 1) / subs;
                    final float zm = (z0s + z1s) * 0.5f;
                    // Perspective: the screen offset is kGeom * gap / depth. A row at depth 1 with
                    // gap 0.22 on a 270-high view sits 0.9 * 270 * 0.22, about 53 px, from the
                    // centre.
                    final int ya  = Math.round(cy + side * kGeom * gap / z0s);
                    final int yb  = Math.round(cy + side * kGeom * gap / z1s);
                    // Clamped to the view; a slice that lands wholly off it is dropped.
                    final int t0 = Math.max(0, Math.min(ya, yb));
                    final int b1 = Math.min(Math.round(h), Math.max(ya, yb));
                    if (b1 <= t0) continue;
                    for (int i = -strands / 2; i < strands / 2; i++) {
                        final int x0 = Math.round(cx + kGeom * i * sqz / zm);
                        final int x1 = Math.round(cx + kGeom * (i + 1) * sqz / zm);
                        // Cells wholly left or right of the view are skipped.
                        if (x1 <= 0 || x0 >= w) continue;
                        // & 1 gives 0 or 1 for negative sums too, where % 2 would give -1.
                        final boolean wa = ((i + idx) & 1) == 0;
                        // checker: lit cells tinted per side, dark cells one pixel narrower
                        final int st = wa
                            ? (side < 0 ? 0xFF5E3496 : 0xFF4C2A86)
                            : 0xFF22103C;
                        qb.rect(Math.max(0, x0), t0,
                            Math.min(Math.round(w), x1 - (wa ? 0 : 1)), b1,
                            Ui.alpha(st, 0.8f * vis));
                    }
                }
                // a light line along the near edge of the row
                {
                    final float yt = cy + side * kGeom * gap / z0;
                    if (yt > 0 && yt < h)
                        qb.rect(0, Math.round(yt) - (side < 0 ? 1 : 0),
                            Math.round(w), Math.round(yt) + (side < 0 ? 0 : 1),
                            Ui.alpha(LIGHT, 0.22f * vis));
                }
            }
        }
    }

    // ---- BACK / PULL: the reversed tunnel ----

    private static void rewind(GuiGraphicsExtractor g, Ui.View vc, Shot sh) {
        final float s = sh.s(), total = sh.total();
        final boolean pull = sh.target().mode() == FarTarget.Mode.PULL;
        final float w = vc.width(), h = vc.height();
        final float cover = Num.smoothstep(0f, 0.8f, s);
        final QuadBatch qb = QuadBatch.begin(g);
        qb.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(WEAVE, 0.92f * cover));
        // PULL runs the flow and the spiral at half speed.
        tunnel(qb, vc, s, total, cover, pull ? 0.5f : 1f, true); // reversed
        // The red edges pulse with sin(2.3 s) and stay off through the negative half of each
        // cycle.
        if (pull) edges(qb, vc, 0xFFFF5040, 0.35f * Math.max(0f, Mth.sin(s * 2.3f)) * cover);
        // the cover fades in over the last 0.45 s
        final float flash = Num.smoothstep(total - 0.45f, total, s);
        if (flash > 0f) qb.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(COVER, flash));
        qb.submit(g);
    }

    /** A vignette of six bands on every edge, fading inward. */
    private static void edges(QuadBatch qb, Ui.View vc, int col, float a) {
        // Six 6 px bands make a 36 px border. Opacity steps from a / 2 at the edge down to a / 12
        // on the innermost band.
        final int band = 6, steps = 6;
        for (int i = 0; i < steps; i++) {
            final float aa = a * (1f - i / (float) steps) * 0.5f;
            final int o = i * band;
            qb.rect(0, o, vc.width(), o + band, Ui.alpha(col, aa));
            qb.rect(0, vc.height() - o - band, vc.width(), vc.height() - o, Ui.alpha(col, aa));
            qb.rect(o, 0, o + band, vc.height(), Ui.alpha(col, aa));
            qb.rect(vc.width() - o - band, 0, vc.width() - o, vc.height(), Ui.alpha(col, aa));
        }
    }

    // ---- THE LANDING ----

    private static void arrival(GuiGraphicsExtractor g, Ui.View vc, Shot sh) {
        final float t = sh.since();
        final float w = vc.width(), h = vc.height();
        // the cover clears over the first 1.4 s
        final float cover = 1f - Ui.easeInOut(Mth.clamp(t / 1.4f, 0f, 1f));
        final QuadBatch qb = QuadBatch.begin(g);
        if (cover > 0f && (skip & 0x4) == 0)
            qb.rect(0, 0, Math.round(w), Math.round(h), Ui.alpha(COVER, cover));
        // span holds at 1 for 0.3 s and reaches 0 at 2.1 s. The early return still submits the
        // cover.
        final float span = Mth.clamp(1f - (t - 0.3f) / 1.8f, 0f, 1f);
        if (span <= 0f) {
            qb.submit(g);
            return;
        }
        final float cx = w / 2f, cy = h / 2f;
        final float reach = 46f;
        // a cross at the centre that draws together as it fades
        final float snap = span; // 1 = open, 0 = drawn together
        final float draw = 1f - snap;
        // tinted by the destination, or by the road when going home
        final int at = 0xFF000000 | (sh.target().to() != null
            ? sh.target().to().tint() : sh.target().road().tint());
        // The arm shrinks from 46 px to 18.4 px as the cross draws together.
        final float arm = reach * (1f - 0.6f * draw);
        for (int side = 0; side < 2; side++) {
            float sx = side == 0 ? 1f : -1f;
            // one diagonal of the cross
            final float tx = cx - arm, ty = cy - sx * arm;
            final float hx = cx + arm, hy = cy + sx * arm;
            qb.line(tx, ty, hx, hy, 12f, Ui.alpha(at, 0.3f * span));
            qb.line(tx, ty, hx, hy, 3f, Ui.alpha(LIGHT, 0.95f * span));
            // six short ticks along the diagonal, growing as it draws together
            if (!Quality.low()) for (int b = 0; b < 6; b++) {
                // u steps -1, -0.6, -0.2, 0.2, 0.6, 1, so the six ticks span the whole diagonal,
                // ends included.
                final float u = b / 5f * 2f - 1f;
                final float bx = cx + u * arm;
                final float by = cy + sx * u * arm;
                // Ticks alternate sides and grow to 26 px.
                final float j = (b % 2 == 0 ? 1f : -1f) * 26f * draw;
                qb.line(bx, by, bx + j * 0.5f, by + Math.abs(j), 1f, Ui.alpha(LIGHT, 0.6f * span));
            }
        }
        qb.submit(g);
    }

    // ---- the channel text ----

    private static void channel(GuiGraphicsExtractor g, Ui.View vc, Shot sh) {
        final FarTarget tg = sh.target();
        final FarRoad rd = tg.road();
        final float s = sh.s(), total = sh.total();
        // fade in early, fade out before the end
        final float hold = Num.smoothstep(0.2f, 0.8f, s) * (1f - Num.smoothstep(total - 0.4f, total, s));
        if (hold <= 0f) return;
        final int x = 14, y = 14;
        // the heading names the mode
        final Component head = rd.text(switch (tg.mode()) {
            case JUMP -> "channel.stitch";
            case BACK -> "channel.rewind";
            case PULL -> "channel.pull";
        });
        // The panel is at least 180 px wide and widens to fit the heading plus 16 px.
        final int panelW = Math.max(180, Ui.width(head, 1) + 16);
        g.fill(x - 6, y - 5, x + panelW, y + 36 + 4, Ui.alpha(0xFF0A0614, 0.6f * hold));
        g.fill(x - 6, y - 5, x - 4, y + 36 + 4, Ui.alpha(THREAD, 0.9f * hold));
        // The heading colour flips every 400 ms.
        final boolean blink = (Util.getMillis() / 400L) % 2 == 0;
        Ui.text(g, head, x, y, Ui.alpha(blink ? LIGHT : THREAD, hold), 1);
        // the distance left to the destination (or the origin when going home)
        final FarPlace there = tg.to() != null ? tg.to() : tg.from();
        // Falls linearly with progress: a distance of 1200 with a quarter done leaves 900. It is 0
        // when neither end exists.
        final float km = (there == null ? 0f : there.distance())
            * (1f - Mth.clamp(s / total, 0f, 1f));
        Ui.text(g, rd.text("channel.left", Math.round(km)), x, y + 12, Ui.alpha(Ui.TEXT, hold), 1);
        Ui.text(g, Component.literal("\u2192 " + (tg.to() != null ? tg.to().name()
            : rd.text("home")).getString().toUpperCase(Locale.ROOT)), x, y + 24, Ui.alpha(Ui.TEXT_DIM, hold), 1);
    }

    // ---- audio ----

    private static void sounds(Shot sh) {
        final float s = sh.s();
        // Within one shot the timeline only moves forward, so a second lower than the last one
        // heard means a new shot began. Setting -1 rearms every cue.
        if (heard > s) heard = -1f; // a fresh shot rearms
        final float total = sh.total();
        if (sh.target().mode() == FarTarget.Mode.JUMP) {
            at(0.05f, s, ModSounds.of("act.far.stitch"), 0.5f, 0.6f);      // the start
            at(0.33f, s, ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT), 0.5f, 1f); // the seam cut
            at(0.33f, s, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_BREAK), 0.6f, 0.9f);
            at(0.36f, s, ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL), 0.5f, 0.8f);
            at(0.9f, s, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 0.7f);
            // the lacing: a loom stitch and a wool touch every 0.55 s
            for (float t = 1.4f; t < total - 0.8f; t += 0.55f) {
                at(t, s, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
                    0.75f + 0.1f * ((int) (t * 2f) % 3), 0.55f);
                at(t + 0.12f, s, ModSounds.layer(SoundEvents.WOOL_PLACE), 0.7f, 0.35f);
            }
            // the landing snap
            at(total - 0.5f, s, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5f, 0.45f);
            at(total - 0.5f, s, ModSounds.layer(SoundEvents.WOOD_HIT), 0.5f, 0.9f);
            at(total - 0.3f, s, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8f, 0.8f);
        } else {
            // BACK reels quickly, PULL slowly with a wool tear after each stitch
            final boolean pull = sh.target().mode() == FarTarget.Mode.PULL;
            at(0.05f, s, ModSounds.of("act.far.stitch.reel"), pull ? 0.5f : 0.7f, 0.9f);
            // PULL steps every 1.1 s and BACK every 0.45 s, both stopping 0.5 s before the end.
            // The loom volume is 0.55 for PULL and 1.2 for BACK.
            for (float t = 0.6f; t < total - 0.5f; t += pull ? 1.1f : 0.45f) {
                at(t, s, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN), pull ? 0.55f : 1.2f, 0.5f);
                if (pull) {
                    at(t + 0.3f, s, ModSounds.layer(SoundEvents.WOOL_BREAK), 0.5f, 0.6f);
                }
            }
            at(total - 0.3f, s, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7f, 0.8f);
        }
        // This is recorded after all cues are checked, so each cue fires on the one frame whose
        // range (heard, s] holds its point. Several cues crossed in one long frame all fire
        // together.
        heard = s;
    }

    /** The last shot second whose sounds were played (-1 = none yet). */
    private static float heard = -1f;

    /** Plays the sound once, on the frame the shot crosses the given point. */
    private static void at(float point, float s, SoundEvent snd, float vol, float pitch) {
        // Fires when the point lies in (heard, s]. After a rearm, a point of 0.05 fires on the
        // first frame at or past 0.05 s.
        if (heard < point && s >= point) Ui.play(snd, vol, pitch);
    }
}
