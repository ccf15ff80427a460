package me.welbevik.unbound.client.flight.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/// The flight effects' control room. Two feeds write into it:
///
/// * **Live** — the state of a real flight, fed each tick.
/// * **Manual** — set directly, for previewing the effects.
///
/// The manual feed wins while it is on. One-shot events, render hooks and camera hooks are passed
/// on to the director and the render passes.
public final class FlightFx {
    /// Which road the craft travels.
    public enum Road {
        PLANETS,
        RIFTS,
        VENTS
    }

    /// One feed's values.
    public static final class Feed {
        public @Nullable Entity craft;
        /// Current speed.
        public double speed;
        /// The hull's comfortable speed — the low mark of its speed scale.
        public double cruise = 30;
        /// The top of the hull's speed scale.
        public double boost = 60;
        public boolean boosting;
        /// Out in space rather than in an atmosphere.
        public boolean space;
        /// Down on the ground.
        public boolean landed;
        /// How far the craft is from space.
        public float toSpace;
        public double altitude = 100;
        /// Jump charge 0..1 and jump progress 0..1.
        public float jumpCharge;
        public float jumpProgress;
        /// The road the craft travels.
        public Road road = Road.PLANETS;
        /// Remaining hull 0..1.
        public float hull = 1;
        /// The sun's position, or null when there is none to show.
        public @Nullable Vec3 sun;
        /// Re-entry 0..1.
        public float reentry;
        /// Key of the current world's atmosphere.
        public int atmosphere;
        /// Bank angle.
        public float roll;

        /**
         * Every field must be listed here. A field added to Feed but left out would not be reset
         * by clear or carried over by a copy.
         */
        void copy(Feed from) {
            craft = from.craft;
            speed = from.speed;
            cruise = from.cruise;
            boost = from.boost;
            boosting = from.boosting;
            space = from.space;
            landed = from.landed;
            toSpace = from.toSpace;
            altitude = from.altitude;
            jumpCharge = from.jumpCharge;
            jumpProgress = from.jumpProgress;
            road = from.road;
            hull = from.hull;
            sun = from.sun;
            reentry = from.reentry;
            atmosphere = from.atmosphere;
            roll = from.roll;
        }

        /// Back to the defaults of a fresh feed.
        void clear() {
            // Copying a fresh Feed keeps the defaults in one place: the field initializers.
            copy(new Feed());
        }
    }

    private static final Feed LIVE = new Feed();

    /// Drop the live feed's craft once it no longer belongs to the given world.
    public static void forgetWorld(Object world) {
        // Compared by identity. A craft from any other level is dropped so the feed no longer
        // holds it.
        if (LIVE.craft != null && LIVE.craft.level() != world) LIVE.craft = null;
    }

    private static final Feed MANUAL = new Feed();
    private static boolean manualOn;
    // Far in the past, but far enough from the limit that `ticks - fedAt` cannot overflow.
    private static long fedAt = -4611686018427387904L;
    private static long ticks;
    /// Ticks of silence after which the live feed no longer drives anything.
    private static final int STALE = 3;
    private static boolean suspended;

    private FlightFx() {
    }

    /// The live feed; asking for it marks it as fed this tick.
    public static Feed feed() {
        // Fetching the feed counts as feeding it, whether or not anything is written.
        fedAt = ticks;
        return LIVE;
    }

    /// The manual feed, set directly.
    public static Feed manual() {
        return MANUAL;
    }

    /// Turn the manual feed on or off. Turning it off resets it and stops the demo.
    public static void setManual(boolean on) {
        manualOn = on;
        if (!on) {
            // The manual feed returns to fresh defaults, so turning it back on starts from a clean
            // state.
            MANUAL.clear();
            FxDemo.stop();
        }
    }

    /// Behave as if a shader pack were installed, whatever is actually running ([FxCompat]).
    public static void pretendShaderPack(boolean on) {
        FxCompat.forced = on;
    }

    /// Toggle the field-of-view effect ([FxDirector#fovScale]).
    public static void fovEnabled(boolean on) {
        FxDirector.fovOff = !on;
    }

    /// Toggle the world canvas ([FxCanvas]), independently of [#postEnabled].
    public static void canvasEnabled(boolean on) {
        FxCanvas.disabled = !on;
    }

    /// Toggle the post effects ([FxPost]).
    public static void postEnabled(boolean on) {
        FxPost.disabled = !on;
    }

    public static boolean manualOn() {
        return manualOn;
    }

    /// While suspended, every effect source reads as silent.
    public static void suspend(boolean on) {
        suspended = on;
    }

    /// Which feed drives this frame, or `null` when neither does. Manual wins over live.
    static @Nullable Feed source() {
        // Precedence: suspended silences everything, then manual, then live.
        if (suspended) return null;
        if (manualOn) return MANUAL;
        // Live drives only if it was fed within the last three ticks. The initial fedAt keeps it
        // stale until the first feed.
        return ticks - fedAt <= STALE ? LIVE : null;
    }

