/*
 * Drives the client side of a solar storm. front() turns the camera's distance ahead of or behind
 * the expanding front into a 0..1 strength, caching it and a shelter flag in static fields.
 * scene() turns that strength into grading, light, rumble and a flash, and feed() draws plasma
 * streaks from the cached values the latest scene() call left. A CME strike through struck()
 * starts a countdown that tick() runs down, and the remaining count drives hull sparks, cockpit
 * glitch signals, picture dropouts and the HUD bars and warning text.
 */
package me.welbevik.unbound.client.space.combat;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.client.space.cockpit.CockpitSignals;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.SolarStorm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects of the solar storm ({@link SolarStorm}): the grading, light, rumble and
 * plasma streaks as the front passes, and the instrument glitch after a CME strike.
 */
public final class StormFx {

    /** Forces the storm to full strength regardless of the event. */
    public static volatile boolean hold;

    /** How far ahead of the front the storm starts to show. */
    private static final double GLOW = 3000.0;
    /** Suppresses the storm effects entirely. */
    public static volatile boolean hidden;

    /** Ticks of instrument trouble a CME strike causes. */
    private static final int GLITCH = 300;
    private static final int PLASMA = 0xFFA850;
    /**
     * Remaining ticks of instrument trouble. It is 0 when there is none, struck() sets it to
     * GLITCH, and tick() counts it down.
     */
    private static int glitch;
    /**
     * Last strength front() computed, read by force() and feed(); front() clears it on every call
     * before any early return.
     */
    private static float force;
    /**
     * Set by front() when the position is inside a shelter or dock; scene() then applies a muted
     * mix and feed() draws nothing.
     */
    private static boolean sheltered;

    static {
        // Both sources are registered when the class is first initialised, so no storm effects run
        // until something touches StormFx.
        Stage.source(StormFx::feed);
        MomentScene.source(StormFx::scene);
    }

    private StormFx() {
    }

    /** Counts the instrument trouble down and sheds sparks off the hull. */
    static void tick(ShipEntity ship) {
        if (glitch <= 0) {
            return;
        }
        glitch--;
        // Every seventh tick this sends a glitch signal scaled by the trouble left, e.g. 294 ticks
        // left sends 0.98.
        if (glitch % 7 == 0) {
            CockpitSignals.glitch(glitch / (float) GLITCH);
        }
        RandomSource random = ship.level().getRandom();
        float a = glitch();
        // The spark chance per tick is 0.9 times the trouble, so right after a strike about 90% of
        // ticks spark, subject to the particle quality setting.
        if (random.nextFloat() < a * 0.9F && Quality.particle(random)) {
            double spread = ship.getBbWidth() * 0.55;
            double x = ship.getX() + (random.nextDouble() - 0.5) * 2.0 * spread;
            // The factor (random - 0.3) ranges from -0.3 to 0.7, so sparks sit mostly above the
            // effects pivot.
            double y = ship.getY() + ship.fxPivot() + (random.nextDouble() - 0.3) * ship.getBbHeight() * 0.6;
            double z = ship.getZ() + (random.nextDouble() - 0.5) * 2.0 * spread;
            // Skip sparks right at the camera and shrink the ones close to it.
            double dist = Minecraft.getInstance().gameRenderer.mainCamera().position()
                    .distanceTo(new Vec3(x, y, z));
            if (dist > 2.6) {
                // Sparks 3 blocks from the camera get half size, and from 6 blocks on they get
                // full size.
                ship.level().addParticle(new BossParticle(
                                random.nextInt(3) == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.SPARK,
                                random.nextBoolean() ? 0xFFD890 : 0xFFF4DC,
                                (0.5F + random.nextFloat() * 0.5F) * (float) Math.min(1.0, dist / 6.0)),
                        x, y, z,
                        (random.nextDouble() - 0.5) * 0.12,
                        (random.nextDouble() - 0.5) * 0.12,
                        (random.nextDouble() - 0.5) * 0.12);
            }
        }
    }

    /** A CME strike starts the instrument trouble. */
    public static void struck(String id) {
        // Strikes from any anomaly other than the CME are ignored.
        if (!Anomaly.CME.id().equals(id)) {
            return;
        }
        // A new strike restarts the full 300-tick count rather than adding to what is left.
        glitch = GLITCH;
        CometClient.post(Component.translatable("space.unbound.combat.storm_charge"),
                Component.translatable("space.unbound.combat.storm_charge_line"), 0xFFFFC870, 5000L);
    }

    /** Instrument trouble amount, 0 = none, 1 = fresh. */
    public static float glitch() {
        return glitch / (float) GLITCH;
    }

