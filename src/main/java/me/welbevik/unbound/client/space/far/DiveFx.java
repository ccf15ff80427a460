package me.welbevik.unbound.client.space.far;

import java.util.Arrays;
import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.DeepSky;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.far.deep.DeepPlaces;
import me.welbevik.unbound.space.far.deep.DeepPulse;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The effects of the deep road ({@link FarRoads#DEEP}): the camera, the overlay sketches and the
 *  sounds of a dive, a surfacing or a pull, and the pulse mark on the charge screen. */
public final class DiveFx {
    /**
     * The class holds only static members.
     */
    private DiveFx() {}

    private static final int HEAT = 0xFFFF7A2C;
    private static final int HOT = 0xFFFFF0C0;
    private static final int EMBER = 0xFFFFB04A;
    private static final int DARK = 0xFF140402;
    private static final int MELT = 0xFF7A1E06;

    /** Depths at which each stratum begins, from the surface down. */
    private static final float[] TOPS = {0, 35, 410, 660, 2700, 2891, 5150};
    /** The colour of each stratum. */
    private static final int[] TONES = {0xFF2C221E, 0xFF3C5428, 0xFF2448A8, 0xFF8E6428, 0xFF4A2234, 0xFFD8661A, 0xFFFFD08A};
    /** Boundaries that thump when crossed. */
    private static final float[] THUMPS = {410, 660, 2891, 5150};
    private static final float FUNNEL = 1.2F, BUBBLE = 1.0F;

    // Demo clock: a target, a held second (or -1) and the start time.
    private static @Nullable String demoTo;
    private static float demoSecond = -1F;
    private static long demoStart = -1L;
    /** Demo charge; negative means none. */
    private static float demoCharge = -1F;
    /** The clock value at the last sound pass; a sound fires when the clock passes its time. */
    private static float heard = -1F;
    /** When the last boundary jolt happened. */
    private static long joltAt = -1L;
    /** When the end of a jump was last seen; the screen stays covered for a while after it. */
    private static long tailAt = -1L;
    /** The colour that covers the screen after a jump. */
    private static int coverColor = 0xFFFFE6C8;

    /** Forces class loading, which registers the cinema source and the section screen. */
    public static void touch() {}

    /** Starts a demo of the given target; a negative second runs it on the clock from now,
     *  otherwise it holds at that second. */
    public static void demo(@Nullable String to, float second) {
        demoTo = to;
        demoSecond = second;
        demoStart = Util.getMillis();
        // The sound memory is cleared so a restarted demo replays its sounds from the start.
        heard = -1F;
        heardDepth = -1F;
    }

    /** Sets a demo charge 0..1; negative switches the demo off and returns to the real charge. */
    public static void demoCharge(float charge) {
        demoCharge = charge;
    }

    /** A moment of the effect: {@code t} seconds into the jump of {@code total}, or {@code since}
     *  seconds after arrival (then {@code t} is negative). */
    private record Shot(FarTarget target, float t, float total, float since) {
        boolean jumping() {
            return t >= 0F;
        }
    }

    private static float partial() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Only targets on the deep road play these effects. A null target never does.
     */
    private static boolean dive(@Nullable FarTarget target) {
        return target != null && target.road() == FarRoads.DEEP;
    }

    private static @Nullable Shot now(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;

        // Demo.
        if (demoTo != null) {
            FarTarget target = FarTarget.parse(demoTo);
            if (!dive(target)) return null;
            // The road's length is in ticks, at 20 ticks per second.
            float total = target.road().ticks(target.mode()) / 20F;
            float t = demoSecond >= 0 ? demoSecond : (Util.getMillis() - demoStart) / 1000F;
            if (t < total) return new Shot(target, t, total, -1F);
            float since = t - total;
            // The arrival part of the demo lasts 3 s after the jump, the same window as a real
            // arrival below.
            return since < 3F ? new Shot(target, -1F, total, since) : null;
        }

        // A real jump aboard a ship — on the ship's own progress.
        if (mc.player.getVehicle() instanceof ShipEntity ship) {
            SpaceMap.Body jumpTo = ship.jumpTarget();
            FarTarget target = jumpTo == null ? null : FarTarget.parse(jumpTo.id());
            if (dive(target)) {
                float total = target.road().ticks(target.mode()) / 20F;
                float t = ship.jumpProgress(pt) * total;
                // The last 0.15 s of the jump stamps the tail time and cover colour on every
                // frame, so covering() measures its six seconds from the latest of those frames.
                if (t >= total - 0.15F) {
                    tailAt = Util.getMillis();
                    coverColor = cover(target);
                }
                // The clamp keeps t just under total, so the shot still counts as jumping and
                // c.jump stays below 1 even when the ship's progress reaches the end.
                return new Shot(target, Math.min(t, total - 0.001F), total, -1F);
            }
        }

        // Just after arriving.
        float since = FarClient.sinceArrival();
        FarTarget arrived = FarTarget.parse(FarClient.arrived());
        // An arrival is shown for 3 s. A negative since means no arrival has been recorded.
        if (dive(arrived) && since >= 0 && since < 3F)
            return new Shot(arrived, -1F, arrived.road().ticks(arrived.mode()) / 20F, since);
        return null;
    }

    /** The cover takes a pale shade of the destination's tint, or a pale default without a destination. */
    private static int cover(FarTarget target) {
        // The cover is 55% white over the destination's tint.
        return target.to() != null
            ? Ui.mix(0xFF000000 | target.to().tint(), 0xFFFFFFFF, 0.55F)
            : 0xFFFFE2B8;
    }

    /** Whether a dive effect is playing right now. */
    public static boolean playing() { return now(partial()) != null; }

    /** Whether the screen should stay covered: after a jump ends until the arrival comes (up to six
     *  seconds), and for half a second after a deep arrival. */
    public static boolean covering() {
        long now = Util.getMillis();
        float since = FarClient.sinceArrival();
        // sinceMs is the moment of the last arrival in clock millis. With no arrival it is
        // Long.MIN_VALUE, which is below any tailAt, so the cover holds for the full six seconds
        // unless an arrival lands after the tail was seen.
        long sinceMs = since < 0 ? Long.MIN_VALUE : now - (long) (since * 1000F);
        boolean dive = dive(FarTarget.parse(FarClient.arrived()));
        return (tailAt >= 0 && now - tailAt < 6000L && sinceMs < tailAt) || dive && since >= 0F && since < 0.5F;
    }

    public static void cover(GuiGraphicsExtractor g) {
        Ui.View v = Ui.begin(g, 0, 0);
        g.fill(0, 0, v.width(), v.height(), coverColor);
        Ui.end(g);
    }

    /** The dive charge 0..1: the demo value if set, otherwise the ship's charge while a rhythm
     *  target is taken on the deep road. */
    private static float heat() {
        // Any demo charge of 0 or more overrides the real one.
        if (demoCharge >= 0) return demoCharge;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof ShipEntity ship)) return 0F;
        if (FarCourse.road(ship) != FarRoads.DEEP) return 0F;
        FarTarget target = FarCourse.target(ship);
        if (target == null || !FarCourse.rhythm(target) || !FarCourse.taken(target)) return 0F;
        // A taken target starts at 0.2 heat, so charging shows at once. For example, a charge of
        // 0.5 gives 0.6.
        return 0.2F + 0.8F * FarCourse.charge(ship);
    }

    /** Depth at this moment of the shot: a dive eases down to the destination's depth, a surfacing
     *  or a pull falls back from it. */
    private static float depth(Shot shot) {
        FarTarget target = shot.target();
        FarPlace place = target.to() != null ? target.to() : target.from();
        // Without any place, the depth defaults to 500.
        float max = place == null ? 500 : place.distance();
        float t = shot.t();
        if (target.mode() == FarTarget.Mode.JUMP && target.to() != null) {
            // A dive reaches its depth from 1.2 s, where the funnel approach ends, to one second
            // before the end, where the bubble opens. For example, with total 6 the fraction is (t
            // − 1.2) / 3.8.
            float p = Mth.clamp((t - FUNNEL) / (shot.total() - FUNNEL - BUBBLE), 0F, 1F);
            return max * Ui.easeInOut(p);
        }
        float start = drop(shot);
        // Surfacing and pulling hold the full depth until drop(), then fall as 1 − p² and reach
        // zero at total − column(), when the column begins.
        float p = Mth.clamp((t - start) / (shot.total() - start - column(shot)), 0F, 1F);
        return max * (1F - p * p);
    }

    /** Where the quiet phase of the in-place columns ends — when the depth already starts falling off. */
    private static float drop(Shot shot) {
        return shot.target().mode() == FarTarget.Mode.PULL ? 1.6F : 0.7F;
    }

    /** The length of the final brightening column for the in-place modes. */
    private static float column(Shot shot) {
        return shot.target().mode() == FarTarget.Mode.PULL ? 1.4F : 0.9F;
    }

    /* ===================================================================================
     * Camera
     * =================================================================================== */

    static {
        // Registration happens when the class loads, which touch() forces.
        FlightFx.addCinemaSource(DiveFx::cinema);
        // Hooks the section screen of the deep road.
        FarCourse.map(FarRoads.DEEP, SectionScreen::new);
    }

    private static boolean cinema(FlightFx.Cinema c, float pt) {
        Shot shot = now(pt);
        // Blur and aberration are applied only with post effects on.
        boolean heavy = Quality.post();
        long now = Util.getMillis();
        // A boundary jolt fades linearly over 450 ms.
        float jolt = joltAt < 0 ? 0F : Math.max(0, 1F - (now - joltAt) / 450F);
        if (shot == null) {
            float heat = heat();
            // A miss fades over 450 ms. An old missAt gives a negative value, which counts as
            // none.
            float miss = Math.max(0, 1F - (now - FarCourse.missAt()) / 450F);
            if (heat <= 0 && miss <= 0) return false;
            // Heat shimmers and blurs; a miss shakes and aberrates for a fraction of a second.
            c.shake = 0.04F + heat * heat * 0.25F + miss * 0.7F;
            c.blur = heavy ? 0.12F * heat * heat : 0F;
            c.aberration = heavy ? 0.12F * heat + 0.3F * miss : 0F;
            c.glitch = 0.2F * miss;
            c.fov = 1F + 0.03F * heat;
            return true;
        }
        if (!shot.jumping()) {
            // Arrival — the FOV snaps back and the hush lifts.
            float since = shot.since();
            // The FOV starts 15% wide on arrival and eases back to normal over 2 s.
            c.fov = 1F + 0.15F * (1F - Ui.easeOut(Mth.clamp(since / 2F, 0F, 1F)));
            // The hush holds fully for the first second and lifts by 3 s, when the arrival shot
            // ends.
            c.hush = 1F - Num.smoothstep(1F, 3F, since);
            c.aberration = heavy ? 0.3F * (1F - Num.smoothstep(0F, 1.2F, since)) : 0F;
            return true;
        }
        float t = shot.t();
        float total = shot.total();
        // c.jump is the jump fraction, always below 1 because t is clamped under total.
        c.jump = t / total;
        c.tunnel = 0F;
        c.whiteout = 0F;
        // Quieter, not silent — the effect plays its own sounds.
        c.hush = 0.6F;
        switch (shot.target().mode()) {
            case JUMP -> {
                // Into the funnel and down — a punch of shake and aberration.
                float approach = Num.smoothstep(0F, 1.2F, t) * (1F - Num.smoothstep(1.2F, 1.8000001F, t));
                float end = Num.smoothstep(total - 1F, total - 0.2F, t);
                c.shake = 0.15F + 0.4F * approach + 1.4F * jolt + 0.5F * end;
                // The blur and aberration fade out before the end.
                float fadeOut = 1F - Num.smoothstep(0.35F, 0.58F, end);
                c.blur = heavy ? 0.45F * approach + 0.18F * Num.smoothstep(1.2F, 1.7F, t) * fadeOut : 0F;
                c.aberration = heavy ? 0.25F * approach + 0.5F * jolt + 0.3F * end * fadeOut : 0F;
                c.glitch = 0.15F * jolt;
                c.fov = 1F + 0.12F * approach - 0.06F * end;
            }
            // In-place columns — shake builds up toward the column; PULL also roars.
            case BACK, PULL -> {
                boolean pull = shot.target().mode() == FarTarget.Mode.PULL;
                float reveal = Num.smoothstep(total - column(shot), total - 0.1F, t);
                // The roar swings between 0 and 1 at 11 radians per second, only for a pull.
                float roar = pull ? 0.5F + 0.5F * Mth.sin(t * 11F) : 0F;
                c.shake = 0.15F + 0.35F * Num.smoothstep(drop(shot), total * 0.6F, t) + 1.2F * jolt + 1.2F * reveal + 0.4F * roar;
                // Blur builds up with the climb and the column.
                c.blur = heavy ? 0.25F * Num.smoothstep(drop(shot), total * 0.5F, t) + 0.35F * reveal : 0F;
                c.aberration = heavy ? 0.2F + 0.4F * jolt + 0.3F * roar : 0F;
                c.glitch = pull ? 0.1F + 0.25F * roar : 0.1F * jolt;
                c.fov = 1F + 0.1F * reveal;
            }
        }
        return true;
    }

    /* ===================================================================================
     * Sketches
     * =================================================================================== */

    /** Set {@code false} to hide the overlay sketches; the camera effects stay. */
    public static boolean layers = true;

    public static void overlay(GuiGraphicsExtractor g, Ui.View full) {
        if (!layers) return;
        Shot shot = now(partial());
        // The millisecond clock wraps every 100 s before turning into seconds. This keeps the
        // float small enough for the sines to stay smooth.
        float time = Util.getMillis() % 100000L / 1000F;
        if (shot == null) {
            // The sound memory is cleared whenever no shot plays, so the next shot starts its
            // sounds from the opening.
            heard = -1F;
            heardDepth = -1F;
            float heat = heat();
            float miss = Math.max(0, 1F - (Util.getMillis() - FarCourse.missAt()) / 450F);
            if (heat > 0 || miss > 0) {
                // Heat and a miss both burn in from the edges.
                edges(g, full, heat, miss, time);
                // While charging, show the channel too.
                if (heat > 0) chargeChannel(g, full, heat);
            }
            return;
        }
        if (!shot.jumping()) {
            arrival(g, full, shot);
            return;
        }
        // Ask for the destination's sky.
        if (shot.target().to() != null) DeepSky.request(shot.target().to());
        sounds(shot);
        switch (shot.target().mode()) {
            case JUMP -> dive(g, full, shot, time);
            case BACK, PULL -> surface(g, full, shot, time);
        }
        // The channel goes on its own layer, above the sketches.
        Ui.layer(g);
        channel(g, full, shot);
    }

    /** Heat burns in from all four edges; a miss tints them red. */
    private static void edges(GuiGraphicsExtractor g, Ui.View full, float heat, float miss, float time) {
        int steps = Quality.high() ? 7 : Quality.low() ? 3 : 5;
        // The burn reaches 5% of the short screen side, up to 21% with full heat and 29% with a
        // miss too.
        float depth = Math.min(full.width(), full.height()) * (0.05F + 0.16F * heat + 0.08F * miss);
        float shimmer = 0.85F + 0.15F * Mth.sin(time * 9F) * Mth.sin(time * 5.3F);
        for (int i = 0; i < steps; i++) {
            // Band i covers distances from a to b off each edge. The outer bands get the brighter
            // colour and alpha.
            int a = Math.round(depth * i / steps);
            int b = Math.round(depth * (i + 1) / steps);
            float fade = 1F - (float) i / steps;
            int color = Ui.alpha(Ui.mix(Ui.mix(0xFF3A0800, HEAT, fade * heat), 0xFFFF2A1A, miss),
                (0.12F + 0.5F * fade * fade) * Math.max(heat * shimmer, miss));
            g.fill(0, a, full.width(), b, color);
            g.fill(0, full.height() - b, full.width(), full.height() - a, color);
            g.fill(a, b, b, full.height() - b, color);
            g.fill(full.width() - b, b, full.width() - a, full.height() - b, color);
        }
        // Glow spots drift along the top and bottom edges.
        if (!Quality.glow() || heat <= 0.3F) return;
        int sparks = Quality.high() ? 10 : 6;
        for (int i = 0; i < sparks; i++) {
            // Even sparks drift one way along the top and odd ones the other way along the bottom.
            float phase = Mth.positiveModulo(i * 0.618034F + time * 0.05F * (i % 2 == 0 ? 1 : -1), 1F);
            float along = phase * full.width();
            float edge = i % 2 == 0 ? 0 : full.height();
            float size = depth * 2;
            Ui.sprite(g, "observatory/glow", Math.round(along - depth), Math.round(edge - depth),
                Math.round(size), Math.round(size), Ui.alpha(HEAT, 0.35F * heat * shimmer));
        }
    }

    /** The channel while charging: the dive verb with the surface readings. */
    private static void chargeChannel(GuiGraphicsExtractor g, Ui.View full, float heat) {
        FarRoad road = FarRoads.DEEP;
        // While charging, the readout shows the surface depth of 0 and its pressure.
        frame(g, road.text("channel.dive"), road.text("channel.depth", 0, pressure(0F)), null,
            Mth.clamp(heat * 3F, 0F, 1F));
    }

    /** The helmet readout of a jump: the verb, depth and pressure, and the destination. */
    private static void channel(GuiGraphicsExtractor g, Ui.View full, Shot shot) {
        FarTarget target = shot.target();
        FarRoad road = target.road();
        float pt = shot.t();
        float total = shot.total();
        // The readout fades in between 0.2 and 0.8 s and out over the last 0.4 s.
        float mode = Num.smoothstep(0.2F, 0.8F, pt) * (1F - Num.smoothstep(total - 0.4F, total, pt));
        String verb = switch (target.mode()) {
            case JUMP -> "channel.dive";
            case BACK -> "channel.surface";
            case PULL -> "channel.pull";
        };
        float depth = depth(shot);
        Component to = target.to() != null ? target.to().name() : road.text("home");
        // Thousands are grouped with spaces, so 12345 shows as "12 345".
        Component depthLine = road.text("channel.depth", String.format(Locale.ROOT, "%,d", Math.round(depth)).replace(',', ' '), pressure(depth));
        frame(g, road.text(verb), depthLine, Component.literal("→ " + to.getString().toUpperCase(Locale.ROOT)), mode);
    }

    /** The pressure at a depth to one decimal, with a decimal comma for Russian. */
    private static String pressure(float depthM) {
        // Locale.ROOT fixes a decimal point. The Russian branch then swaps it for a comma.
        String number = String.format(Locale.ROOT, "%.1f", DeepPlaces.pressure(depthM));
        // Any language code starting with "ru" gets the comma.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru")
            ? number.replace('.', ',') : number;
    }

    /** A helmet-style readout: a dark plate with a heat strip on the left, a blinking verb and up to
     *  two more lines of text. */
    private static void frame(GuiGraphicsExtractor g, Component verb, Component depth, @Nullable Component to, float mode) {
        if (mode <= 0) return;
        int x = 14, y = 14;
        // The plate is at least 190 px wide, or wider to fit the verb or depth text with 16 px to
        // spare.
        int width = Math.max(190, Math.max(Ui.width(verb, 1), Ui.width(depth, 1)) + 16);
        int lines = to == null ? 2 : 3;
        // Each line takes 12 px, plus 4 px of padding.
        int height = lines * 12 + 4;
        g.fill(x - 6, y - 5, x + width, y + height, Ui.alpha(0xFF140604, 0.62F * mode));
        g.fill(x - 6, y - 5, x - 4, y + height, Ui.alpha(HEAT, 0.9F * mode));
        // The verb alternates colour every 400 ms.
        long blink = Util.getMillis() / 400;
        Ui.text(g, verb, x, y, Ui.alpha(blink % 2 == 0 ? HOT : HEAT, mode), 1);
        Ui.text(g, depth, x, y + 12, Ui.alpha(Ui.TEXT, mode), 1);
        if (to != null) Ui.text(g, to, x, y + 24, Ui.alpha(Ui.TEXT_DIM, mode), 1);
    }

    /** A dive: the strata column, the opening funnel, and the bubble of the destination at the end. */
    private static void dive(GuiGraphicsExtractor g, Ui.View full, Shot shot, float time) {
        float t = shot.t();
        float total = shot.total();

        // The strata fade in between 0.72 and 1.5 s, and the end ramp covers the last second.
        float column = Num.smoothstep(0.72F, 1.5F, t);
        float end = Num.smoothstep(total - BUBBLE, total - 0.05F, t);
        if (column > 0)
            strata(g, full, depth(shot), column, time, true, shot,
                end > 0 && shot.target().to() != null ? holeInside(full, end) : 0);
        // The funnel fades in over the first half second and out between 1.2 and 1.7 s.
        float lattice = Num.smoothstep(0F, 0.5F, t) * (1F - Num.smoothstep(1.2F, 1.7F, t));
        if (lattice > 0) funnel(g, full, lattice, t, time);
        if (end > 0 && shot.target().to() != null) bubble(g, full, end, 0xFF000000 | shot.target().to().tint());
    }

    /** The opening funnel: spiral arms, sparks drawn into the centre, and a glow in the middle. */
    private static void funnel(GuiGraphicsExtractor g, Ui.View full, float mode, float t, float time) {
        float cx = full.width() / 2F, cy = full.height() / 2F;
        float maxR = (float) Math.hypot(cx, cy) * 0.9F;
        // Darken the view.
        g.fill(0, 0, full.width(), full.height(), Ui.alpha(DARK, 0.5F * mode));

        // Spiral arms winding into the centre.
        int arms = Quality.high() ? 12 : Quality.low() ? 5 : 8;
        int steps = 16;
        float spin = t * 2.4F + time * 0.2F;
        for (int a = 0; a < arms; a++) {
            float arm = a * (float) (Math.PI * 2) / arms + spin;
            float px = 0, py = 0;
            for (int s = 0; s <= steps; s++) {
                float u = (float) s / steps;
                // The arm radius shrinks to zero at the centre, and a small mode still keeps 15%
                // of the reach.
                float r = maxR * (float) Math.pow(1F - u, 1.25) * (0.15F + 0.85F * mode);
                float ang = arm + u * 3.4F;
                float x = cx + Mth.cos(ang) * r;
                // The 0.9 factor squashes the spiral vertically.
                float y = cy + Mth.sin(ang) * r * 0.9F;
                if (s > 0) Ui.line(g, px, py, x, y, 1.5F + 3F * (1F - u),
                    Ui.alpha(Ui.mix(0xFF5A1404, HOT, u * u), mode * (0.2F + 0.6F * u)));
                px = x;
                py = y;
            }
        }
        // A new layer is started here so the sparks draw over the arms.
        Ui.layer(g);

        // Sparks drawn into the centre.
        int sparks = Quality.particles(70);
        for (int i = 0; i < sparks; i++) {
            // Each spark loops from the rim to the centre. The 0.618034 offset spreads their
            // phases evenly.
            float fly = Mth.positiveModulo(t * 0.7F + i * 0.618034F, 1F);
            float r = maxR * (1F - fly) * (0.2F + 0.8F * mode);
            // 2.39996 is the golden angle in radians. It spreads successive sparks around the
            // circle.
            float ang = i * 2.39996F + fly * 5F + t * 1.5F;
            float x = cx + Mth.cos(ang) * r;
            float y = cy + Mth.sin(ang) * r * 0.9F;
            float size = 1.5F + (i % 3);
            int color = Ui.mix(EMBER, HOT, fly);
            g.fill(Math.round(x - size), Math.round(y - size), Math.round(x + size), Math.round(y + size),
                Ui.alpha(color, mode * (1F - fly * 0.5F)));
        }

        // Glow in the centre.
        int forge = Math.round(80 + 160 * mode);
        Ui.sprite(g, "observatory/glow", Math.round(cx) - forge / 2, Math.round(cy) - forge / 2, forge, forge, Ui.alpha(HOT, 0.55F * mode));
    }

    /** The strata column: bands of the planet's layers scrolling with depth, streaks, debris,
     *  boundary glows and the vise; the bubble's hole is cut out of it. */
    private static void strata(GuiGraphicsExtractor g, Ui.View full, float depth, float mode, float time, boolean down, Shot shot, float hole) {
        FarTarget target = shot.target();
        FarPlace topPlace = target.to() != null ? target.to() : target.from();
        // This is the depth span shown over the screen height: half the place's distance, clamped
        // to 140..900 metres. For example, a distance of 500 and a height of 480 px give 250 m at
        // about 0.52 m per pixel.
        float bottom = Mth.clamp((topPlace == null ? 500F : topPlace.distance()) * 0.5F, 140F, 900F);
        float scale = bottom / full.height();
        float cx = full.width() * 0.5F, cy = full.height() * 0.5F;

        // Above the surface.
        float surfaceY = cy + (0F - depth) / scale;
        QuadBatch quads = QuadBatch.begin(g);
        // A hole of 0 gives a squared radius of 0, which turns every cut-out test off.
        float holeSq = hole * hole;
        if (surfaceY > 0) {
            quads.rect(0, 0, full.width(), Math.min(full.height(), Math.round(surfaceY)), Ui.alpha(MELT, 0.95F * mode));
            quads.rect(0, Math.max(0, Math.round(surfaceY) - 6), full.width(), Math.min(full.height(), Math.round(surfaceY)),
                Ui.alpha(HOT, 0.5F * mode));
        }
        for (int i = 0; i < TOPS.length; i++) {
            float top = TOPS[i];
            // Bands entirely above or below the screen are skipped.
            float bot = i + 1 < TOPS.length ? TOPS[i + 1] : 6371F; // the last stratum reaches the centre
            float y0 = cy + (top - depth) / scale;
            float y1 = cy + (bot - depth) / scale;
            // Bands entirely above or below the screen are skipped.
            if (y1 < 0 || y0 > full.height()) continue;
            int color = 0xFF000000 | TONES[i];
            color = Ui.mix(color, DARK, 0.62F);
            quads.rect(0, Math.max(0, Math.round(y0)), full.width(), Math.min(full.height(), Math.round(y1)), Ui.alpha(color, 0.95F * mode));
        }
        quads.submit(g);

        // A glow of the current stratum, unless the hole has grown over it.
        int sun = Math.round(Math.min(full.width(), full.height()) * 1.3F);
        // The stratum glow is dropped once the hole is wider than half the glow.
        if (hole < sun * 0.5F) {
            Ui.sprite(g, "observatory/glow", Math.round(cx) - sun / 2, Math.round(cy) - sun / 2, sun, sun,
                Ui.alpha(Ui.mix(0xFF000000 | tone(depth), 0xFFFFFFFF, 0.25F), 0.55F * mode));
            int core = sun / 3;
            Ui.sprite(g, "observatory/glow", Math.round(cx) - core / 2, Math.round(cy) - core / 2, core, core,
                Ui.alpha(Ui.mix(0xFF000000 | tone(depth), HOT, 0.6F), 0.5F * mode));
        }

        // Thin streaks, one per layer step, placed by hash.
        QuadBatch streaks = QuadBatch.begin(g);
        float layer = Quality.high() ? 9F : Quality.low() ? 24F : 14F;
        // These are the first and last layer indices inside the visible depth range, depth ± cy *
        // scale.
        long fromLayer = (long) Math.floor((depth - cy * scale) / layer);
        long toLayer = (long) Math.ceil((depth + cy * scale) / layer);
        for (long n = fromLayer; n <= toLayer; n++) {
            // This is a multiplicative hash of the layer index. Each streak gets the same bits
            // every frame, so it keeps its offset, shade, thickness and ends as it scrolls.
            long h = n * 2654435761L;
            // Each streak is shifted by up to ±0.3 of a layer step, so they don't line up evenly.
            float stratum = n * layer + (((h >>> 8) & 255) / 255F - 0.5F) * layer * 0.6F;
            float y = cy + (stratum - depth) / scale;
            // edge is 1 at the screen centre and 0 at the top and bottom, so the streaks fade
            // toward the edges.
            float edge = 1F - Math.min(1F, Math.abs(y - cy) / cy);
            int tone = tone(stratum);
            int shade = ((h >>> 16) & 1) == 0 ? Ui.mix(tone, 0xFFFFFFFF, 0.3F) : Ui.mix(tone, 0xFF000000, 0.5F);
            float thick = 1 + ((h >>> 20) & 3);
            float left = (((h >>> 24) & 255) / 255F) * full.width() * 0.4F;
            float right = full.width() - (((h >>> 32) & 255) / 255F) * full.width() * 0.4F;
            // The hole cuts out what lies inside it.
            if (holeSq > 0 && under(left - cx, y - cy, holeSq) && under(right - cx, y + thick - cy, holeSq)) continue;
            streaks.rect(Math.round(left), Math.round(y), Math.round(right), Math.round(y + thick), Ui.alpha(shade, (0.2F + 0.45F * edge) * mode));
        }
        streaks.submit(g);
        Ui.layer(g);

        // Debris passing by, stretched along the motion by the current speed.
        QuadBatch debrisQuads = QuadBatch.begin(g);
        // The trail length in pixels comes from the depth speed. It is the depth change over the
        // next 0.05 s divided by 0.05 (metres per second), divided by scale (pixels per second),
        // times 0.035. The max() keeps scale from dividing by zero.
        float streak = Math.abs(depth(new Shot(shot.target(), Math.min(shot.t() + 0.05F, shot.total()), shot.total(), -1F)) - depth) / 0.05F
            / Math.max(0.001F, scale) * 0.035F;
        int count = Quality.particles(Quality.high() ? 110 : 70);
        for (int i = 0; i < count; i++) {
            // Every third piece is near: it scrolls 1.8 times faster, is larger and trails longer.
            boolean near = i % 3 == 0;
            float depthRate = near ? 1.8F : 1F;
            float trail = near ? Math.min(60F, streak * 1.8F) : Math.min(20F, streak * 0.6F);
            // Spacing of the debris in depth.
            float period = near ? 7F : 4F;
            // Each piece of debris is tied to a depth slot rather than to the frame. As depth
            // grows, the window of slots moves, and a piece keeps its hash, size and x while it
            // scrolls. The count / 2 offset centres the window on the current depth.
            long born = (long) Math.floor(depth * depthRate / period) - count / 2 + i;
            long h = (born * 40503L + i * 9973L) * 2654435761L;
            float size = near ? 4F + ((h >>> 30) & 3) * 1.5F : 1.5F + ((h >>> 30) & 1);
            float px = ((h >>> 12) & 1023) / 1023F * full.width();
            float y = cy + (born * period + ((h >>> 22) & 255) / 255F * period - depth * depthRate) / scale;
            if (y < -20 || y > full.height() + 20) continue;
            float edge = 1F - Math.min(1F, (float) Math.hypot((px - cx) / cx, (y - cy) / cy) * 0.8F);
            int tone = Ui.mix(tone(depth + (y - cy) * scale), 0xFFFFFFFF, 0.35F);
            // The trail hangs below a piece while diving and above it while surfacing, and the
            // hole test checks the far end of the trail on the same side.
            if (holeSq > 0 && under(px - cx, y - cy, holeSq) && under(px - cx, y + (down ? trail : -trail) - cy, holeSq)) continue;
            debrisQuads.rect(Math.round(px - size), Math.round(down ? y : y - trail), Math.round(px + size), Math.round((down ? y + trail : y) + size),
                Ui.alpha(tone, (0.25F + 0.6F * edge) * mode));
            // A bright corner.
            debrisQuads.rect(Math.round(px - size), Math.round(y), Math.round(px), Math.round(y + size), Ui.alpha(0xFFFFFFFF, 0.5F * edge * mode));
        }
        debrisQuads.submit(g);
        Ui.layer(g);

        // Glowing seams at the stratum boundaries, and falling streaks.
        QuadBatch seams = QuadBatch.begin(g);
        for (int i = 1; i < TOPS.length; i++) {
            float y = cy + (TOPS[i] - depth) / scale;
            if (y < -20 || y > full.height() + 20) continue;
            int glow = Ui.mix(TONES[i], HOT, 0.5F);
            seams.rect(0, Math.round(y - 14F), full.width(), Math.round(y + 14F), Ui.alpha(glow, 0.16F * mode));
            seams.rect(0, Math.round(y - 5F), full.width(), Math.round(y + 5F), Ui.alpha(glow, 0.3F * mode));
            seams.rect(0, Math.round(y - 1.5F), full.width(), Math.round(y + 1.5F), Ui.alpha(HOT, 0.85F * mode));
        }
        int rain = Quality.high() ? 24 : Quality.low() ? 8 : 14;
        // Streaks fall down while diving and rise while surfacing, faster as the strata fade in.
        float fall = (down ? 1F : -1F) * (0.4F + 1.4F * Math.min(1F, mode));
        for (int i = 0; i < rain; i++) {
            float x = Mth.positiveModulo(i * 0.618034F * 7F, 1F) * full.width();
            float len = 30F + i % 5 * 18F;
            // The streaks wrap over the height plus their length, so they enter and leave off
            // screen.
            float y = Mth.positiveModulo(i * 0.37F - time * fall * (0.6F + i % 3 * 0.3F), 1F) * (full.height() + len) - len;
            if (holeSq > 0 && under(x - cx, y - cy, holeSq) && under(x - cx, y + len - cy, holeSq)) continue;
            int glow = Ui.mix(tone(depth + (y - cy) * scale), HOT, 0.5F);
            seams.rect(Math.round(x), Math.round(y), Math.round(x + 2F), Math.round(y + len), Ui.alpha(glow, 0.45F * mode));
        }
        seams.submit(g);
        Ui.layer(g);

        // The vise is at 55% at the surface and reaches full strength at 3000 m.
        primary(g, full, mode * (0.55F + 0.45F * Mth.clamp(depth / 3000F, 0F, 1F)), time, depth);
    }

    /** The tone of the stratum at a depth. */
    private static int tone(float depth) {
        int bucket = 0;
        // This takes the last top at or above which the depth lies. A depth above the surface
        // stays in the first band.
        for (int i = 0; i < TOPS.length; i++) if (depth >= TOPS[i]) bucket = i;
        return TONES[bucket];
    }

    /** The pressure vise: dark bands frame the view and pressure cracks run inward from the edges. */
    private static void primary(GuiGraphicsExtractor g, Ui.View full, float mode, float time, float depth) {
        QuadBatch bars = QuadBatch.begin(g);
        int bands = Quality.low() ? 3 : 5;
        float reach = Math.min(full.width(), full.height()) * 0.20F;
        for (int i = 0; i < bands; i++) {
            int a = Math.round(reach * i / bands);
            int b = Math.round(reach * (i + 1) / bands);
            int color = Ui.alpha(DARK, (0.75F - 0.14F * i) * mode);
            bars.rect(0, a, full.width(), b, color);
            bars.rect(0, full.height() - b, full.width(), full.height() - a, color);
            bars.rect(a, b, b, full.height() - b, color);
            bars.rect(full.width() - b, b, full.width() - a, full.height() - b, color);
        }

        // Pressure cracks, each starting where its ray meets the screen edge.
        int lines = Quality.high() ? 10 : Quality.low() ? 4 : 7;
        float cx = full.width() / 2F, cy = full.height() / 2F;
        for (int i = 0; i < lines; i++) {
            // The golden angle spreads the cracks around the screen.
            float angle = i * 2.39996F + 0.4F;
            float dx = Mth.cos(angle), dy = Mth.sin(angle);
            // This is the distance from the centre to the screen edge along the ray. The 0.001
            // floor keeps rays parallel to an axis from dividing by zero.
            float reachTo = Math.min(Math.abs(cx / (Math.abs(dx) < 0.001F ? 0.001F : dx)),
                Math.abs(cy / (Math.abs(dy) < 0.001F ? 0.001F : dy)));
            // (i * 7) % 5 runs through 0..4, giving each crack a length factor between 0.7 and
            // 1.0.
            float len = reach * (0.6F + 0.9F * mode) * (0.7F + 0.3F * ((i * 7) % 5) / 4F);
            float px = cx + dx * reachTo, py = cy + dy * reachTo;
            int segments = 5;
            for (int s = 0; s < segments; s++) {
                float u = (s + 1F) / segments;
                float seed = ((i * 31 + s * 17) % 11 - 5) * 2.2F; // а не «lightning» — просто толика дрожи
                // The crack walks inward from the edge, offset sideways by up to 11 px.
                float nx = cx + dx * (reachTo - len * u) - dy * seed;
                float ny = cy + dy * (reachTo - len * u) + dx * seed;
                float gleam = (0.6F + 0.4F * Mth.sin(time * 3F + i)) * mode * (1F - u * 0.6F);
                bars.line(px, py, nx, ny, 3.5F, Ui.alpha(HEAT, 0.35F * gleam));
                bars.line(px, py, nx, ny, 1.2F, Ui.alpha(HOT, 0.8F * gleam));
                px = nx; py = ny;
            }
        }
        bars.submit(g);
    }

    /** The radius of the bubble's clear interior, cut out of the strata behind it. */
    private static float holeInside(Ui.View full, float end) {
        // The hole radius is 0.66 of the bubble's base radius, less 12 px, and never below 0. The
        // rippled rim never comes closer than 0.84 − 0.1 − 0.065 = 0.675 of that radius, so the
        // cut-out stays inside the disc.
        return Math.max(0, (float) Math.hypot(full.width() / 2F, full.height() / 2F) * 1.25F * Ui.easeOut(end) * 0.66F - 12);
    }

    private static boolean under(float dx, float dy, float rSq) { return dx * dx + dy * dy < rSq; }

    /** The destination bubble: a rippled disc of the destination's tint with a rock ledge inside,
     *  a burning rim, and jets and blobs around it. */
    private static void bubble(GuiGraphicsExtractor g, Ui.View full, float e, int tint) {
        float cx = full.width() / 2F, cy = full.height() / 2F;
        float base = (float) Math.hypot(cx, cy) * 1.25F;
        float r = base * Ui.easeOut(e);
        // A bubble smaller than 2 px is not drawn.
        if (r < 2F) return;

        // The rippled rim as a polygon.
        int steps = 40;
        float[] rx = new float[steps], ry = new float[steps];
        for (int i = 0; i < steps; i++) {
            float a = i * (float) (Math.PI * 2) / steps;
            float wave = 0.5F * Mth.sin(a * 3F + 1.3F) + 0.3F * Mth.sin(a * 7F + 0.4F) + 0.2F * Mth.sin(a * 13F + 2.1F);
            // Alternate rim points spike out and in, giving the rim its jagged edge.
            float spike = (i % 2 == 0 ? 1F : -1F) * (0.035F + 0.03F * Mth.sin(i * 2.7F));
            float radius = r * (0.84F + 0.1F * wave + spike);
            // Angle 0 is at the top, and the points run clockwise.
            rx[i] = cx + Mth.sin(a) * radius;
            ry[i] = cy - Mth.cos(a) * radius;
        }

        // Glow.
        int glowSize = Math.round(r * 2.6F);
        Ui.sprite(g, "observatory/glow", Math.round(cx) - glowSize / 2, Math.round(cy) - glowSize / 2, glowSize, glowSize,
            Ui.alpha(tint, 0.3F));

        QuadBatch discs = QuadBatch.begin(g);
        // Scanline rows are at least 2 px tall and grow with the radius, keeping the row count
        // down on large bubbles.
        int cell = Math.max(2, Math.round(r / 90F));

        // The inside filled in scanlines, lit above the horizon and darker below it.
        float horizon = cy + r * 0.12F;
        int rock = Ui.mix(tint, DARK, 0.72F);
        int rockLit = Ui.mix(tint, 0xFFFFFFFF, 0.55F);
        int rockDeep = Ui.mix(tint, DARK, 0.4F);
        // There is room for eight crossings per row. crossings() stops filling at that length.
        float[] span = new float[8];
        // Some rows below the horizon glint lighter.
        int firstRow = Math.round(cy - r);
        // This skips rows above the screen in whole cells, so the scanline grid stays aligned. For
        // example, firstRow −101 with cell 4 becomes −1.
        if (firstRow < -cell) firstRow += -firstRow / cell * cell;
        float bottom = Math.min(cy + r, full.height());
        for (int y = firstRow; y < bottom; y += cell) {
            // Each row is sampled through its middle.
            int n = crossings(rx, ry, y + cell / 2F, span);
            // wall is positive above the horizon, in units of the radius.
            float wall = (horizon - y) / r;
            int shade = wall > 0
                ? Ui.mix(rockLit, rock, Mth.clamp(wall / 0.55F, 0F, 1F))
                : Ui.mix(rockLit, rockDeep, Mth.clamp(-wall / 0.3F, 0F, 1F));
            // Two rows in every eleven below the horizon glint.
            boolean glint = wall < -0.02F && Math.floorMod(y / cell * 7 + 3, 11) < 2;
            // Only even-odd pairs are filled, so a row that cuts the rim four times draws two
            // spans.
            for (int i = 0; i + 1 < n; i += 2)
                discs.rect(Math.round(span[i]), y, Math.round(span[i + 1]), y + cell, Ui.alpha(glint ? Ui.mix(shade, rockLit, 0.5F) : shade, 0.96F));
        }

        // A stepped ledge along the horizon, each column lifted by a sum of sines.
        int columns = 32;
        float[] ledge = new float[columns];
        float peak = horizon;
        for (int k = 0; k < columns; k++) {
            float lift = 0.5F + 0.3F * Mth.sin(k * 0.55F + 1.7F) + 0.15F * Mth.sin(k * 1.9F + 0.2F) + 0.05F * Mth.sin(k * 4.3F);
            // The lift is rounded to quarter steps, which gives the ledge its stepped look.
            lift = (Math.round(Mth.clamp(lift, 0F, 1F) * 4) / 4F); // in quarter steps
            // The ledge rises between 1.2% and 6.2% of the radius above the horizon.
            ledge[k] = horizon - r * (0.012F + 0.05F * lift);
            peak = Math.min(peak, ledge[k]);
        }
        int ledgeColor = Ui.mix(Ui.mix(tint, DARK, 0.85F), rockLit, 0.3F);
        float colWidth = r * 2F / columns;
        // Fill from each column's ledge down to the horizon.
        for (int y = Math.round(peak); y < horizon; y += cell) {
            int n = crossings(rx, ry, y + cell / 2F, span);
            if (n < 2) continue;
            int segStart = -1;
            // k runs one past the last column, and that step counts as outside, so a segment still
            // open at the right edge is closed and drawn.
            for (int k = 0; k <= columns; k++) {
                boolean inside = k < columns && ledge[k] <= y;
                if (inside && segStart < 0) segStart = k;
                else if (!inside && segStart >= 0) {
                    float left = cx - r + segStart * colWidth;
                    float right = cx - r + k * colWidth;
                    for (int i = 0; i + 1 < n; i += 2) {
                        int a = Math.round(Math.max(left, span[i]));
                        int b = Math.round(Math.min(right, span[i + 1]));
                        if (b > a) discs.rect(a, y, b, y + cell, Ui.alpha(ledgeColor, 0.94F));
                    }
                    segStart = -1;
                }
            }
        }
        // A brighter strip along the ledge top.
        for (int k = 0; k < columns; k++) {
            float left = cx - r + k * colWidth;
            int n = crossings(rx, ry, ledge[k] + 0.5F, span);
            for (int i = 0; i + 1 < n; i += 2) {
                int a = Math.round(Math.max(left, span[i]));
                int b = Math.round(Math.min(left + colWidth, span[i + 1]));
                if (b > a) discs.rect(a, Math.round(ledge[k]), b, Math.round(ledge[k]) + Math.max(1, cell / 2), Ui.alpha(rockLit, 0.85F));
            }
        }
        // The burning rim.
        for (int i = 0; i < steps; i++) {
            // j wraps to 0, which closes the polygon with a segment from the last point back to
            // the first.
            int j = (i + 1) % steps;
            // Segments entirely outside the screen, allowing for the line width, are skipped.
            if (outside(full, rx[i], ry[i], rx[j], ry[j], 8)) continue;
            discs.line(rx[i], ry[i], rx[j], ry[j], 12, Ui.alpha(HEAT, 0.45F));
        }
        for (int i = 0; i < steps; i++) {
            int j = (i + 1) % steps;
            if (outside(full, rx[i], ry[i], rx[j], ry[j], 8)) continue;
            discs.line(rx[i], ry[i], rx[j], ry[j], 3, Ui.alpha(HOT, 0.95F));
        }

        // Jets zigzagging outward from points on the rim.
        int jets = Quality.high() ? 12 : Quality.low() ? 5 : 8;
        for (int i = 0; i < jets; i++) {
            // idx can run up to two past the last rim point, so it is wrapped with % steps when
            // read.
            int idx = i * steps / jets + ((i * 7) % 3);
            float x = rx[idx % steps], y = ry[idx % steps];
            // This uses the same angle convention as the rim, where 0 is up with sin for x and
            // −cos for y. The result is the outward direction at that rim point.
            float outward = (float) Math.atan2(x - cx, -(y - cy));
            // Jets lengthen with the bubble and reach full length at e = 0.625.
            float speed = r * (0.18F + 0.2F * Mth.frac(i * 0.618F)) * Mth.clamp(e * 1.6F, 0F, 1F);
            for (int s = 0; s < 3; s++) {
                float bend = (s % 2 == 0 ? 0.35F : -0.35F) * (i % 2 == 0 ? 1F : -1F);
                float nx = x + Mth.sin(outward + bend) * speed / 3F;
                float ny = y - Mth.cos(outward + bend) * speed / 3F;
                if (!outside(full, x, y, nx, ny, 4)) {
                    discs.line(x, y, nx, ny, 4 - s, Ui.alpha(HEAT, 0.8F - 0.2F * s));
                    discs.line(x, y, nx, ny, 1.5F, Ui.alpha(HOT, 0.9F - 0.25F * s));
                }
                x = nx; y = ny;
            }
        }

        // Blocky blobs around the rim, placed by a hash (frac(sin·43758)).
        int blobs = Quality.high() ? 14 : Quality.low() ? 5 : 9;
        for (int i = 0; i < blobs; i++) {
            float seed = Mth.frac(Mth.sin(i * 78.233F) * 43758.5453F);
            float a = i * (float) (Math.PI * 2) / blobs + seed;
            float dist = r * (0.92F + 0.8F * e * (0.5F + seed));
            int bx = Math.round(cx + Mth.sin(a) * dist);
            int by = Math.round(cy - Mth.cos(a) * dist);
            int size = Math.round(6 + 38 * e * (0.4F + seed));
            int s = size / 2;
            int outX = Math.round(-Mth.sin(a) * size * 0.18F);
            int outY = Math.round(Mth.cos(a) * size * 0.18F);
            if (outside(full, bx - size, by - size, bx + size, by + size, 0)) continue;
            discs.rect(bx - s + outX, by - s + outY, bx + s + outX, by + s / 2 + outY, Ui.alpha(HEAT, 0.85F));
            discs.rect(bx - s, by - s, bx + s, by + s / 2, Ui.alpha(MELT, 1F));
            discs.rect(bx - s / 2, by - s / 2, bx + s + s / 3, by + s, Ui.alpha(DARK, 0.95F));
        }
        discs.submit(g);
    }

    private static boolean outside(Ui.View full, float x1, float y1, float x2, float y2, float pad) {
        return Math.max(x1, x2) < -pad || Math.min(x1, x2) > full.width() + pad
            || Math.max(y1, y2) < -pad || Math.min(y1, y2) > full.height() + pad;
    }

    /** Where a horizontal line crosses the polygon, sorted into {@code out}; returns the count. */
    private static int crossings(float[] px, float[] py, float line, float[] out) {
        int n = 0;
        int size = px.length;
        for (int k = 0; k < size && n < out.length; k++) {
            int j = (k + 1) % size;
            // An edge counts only when its ends lie on opposite sides of the line. This also skips
            // horizontal edges, so the division below never has a zero denominator.
            if ((py[k] <= line) == (py[j] <= line)) continue;
            out[n++] = px[k] + (line - py[k]) * (px[j] - px[k]) / (py[j] - py[k]);
        }
        // After sorting, the crossings pair up as (enter, leave) spans of the polygon's inside.
        Arrays.sort(out, 0, n);
        return n;
    }

    /** Surfacing and pulling: the strata scroll back, sparks fall at the start and a fire column
     *  rises at the end; a pull also burns at the edges. */
    private static void surface(GuiGraphicsExtractor g, Ui.View full, Shot shot, float time) {
        float t = shot.t();
        float total = shot.total();
        boolean pull = shot.target().mode() == FarTarget.Mode.PULL;
        // The strata, fading in over the drop.
        float fade = Num.smoothstep(0F, drop(shot), t);
        strata(g, full, depth(shot), fade, time, false, shot, 0F);
        if (pull) edges(g, full, 0.7F + 0.3F * (0.5F + 0.5F * Mth.sin(t * 4F)), 0.25F * (0.5F + 0.5F * Mth.sin(t * 4F)), time);

        float sparks = t;
        // Sparks fall only until 1.2 s after the quiet phase.
        if (sparks < drop(shot) + 1.2F) {
            int count = Quality.particles(60);
            float cx = full.width() / 2F, cy = full.height() / 2F;
            for (int i = 0; i < count; i++) {
                // The sparks start in twelve groups, each 0.05 s apart.
                float age = sparks - (i % 12) * 0.05F;
                if (age <= 0) continue;
                float x = cx + ((i * 37) % 41 - 20) * 6F + Mth.sin(i * 1.7F) * 10F;
                // The sparks fall faster with age, as age².
                float y = cy + 30 + age * age * 520F + (i % 7) * 8F;
                if (y > full.height() + 10) continue;
                int size = 3 + (i % 3);
                g.fill(Math.round(x - 1), Math.round(y - size - 26 * age), Math.round(x + 1), Math.round(y), Ui.alpha(EMBER, 0.35F));
                g.fill(Math.round(x - size), Math.round(y - size), Math.round(x + size), Math.round(y + size), 0xFF3A3A44);
                g.fill(Math.round(x - size), Math.round(y - size), Math.round(x), Math.round(y), Ui.alpha(HOT, 0.9F));
            }
        }

        // The fire column in the last moments.
        float column = Num.smoothstep(total - column(shot), total - 0.05F, t);
        if (column > 0) fireColumn(g, full, column, time);
    }

    private static void fireColumn(GuiGraphicsExtractor g, Ui.View full, float mode, float time) {
        float cx = full.width() / 2F;
        float width = 24 + full.width() * 0.6F * Ui.easeInOut(mode);
        // The column sprite is three screens tall and centred, so its soft ends stay off screen.
        int high = full.height() * 3;
        g.fill(0, 0, full.width(), full.height(), Ui.alpha(0xFF3A0C02, 0.45F * mode));
        // The layers of glow from the soft outer one to the white-hot core.
        float[] widths = {2.2F, 1.4F, 0.8F, 0.35F};
        int[] colors = {HEAT, EMBER, HOT, 0xFFFFFFFF};
        float[] alphas = {0.55F, 0.6F, 0.75F, 0.9F};
        for (int i = 0; i < widths.length; i++) {
            int half = Math.round(width * widths[i]);
            Ui.sprite(g, "observatory/glow", Math.round(cx) - half, full.height() / 2 - high / 2, half * 2, high,
                Ui.alpha(colors[i], alphas[i] * mode));
        }
        Ui.layer(g);
        // Rising sparks.
        int embers = Quality.high() ? 12 : Quality.low() ? 4 : 8;
        for (int i = 0; i < embers; i++) {
            float rise = Mth.positiveModulo(time * 2.2F + (float) i / embers, 1F);
            float x = cx + Mth.sin(i * 2.7F + time) * width * 0.5F;
            float y = full.height() * (1F - rise);
            int size = Math.round(width * (0.5F + 0.3F * (i % 3)));
            Ui.sprite(g, "observatory/glow", Math.round(x) - size / 2, Math.round(y) - size, size, size * 2,
                Ui.alpha((i % 2 == 0 ? HOT : EMBER), 0.45F * mode));
        }
        // Whiteout before the jump ends.
        g.fill(0, 0, full.width(), full.height(), Ui.alpha(0xFFFFE2B8, 0.85F * mode * mode * mode));
    }

    /** The exit: a flash of the destination's tint with a ring expanding across the screen. */
    private static void arrival(GuiGraphicsExtractor g, Ui.View full, Shot shot) {
        float pt = shot.since();
        // The flash fades over 1.6 s, before the ring reaches the corners at 1.8 s.
        float remains = 1F - Num.smoothstep(0F, 1.6F, pt);
        if (remains <= 0F) return;
        FarTarget target = shot.target();
        int color = target.to() != null ? 0xFF000000 | target.to().tint() : HEAT;
        g.fill(0, 0, full.width(), full.height(), Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.5F), 0.75F * remains * remains));
        float cx = full.width() / 2F, cy = full.height() / 2F;
        float spread = (float) Math.hypot(cx, cy) * Ui.easeOut(Mth.clamp(pt / 1.8F, 0F, 1F));
        Ui.ring(g, cx, cy, spread, spread + 6, Ui.alpha(HOT, 0.7F * remains), 3);
    }

    /* ===================================================================================
     * The charge screen: the destination mark as a pulsar
     * =================================================================================== */

    /** The dive target as a pulsar on the charge screen's sky: a disc, rings expanding toward the
     *  pulse's beats, and cracks for the takes already done. */
    static void pulse(GuiGraphicsExtractor g, Ui.View full, SkyView sky, ShipEntity ship, FarTarget target) {
        Vec3 dir = FarPlaces.heading(target);
        float[] screen = new float[2];
        // Nothing is drawn when the heading can't be projected onto the sky.
        if (!sky.project(new Vector3f((float) dir.x, (float) dir.y, (float) dir.z), screen)) return;
        float x = screen[0], y = screen[1];
        // Only while the mark is on screen.
        if (!sky.onScreen(x, y, -30)) return;
        // The mark uses the destination's tint, or the road's own tint without one.
        int tint = 0xFF000000 | (target.to() != null ? target.to().tint() : FarRoads.DEEP.tint());
        DeepPulse.Pulse pulse = DeepPulse.of(target.to());
        // The game time in seconds, smoothed with the partial tick.
        double game = ((double) ship.level().getGameTime() + partial()) / 20.0;
        long now = Util.getMillis();
        boolean charged = FarCourse.taken(target);
        float radius = 26F;
        QuadBatch marks = QuadBatch.begin(g);
        // A backing disc under the rings.
        marks.disc(x, y, radius - 2F, Ui.alpha(0xFF1E0C06, 0.55F), 2);
        marks.ring(x, y, radius - 1.5F, radius + 1.5F, Ui.alpha(Ui.mix(tint, HEAT, 0.5F), 0.9F), 2);
        // Rings for the coming beats, closing in on the disc as each beat nears.
        double ping = DeepPulse.next(pulse, game - 0.255F);
        for (int i = 0; i < 4; i++) {
            float to = (float) (ping - game);
            // Only beats within 1.1 s are drawn, and at most four rings.
            if (to > 1.1F) break;
            float u = Mth.clamp(to / 1.1F, -0.3F, 1F);
            // A ring starts 64 px outside the disc at 1.1 s before its beat and reaches the disc
            // edge on the beat.
            float ring = radius + Math.max(0, u) * 64F;
            float alpha = (1F - Math.abs(u)) * (charged ? 0.85F : 0.5F);
            marks.ring(x, y, ring - 1F, ring + 1.5F, Ui.alpha(Ui.mix(tint, HOT, 0.3F), alpha), 2);
            // The small step past the current beat makes the next call return the following one.
            ping = DeepPulse.next(pulse, ping + 0.01);
        }
        // A flash on the beat itself, sounded once per beat.
        DeepPulse.Near near = DeepPulse.near(pulse, game);
        if (near.off() >= 0F && near.off() < 0.15F) {
            marks.ring(x, y, radius - 3F, radius + 4F, Ui.alpha(HOT, 0.8F * (1F - near.off() / 0.15F)), 2);
            // heardBeat makes the pulse sound play once per beat, even though the flash lasts 0.15
            // s over many frames.
            if (near.beat() != heardBeat) {
                heardBeat = near.beat();
                Ui.play(ModSounds.of("act.far.dive.pulse"), 1.5F, charged ? 0.55F : 0.3F);
            }
        }
        // Cracks for each take beyond the first.
        int ghosts = charged ? FarCourse.done() - 1 : 0;
        for (int i = 0; i < ghosts; i++) {
            float a = i * 2.39996F + 0.6F;
            float gx = x + Mth.cos(a) * 4F;
            float gy = y + Mth.sin(a) * 4F;
            int steps = 4;
            for (int s = 1; s <= steps; s++) {
                float radius2 = 4F + s * (radius + 6) / steps;
                float swirl = ((i * 13 + s * 7) % 9 - 4) * 0.09F;
                float nx = x + Mth.cos(a + swirl) * radius2;
                float ny = y + Mth.sin(a + swirl) * radius2;
                marks.line(gx, gy, nx, ny, 3.5F, Ui.alpha(HEAT, 0.5F));
                marks.line(gx, gy, nx, ny, 1.3F, Ui.alpha(HOT, 0.95F));
                gx = nx;
                gy = ny;
            }
        }
        marks.submit(g);
        // A glow on a hit.
        float impact = Math.max(0, 1F - (now - FarCourse.hitAt()) / 300F);
        if (impact > 0) {
            int half = Math.round(radius * 4F);
            Ui.sprite(g, "observatory/glow", Math.round(x) - half / 2, Math.round(y) - half / 2, half, half,
                Ui.alpha(HOT, 0.8F * impact));
        }
        // A red ring on a miss.
        float miss = Math.max(0, 1F - (now - FarCourse.missAt()) / 400F);
        if (miss > 0) {
            QuadBatch flash = QuadBatch.begin(g);
            flash.ring(x, y, radius + 2F, radius + 8F, Ui.alpha(0xFFFF3A2A, 0.85F * miss), 2);
            flash.submit(g);
        }
    }

    /** The destination mark on the charge screen's star map: a downward arrow with a dot above it. */
    static void mark(GuiGraphicsExtractor g, float x, float y, int tint) {
        QuadBatch needle = QuadBatch.begin(g);
        needle.line(x, y - 9, x, y + 2, 1.5F, Ui.alpha(tint, 0.9F));
        needle.line(x - 5, y + 1, x, y + 9, 2, Ui.alpha(tint, 0.95F));
        needle.line(x + 5, y + 1, x, y + 9, 2, Ui.alpha(tint, 0.95F));
        needle.line(x - 5, y + 1, x + 5, y + 1, 2, Ui.alpha(tint, 0.95F));
        needle.disc(x, y - 10, 1.8F, Ui.alpha(tint, 0.9F), 1);
        needle.submit(g);
    }

    /* ===================================================================================
     * Sounds along the shot — by thresholds
     * =================================================================================== */

    private static void sounds(Shot shot) {
        // On a clock rewind the old "already heard" mustn't silence the opening.
        float pt = shot.t();
        if (heard > pt) {
            heard = -1F;
            heardDepth = -1F;
        }
        FarTarget.Mode mode = shot.target().mode();
        float total = shot.total();
        // Crossing a stratum boundary, either way, thumps and jolts the camera.
        float depth = depth(shot);
        // A boundary counts when the depth crosses it in either direction between two sound
        // passes. A negative heardDepth, meaning no pass yet, never thumps.
        if (heardDepth >= 0) for (float top : THUMPS) if (heardDepth < top && depth >= top || heardDepth > top && depth <= top) {
            joltAt = Util.getMillis();
            Ui.play(ModSounds.layer(SoundEvents.ANVIL_LAND), 0.35F, 0.6F);
            Ui.play(ModSounds.layer(SoundEvents.BASALT_BREAK), 0.5F, 1F);
        }
        heardDepth = depth;
        if (mode == FarTarget.Mode.JUMP) {
            at(0.05F, pt, ModSounds.of("act.far.dive"), 0.5F, 1F);          // the descent starts
            at(0.1F, pt, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.5F, 0.6F);
            at(0.4F, pt, ModSounds.layer(SoundEvents.LAVA_AMBIENT), 0.6F, 1F);
            at(0.8F, pt, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.4F, 0.5F);
            // The bounces against the walls — while there's anywhere to fall.
            for (float k = 1.6F; k < total - 1F; k += 1.3F) {
                // The volume cycles through 0.45, 0.5 and 0.55 across the bounces.
                at(k, pt, ModSounds.layer(SoundEvents.IRON_DOOR_CLOSE), 0.45F + 0.05F * ((int) (k * 3) % 3), 0.6F);
                at(k + 0.5F, pt, ModSounds.layer(SoundEvents.LAVA_POP), 0.5F, 0.5F);
            }
            at(total - 1F, pt, ModSounds.layer(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE), 0.6F, 1F);
            at(total - 0.6F, pt, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.6F, 0.8F);
            at(total - 0.3F, pt, ModSounds.layer(SoundEvents.CONDUIT_ACTIVATE), 0.8F, 0.6F);
        } else {
            boolean pull = mode == FarTarget.Mode.PULL;
            // Chain breaks come every 0.15 s through the quiet phase, growing louder.
            for (float t = 0.05F; t < drop(shot); t += 0.15F) {
                at(t, pt, ModSounds.layer(SoundEvents.CHAIN_BREAK), 0.6F + t * 0.3F, 0.7F);
            }
            at(0.3F, pt, ModSounds.of("act.far.dive.rise"), 0.6F, 0.8F);
            // Steps come every 1.6 s on a pull and every 1.1 s on a surfacing, and stop when the
            // column begins.
            for (float t = drop(shot) + 0.6F; t < total - column(shot); t += pull ? 1.6F : 1.1F) {
                at(t, pt, pull ? ModSounds.layer(SoundEvents.FIRE_AMBIENT)
                    : (ModSounds.layer(SoundEvents.IRON_DOOR_CLOSE)), pull ? 0.6F : 0.55F, 0.6F);
            }
            at(total - column(shot), pt, ModSounds.layer(SoundEvents.BLAZE_SHOOT), 0.6F, 1F);
            at(total - column(shot) + 0.2F, pt, ModSounds.layer(SoundEvents.FIRECHARGE_USE), 0.5F, 0.8F);
            // This is the same once-only threshold as at(), written out directly.
            if (heard < total - 0.4F && pt >= total - 0.4F) {
                Ui.play(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 0.6F, 0.45F);
            }
        }
        // heard is updated only after every threshold has been checked against the old value.
        heard = pt;
    }

    /** Plays once, when the clock passes {@code when} since {@link #heard}. */
    private static void at(float when, float pt, SoundEvent sound, float volume, float pitch) {
        // The sound fires when the clock moves from below when to at or past it. A frame that
        // skips ahead plays every threshold it passed at once, and a rewind resets heard so they
        // play again.
        if (heard < when && pt >= when) Ui.play(sound, volume, pitch);
    }

    /** The depth at the last sound pass, to catch boundary crossings. */
    private static float heardDepth = -1F;

    /** The last pulse beat that was sounded. */
    private static long heardBeat = Long.MIN_VALUE;
}