    /// One line of live state: the director's smoothed controls, the post state and the demo's
    /// own description.
    public static String describe() {
        return String.format(Locale.ROOT,
                "alive=%.2f speed=%.0f cruise=%.2f rush=%.2f boost=%.2f kick=%.2f charge=%.2f tunnel=%.2f"
                        + " jump=%.2f white=%.2f flash=%.2f ring=%.2f heat=%.2f damage=%.2f glitch=%.2f"
                        + " space=%.2f climb=%.2f fov=%.3f shake=%.2f roll=%.2f post=%s sun=%.2f@%.3f,%.3f demo=%s",
                FxDirector.alive, FxDirector.speed, FxDirector.cruise, FxDirector.rush, FxDirector.boost,
                FxDirector.kick, FxDirector.charge, FxDirector.tunnel, FxDirector.jump, FxDirector.whiteout,
                FxDirector.flash, FxDirector.ring, FxDirector.heat, FxDirector.damage, FxDirector.glitch,
                FxDirector.space, FxDirector.climb, FxDirector.fovScale(), FxDirector.shakeAmount(),
                FxDirector.roll(), FxPost.active, FxPost.sunPower, FxPost.sunX, FxPost.sunY,
                FxDemo.describe());
    }

    /// The director's frame counters: frames drawn and their total nanos, zeroed after reading
    /// when `reset` is set.
    public static long[] frameStats(boolean reset) {
        long[] out = {FxDirector.frames, FxDirector.frameNanos};
        // The chained assignment zeroes both counters after out has captured them.
        if (reset) FxDirector.frames = FxDirector.frameNanos = 0;
        return out;
    }

    // One-shot events, passed on to the director.

    /// The liftoff burst at the given spot, with the block underneath if any.
    public static void takeoff(Vec3 base, @Nullable BlockState floor) {
        FxDirector.takeoff(base, floor);
    }

    /// The touchdown burst at the given spot, with the block underneath if any.
    public static void landing(Vec3 base, @Nullable BlockState floor) {
        FxDirector.landing(base, floor);
    }

    public static void exitToSpace() {
        var f = source();
        // With no source, the event plays as the planets road with atmosphere 0.
        FxDirector.exitToSpace(f == null ? Road.PLANETS : f.road, f == null ? 0 : f.atmosphere);
    }

    public static void enterAtmosphere() {
        var f = source();
        FxDirector.enterAtmosphere(f == null ? Road.PLANETS : f.road, f == null ? 0 : f.atmosphere);
    }

    /// A change of road, with the look and burn to play it with.
    public static void passage(Road to, int look, float burn) {
        FxDirector.passage(to, look, burn);
    }

    /// A burst of ground dust with its sound; landing dust is the stronger one.
    public static void groundDust(Vec3 pos, @Nullable BlockState floor, boolean landing) {
        // Landing dust plays at full strength; takeoff dust plays at 0.8.
        FxParticles.groundBurst(pos, floor, landing ? 1 : 0.8f, landing);
        FxSounds.groundAt(pos, landing);
    }

    /// The landing pair: the deck hit and the settle.
    public static void deck(float impact, float settle) {
        FxDirector.deck(impact, settle);
    }

    /// A one-shot hit; [#jolt] is the other one-shot shake.
    public static void hit(float amount) {
        FxDirector.hit(amount);
    }

    public static void jolt(float amount) {
        FxDirector.jolt(amount);
    }

    /// The release at the end of a jump.
    public static void jumpExit() {
        FxDirector.jumpExit();
    }

    /// Fills a [Cinema] for the frame; returns true when it takes the frame.
    public interface CinemaSource {
        boolean fill(Cinema out, float partial);
    }

    public static final class Cinema {
        public float jump;
        public float tunnel;
        public float whiteout;
        public float blur;
        public float aberration;
        public float glitch;
        public float shake;
        public float fov = 1;
        /// 0..1: how far the sound is hushed.
        public float hush;

        /**
         * Resets to the values of a new Cinema. fov stays 1, the others 0.
         */
        void clear() {
            jump = tunnel = whiteout = blur = aberration = glitch = shake = hush = 0;
            fov = 1;
        }
    }

    private static final Cinema CINEMA = new Cinema();
    private static @Nullable CinemaSource cinemaSource;

    /// Set the built-in cinema source, consulted before any added one.
    public static void cinemaSource(CinemaSource source) {
        cinemaSource = source;
    }

    /**
     * Copy-on-write, so a source added while cinemaFrame is iterating does not disturb that loop.
     */
    private static final List<CinemaSource> MORE_CINEMA = new CopyOnWriteArrayList<>();

    /// Add a further cinema source alongside the built-in [#cinemaSource]. Consulted in
    /// registration order; the first whose `fill` returns true owns the frame.
    public static void addCinemaSource(CinemaSource source) {
        MORE_CINEMA.add(source);
    }

    static @Nullable Cinema cinemaFrame() {
        if (suspended) return null;
        // Read once, so the null check and the call use the same source.
        CinemaSource built = cinemaSource;
        // Reset per provider: a source that writes partially and declines must not leak its
        // half into the next one's values.
        CINEMA.clear();
        if (built != null && built.fill(CINEMA, framePartial)) return CINEMA;
        for (CinemaSource more : MORE_CINEMA) {
            CINEMA.clear();
            if (more.fill(CINEMA, framePartial)) return CINEMA;
        }
        // No source claimed the frame.
        return null;
    }