    /** True on the frames the picture drops out entirely. */
    public static boolean dropout() {
        if (glitch <= 0) {
            return false;
        }
        // Uses one pseudo-random roll from 0 to 9 per three-tick slot of game time, so a dropout
        // lasts three ticks.
        long frame = (Minecraft.getInstance().level == null ? 0L
                : Minecraft.getInstance().level.getGameTime() / 3L);
        int roll = (int) ((frame * 7919L + 13L) % 10L);
        // The picture drops when the roll is below trouble*8 rounded: at full trouble 8 of 10
        // rolls drop, and below 0.0625 none do.
        return roll < Math.round(glitch() * 8.0F);
    }

    /** Storm strength at the camera, 0..1, from the last scene update. */
    public static float force() {
        return force;
    }

    /** The storm's force about the player's ship, 0..1, plus occlusion truth. */
    private static float front(ClientLevel level, Vec3 at, float partial) {
        // Cleared first so that every early return leaves force at 0 for force() and feed().
        force = 0.0F;
        if (hidden) {
            return 0.0F;
        }
        // Hold skips the dimension and event checks and never counts as sheltered.
        if (hold) {
            sheltered = false;
            force = 1.0F;
            return 1.0F;
        }
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return 0.0F;
        }
        Long since = SolarStorm.start(level);
        if (since == null) {
            return 0.0F;
        }
        double frontAt = SolarStorm.front(level.getGameTime(), since);
        if (frontAt < 0.0) {
            return 0.0F;
        }
        // The lead is the distance from the sun minus the front radius, pushed 30 further per tick
        // of partial progress. Positive means the front has not reached this point yet.
        double lead = at.distanceTo(SpaceMap.SUN.center())
                - (frontAt + 30.0 * partial);
        // The storm shows from 3000 ahead of the front to 1440 behind it.
        if (lead > GLOW || lead < -1440.0) {
            return 0.0F;
        }
        float out;
        // Ahead of the front the strength ramps as 0.6*t^2, e.g. a lead of 1500 gives t=0.5 and
        // strength 0.15. It stays at full for 900 behind the front, then fades linearly over 540,
        // so a lead of -1170 gives 0.5.
        if (lead > 0) {
            float t = (float) (1.0 - lead / GLOW);
            out = t * (t * 0.6F);
        } else if (lead > -900) {
            out = 1.0F;
        } else {
            out = (float) (1.0 - (-lead - 900) / 540.0);
        }
        sheltered = SolarStorm.shelter(at) != null || SolarStorm.dock(level.dimension(), at) != null;
        force = out;
        return out;
    }

    private static void scene(MomentScene.Mix mix, ClientLevel level, Vec3 at, float partial) {
        float front = front(level, at, partial);
        if (front <= 0.0F) {
            return;
        }
        Long since = SolarStorm.start(level);
        // Recomputes the lead for this frame. Hold uses -400, inside the full-strength band and
        // past the flash window.
        double lead = !hold && since != null
                ? at.distanceTo(SpaceMap.SUN.center())
                        - SolarStorm.front(level.getGameTime(), since) - 30.0 * partial
                : -400.0;
        // Under shelter the scene gets only a warm grade and a light rumble, with no light or
        // flash.
        if (sheltered) {
            mix.grade(0.0F, 0.22F * front, 0xFF9A48);
            mix.rumble(0.08F * front);
            return;
        }
        mix.grade(0.25F * front, 0.75F * front, 0xFF8A3C);
        mix.light(0.8F * front, 0xFFB868);
        // The rumble jumps once the front has passed: at full strength 1.0 behind it against
        // 0.25*front ahead.
        mix.rumble(lead <= 0 ? 0.3F + 0.7F * front : 0.25F * front);
        // Flashes in the first 260 behind the front, fading linearly, e.g. 0.9 at the front and
        // 0.45 at a lead of -130.
        if (lead <= 0 && lead > -260) {
            mix.flash((float) (0.9 * (1.0 + lead / 260.0)), 0xFFE8C0);
        }
    }

    private static void feed(Stage.Frame frame) {
        // Relies on the force and sheltered values that the scene pass last left.
        if (frame.level == null || force <= 0.0F || sheltered) {
            return;
        }
        Long since = SolarStorm.start(frame.level);
        if (since == null && !hold) {
            return;
        }
        Vec3 camera = frame.camera;
        double lead = hold ? -400.0 : camera.distanceTo(SpaceMap.SUN.center())
                - SolarStorm.front(frame.level.getGameTime(), since) - 30.0 * frame.partial;
        // Streaks start only once the front is within 200 of the camera.
        if (lead > 200) {
            return;
        }
        // A frame around the camera: away points from the sun, across/up span the
        // plane perpendicular to it.
        Vec3 away = camera.subtract(SpaceMap.SUN.center()).normalize();
        Vec3 cross = away.cross(new Vec3(0, 1, 0));
        // Falls back to the x axis when the away vector is nearly vertical and the cross product
        // with up nearly vanishes.
        Vec3 across = cross.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : cross.normalize();
        Vec3 up = across.cross(away).normalize();
        int count = Quality.particles(90);
        double clock = frame.time;
        // Each index gets a fixed hashed angle, radius, speed and length, so every streak keeps
        // its lane from frame to frame. Only the phase follows the clock, sliding the streak along
        // away from -90 to 90 and wrapping. Index%5==0 gives white ejecta, and index%5==4 gives
        // wide, pale outer streaks.
        for (int i = 0; i < count; i++) {
            double angle = hash(i, 1) * Math.PI * 2.0;
            boolean ejecta = i % 5 == 0;
            boolean pale = i % 5 == 4;
            double radius = pale ? 34.0 + hash(i, 2) * 50.0 : 13.0 + hash(i, 2) * 44.0;
            double speed = 0.55 + hash(i, 3) * 0.7;
            double phase = (clock * speed * (pale ? 0.45 : 0.9) + hash(i, 4) * 7.0) % 1.0;
            double depth = Mth.lerp(phase, -90.0, 90.0);
            double length = pale ? 60.0 + hash(i, 5) * 40.0 : 16.0 + hash(i, 5) * 30.0;
            Vec3 base = camera.add(across.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius));
            Vec3 from = base.add(away.scale(depth - length));
            Vec3 to = base.add(away.scale(depth));
            // sin(pi*phase) fades each streak in and out at both ends of its run, peaking halfway.
            float alpha = (float) (Math.sin(Math.PI * phase) * force
                    * (pale ? 0.28 : 0.45 + 0.5 * hash(i, 6)));
            int color = ejecta ? 0xFFF4DC : pale ? 0xFF7A30 : PLASMA;
            float width = (float) (pale ? 5.0 + hash(i, 7) * 5.0
                    : ejecta ? 0.3 + radius * 0.012 : 0.8 + radius * 0.035);
            frame.ray(new Stage.Ray(from, to, color, width * 0.5F, width, alpha));
        }
    }

    /**
     * Mixes the index and salt into a repeatable value in [0,1) from the low 24 bits; different
     * salts give unrelated values for the same index.
     */
    private static double hash(int i, int salt) {
        long h = i * -7046029254386353131L + salt * -4417276706812531889L;
        h = (h ^ (h >>> 29)) * -4658895280553007687L;
        h = h ^ (h >>> 32);
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    // ——— HUD ———

    static void hud(GuiGraphicsExtractor graphics, Ui.View view, float partial) {
        if (glitch <= 0) {
            return;
        }
        float a = glitch();
        // The bar pattern steps every two ticks since the strike, with partial added; the bars are
        // re-rolled at each step.
        long frame = (long) ((GLITCH - glitch + partial) / 2.0F);
        // From 9 bars right after a strike down to 3 near the end.
        int bars = 3 + Math.round(a * 6);
        for (int i = 0; i < bars; i++) {
            double yf = hash((int) (frame % 4096L) * 31 + i, 7);
            double wf = hash((int) (frame % 4096L) * 17 + i, 8);
            int y = (int) (yf * view.height());
            int h = 1 + (int) (wf * 5.0 * a);
            // The shift reaches up to about ±30 pixels at full trouble, and the fill trims |shift|
            // off one side so the bar stays on screen.
            int shift = (int) ((hash((int) (frame % 4096L) + i, 9) - 0.5) * 60.0 * a);
            graphics.fill(Math.max(0, shift), y, view.width() + Math.min(0, shift), y + h,
                    Ui.alpha(i % 2 == 0 ? 0xFFFFB060 : 0xFF050814, 0.10F + 0.22F * a));
        }
        // The warning text blinks on for four steps and off for four (8 ticks each) and stops once
        // trouble is at 0.08 or below.
        if (a > 0.08F && (frame / 4L) % 2 == 0) {
            Ui.textCentered(graphics, Component.translatable("space.unbound.combat.glitch"),
                    view.width() / 2, Math.round(view.height() * 0.62F),
                    Ui.alpha(Ui.RED, 0.5F + 0.5F * a), 1);
        }
    }
}
