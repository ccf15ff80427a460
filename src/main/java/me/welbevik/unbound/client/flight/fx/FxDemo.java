package me.welbevik.unbound.client.flight.fx;

import me.welbevik.unbound.space.FxCraft;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Scripted scenes for the flight effects. They drive the feed through FlightFx.manual(),
// one script step per tick.
public final class FxDemo {
    private static final int EARTH_SKY = 0xFF87B8FF;

    private FxDemo() {}

    @FunctionalInterface
    private interface Script {
        /**
         * Returning false ends the script after this step.
         */
        boolean step(int tick, FlightFx.Feed feed);
    }

    private static @Nullable Script script;
    private static int tick;
    private static String name = "";
    // Whether tick copies the game sun into the manual feed.
    private static boolean followSun;

    public static void followSun(boolean on) {
        followSun = on;
        if (on) FlightFx.setManual(true);
    }

    static void tick() {
        // The sun is copied only while the manual feed is on, even when followSun is set.
        if (followSun && FlightFx.manualOn()) FlightFx.manual().sun = gameSun();
        if (script != null && FlightFx.manualOn()) {
            // tick is post-incremented, so a script's first step sees 0.
            if (!script.step(tick++, FlightFx.manual())) script = null;
        }
    }

    public static void stop() {
        // Manual mode stays on after stop(), so the feed keeps its last values.
        script = null;
        name = "";
        followSun = false;
    }

    public static String describe() {
        return script == null ? "-" : name + "@" + tick;
    }

    /**
     * Any running script is replaced and restarts at tick 0.
     */
    private static void run(String name, Script script) {
        FlightFx.setManual(true);
        FxDemo.name = name;
        tick = 0;
        FxDemo.script = script;
    }

    // Sets the manual feed to a steady cruise, in space or in the atmosphere.
    public static void cruise(double speed, boolean space) {
        FlightFx.setManual(true);
        var f = FlightFx.manual();
        f.space = space;
        f.cruise = space ? 90.0 : 26.0;
        f.boost = space ? 240.0 : 42.0;
        f.speed = speed;
        f.boosting = false;
        f.landed = false;
        f.toSpace = space ? 1f : 0f;
        f.atmosphere = space ? 0 : EARTH_SKY;
        // An FxCraft already in the feed is kept. Otherwise the player is used, which is null
        // without a world.
        if (!(f.craft instanceof FxCraft)) f.craft = Minecraft.getInstance().player;
    }

    // Ramps the speed to boost, or back to cruise, over 20 ticks.
    public static void boost(boolean on) {
        // from is captured once, so the ramp starts at whatever speed was current. At t = 10 the
        // speed is halfway to the goal.
        double from = FlightFx.manual().speed;
        run(on ? "boost" : "unboost", (t, f) -> {
            f.boosting = on;
            double goal = on ? f.boost : f.cruise;
            f.speed = Mth.lerp(Math.min(1, t / 20.0), from, goal);
            // The step at t = 20 sets the goal exactly and then ends the script.
            return t < 20;
        });
    }

    // Charges for 30 ticks, holds the jump for the given ticks, then slows back to cruise.
    public static void jump(FlightFx.Road road, int hold) {
        var f = FlightFx.manual();
        f.road = road;
        f.space = true;
        f.cruise = 90;
        f.boost = 240;
        run("jump", (t, g) -> {
            final int charge = 30;
            if (t < charge) {
                g.boosting = true;
                // The speed reaches boost at tick 15, halfway through the charge. jumpCharge runs
                // from 0 to 29/30.
                g.speed = Mth.lerp(Math.min(1, t / 15.0), g.cruise, g.boost);
                g.jumpCharge = t / (float) charge;
                g.jumpProgress = 0f;
                return true;
            } else if (t < charge + hold) {
                g.jumpCharge = 0f;
                // The lower limit keeps progress above zero on the first held tick, where t -
                // charge is 0. A hold of 0 skips this branch, so there is no division by zero.
                g.jumpProgress = Math.max(0.001f, (t - charge) / (float) hold);
                return true;
            }
            g.jumpProgress = 0f;
            g.boosting = false;
            // The speed slows from boost to cruise over 30 ticks after the hold ends.
            g.speed = Mth.lerp(Math.min(1, (t - charge - hold) / 30.0), g.boost, g.cruise);
            return t < charge + hold + 30;
        });
    }

    // Glows for 10 ticks on the way in from space, then flies on in the atmosphere until
    // tick 120.
    public static void reentry() {
        run("reentry", (t, f) -> {
            f.atmosphere = EARTH_SKY;
            if (t < 10) {
                f.space = true;
                f.speed = 200;
                f.cruise = 90;
                f.boost = 240;
                // The glow peaks at 0.54 on tick 9 and is cleared once tick 10 is reached.
                f.reentry = 0.6f * (t / 10f);
                return true;
            }
            f.space = false;
            f.cruise = 26;
            f.boost = 42;
            f.speed = 42;
            f.toSpace = 0f;
            f.altitude = 110;
            f.reentry = 0f;
            return t < 120;
        });
    }

    // Raises the space factor over 60 ticks, then flies on in space until tick 100.
    public static void climb() {
        run("climb", (t, f) -> {
            f.atmosphere = EARTH_SKY;
            f.space = t >= 60;
            // toSpace reaches 1 at tick 60, the same tick that space flips to true.
            f.toSpace = Math.min(1f, t / 60f);
            f.speed = f.space ? 90 : 40;
            return t < 100;
        });
    }

    // Lifts the feed off the ground (or sets it down) and lets FlightFx raise or clear the
    // surface itself. Holds until stopped.
    public static void ground(boolean on) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        FlightFx.setManual(true);
        var f = FlightFx.manual();
        // An FxCraft already in the feed is kept as the reference. Otherwise the player is used.
        var ref = f.craft instanceof FxCraft ? f.craft : player;
        f.craft = ref;
        f.space = false;
        f.atmosphere = EARTH_SKY;
        f.landed = !on;
        f.speed = on ? 4 : 0.5;
        f.altitude = on ? 2 : 0;
        if (on) {
            FlightFx.takeoff(ref.position(), ref.level().getBlockState(ref.blockPosition().below()));
        } else {
            FlightFx.landing(ref.position(), ref.level().getBlockState(ref.blockPosition().below()));
        }
    }

    // The direction the game sun comes from, from the camera's sun angle attribute. Null
    // while there is no world.
    public static @Nullable Vec3 gameSun() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        var probe = mc.gameRenderer.mainCamera().attributeProbe();
        // If the attribute is absent, a 1 degree angle is used.
        float angle = probe.getValue(EnvironmentAttributes.SUN_ANGLE, 1.0f) * Mth.DEG_TO_RAD;
        // Angle 0 points straight up (0, 1, 0), and 90 degrees gives (-1, 0, 0).
        return new Vec3(-Mth.sin(angle), Mth.cos(angle), 0.0);
    }
}