    /// A one-shot burst.
    public static void burst(float depth) {
        FxDirector.burst(depth);
    }

    /// Read back a smoothed effect level, 0..1, scaled by how alive the director is:
    /// `boost`, `heat`, `tunnel`, `charge`, `damage`, `flash`; anything else is 0.
    public static float force(String what) {
        // Unknown names give 0. Any level is scaled by alive and clamped, so the result stays
        // within 0..1.
        return Math.clamp(switch (what) {
            case "boost" -> FxDirector.boost;
            case "heat" -> FxDirector.heat;
            case "tunnel" -> FxDirector.tunnel;
            case "charge" -> FxDirector.charge;
            case "damage" -> FxDirector.damage;
            case "flash" -> FxDirector.flash;
            default -> 0f;
        } * FxDirector.alive, 0, 1);
    }

    /// The engine-heat tint as RGB. Never black: an unset color falls back to a warm orange.
    public static int heatColor() {
        // Alpha is masked off, so any value with zero RGB counts as unset.
        int c = FxDirector.heatColor & 0xFFFFFF;
        return c == 0 ? 0xFF8A30 : c;
    }

    /// The camera distance the director wants.
    public static float cameraDistance() {
        return FxDirector.cameraDistance();
    }

    /// A fraction of the craft's bank, for the camera.
    public static float cameraRoll(float roll) {
        // 35% of the bank: a 20° bank gives a 7° camera roll.
        return roll * 0.35f;
    }

    static long ticks() {
        return ticks;
    }

    /// The tick hook: count the tick, then advance the demo, the director and the outrun.
    public static void tick() {
        // The counter advances first, so a feed from the previous tick reads as one tick old.
        ticks++;
        FxDemo.tick();
        FxDirector.tick();
        FxOutrun.tick();
    }

    // Biome hooks, backed by [FxOutrun].

    /// The biome to show beyond the loaded chunks, or `null` for the usual one.
    public static @Nullable Holder<Biome> biomeBeyondChunks(ClientLevel level) {
        return FxOutrun.beyond(level);
    }

    /// Turn holding the biome beyond the loaded chunks on or off.
    public static void holdBiome(boolean enabled) {
        FxOutrun.enabled = enabled;
    }

    /// Whether the chunk at the position has arrived.
    public static boolean chunkArrived(ClientLevel level, Vec3 pos) {
        return FxOutrun.arrived(level, pos);
    }

    // Render hooks.

    /// The partial tick of the current frame.
    static float framePartial() {
        return framePartial;
    }

    /**
     * Stays 1 until the first frame records a value.
     */
    private static float framePartial = 1;

    /// Per frame: record the partial tick, advance the director, and add the wanted post effects.
    public static void requestPostEffects(List<Identifier> ids, DeltaTracker tracker) {
        // Recorded before the director's frame, so anything reading framePartial this frame sees
        // the current value.
        framePartial = tracker.getGameTimeDeltaPartialTick(false);
        FxDirector.frame();
        FxPost.request(ids);
    }

    /// Draw the world canvas.
    public static void drawWorld(GpuTextureView color, @Nullable GpuTextureView depth,
                                 Matrix4f projection, Vec3 camera) {
        FxCanvas.draw(color, depth, projection, camera);
    }

    /// Draw the screen composite.
    public static void drawScreen(RenderTarget main) {
        FxComposite.draw(main);
    }

    /// Skip single stages for measuring: `small`, `overlay`, `cells`, `upload`.
    public static void skip(String what, boolean on) {
        switch (what) {
            case "small" -> FxComposite.skipSmall = on;
            case "overlay" -> FxComposite.skipOverlay = on;
            case "cells" -> FxComposite.skipCells = on;
            case "upload" -> FxPost.skipUpload = on;
            // Unknown stage names are ignored.
            default -> {
            }
        }
    }

    /// The composite's GPU timing.
    public static long[] gpuTiming(boolean reset) {
        return FxComposite.timing(reset);
    }

    /// Set the post effects' keep-dark switch.
    public static void keepDark(boolean on) {
        FxPost.keepDark = on;
    }

    /// Force the composite's full chain.
    public static void forceChain(boolean on) {
        FxComposite.forceChain = on;
    }

    // ─── Camera hooks ───

    /// The base field of view, scaled by the director.
    public static float fieldOfView(float base) {
        return base * FxDirector.fovScale();
    }

    /// The director's camera shake, or `null`.
    public static @Nullable Vec2 shake(float delta) {
        return FxDirector.shake();
    }

    /// The landing settle's camera drop: none while settled, deepest halfway through.
    public static float cameraDrop() {
        float s = FxDirector.settle;
        // Values below 0.01 count as settled. Otherwise s(1 - s) peaks at s = 0.5, giving a drop
        // of 0.2 × alive.
        if (s < 0.01f) return 0;
        return 0.8f * s * (1 - s) * FxDirector.alive;
    }

    public static float roll(float roll) {
        return FxDirector.roll();
    }
}
