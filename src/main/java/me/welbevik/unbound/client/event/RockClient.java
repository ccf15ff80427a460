/*
 * Drives the client-side visuals for three world events: screen cues per rendered frame and
 * particles per game tick. The MomentScene source registered in the static initializer adds
 * rumble, color grade, light and flash to a mix, and tick spawns particles. Both paths look up
 * active events by id through Events.find and walk the same CurtainSites.near impacts within REACH
 * of the camera, so screen cues and particles for one impact follow one clock. Each impact's phase
 * comes from its age: a falling body before impact, a blast for 30 ticks after, and a dust wall
 * while its front radius lies between 1 and 150. The static ticked value keeps the particle work
 * to one pass per game time.
 */
package me.welbevik.unbound.client.event;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.MomentScene;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.ceres.CurtainSites;
import me.welbevik.unbound.event.hook.depths.Magmaquake;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Client-side effects for the magmaquake, molten rain and ejecta curtain events: screen cues and particles. */
public final class RockClient {

    private static final double NEAR = 64.0d;
    /**
     * Horizontal radius in blocks for finding curtain impacts; flash and shake also fade linearly
     * to zero at this distance.
     */
    private static final double REACH = 220.0d;
    private static final int DUST = 0xB8B2A8;

    /**
     * Game time of the last tick that did work; starting at Long.MIN_VALUE makes the first call
     * always run.
     */
    private static long ticked = Long.MIN_VALUE;

    static {
        // Registered once, when the class is initialized; times use now + partial so pulses and
        // fades move smoothly between ticks.
        MomentScene.source((mix, level, eye, partial) -> {
            long now = level.getGameTime();

            Events.Active quake = Events.find(level, "magmaquake");
            if (quake != null) {
                float strength = quake.strength(now);
                // The thump pulse is sampled at fractional time and scaled by event strength;
                // below 0.01 no quake cue is added.
                float beat = Magmaquake.thump(quake.start(), now + partial) * strength;
                if (beat > 0.01f) {
                    // Example: beat 0.5 gives rumble 0.275 on the ground or riding, 0.124 in the
                    // air, and a red grade of 0.16.
                    LocalPlayer player = Minecraft.getInstance().player;
                    /* felt weaker while airborne */
                    mix.rumble(0.55f * beat
                            * (player != null && (player.onGround() || player.isPassenger()) ? 1.0f : 0.45f));
                    mix.grade(0.0f, 0.32f * beat, 0xC8341C);
                }
            }

            Events.Active rainStorm = Events.find(level, "molten_rain");
            // Warm light is 0.22 times the event strength.
            if (rainStorm != null) mix.light(0.22f * rainStorm.strength(now), 0xFF9040);

            Events.Active curtainSt = Events.find(level, "ejecta_curtain");
            if (curtainSt != null) {
                double t = now + partial;
                CurtainSites.near(curtainSt.start(), curtainSt.end(), now, eye.x, eye.z, REACH, it -> {
                    double age = t - it.time();
                    double distance = Math.hypot(eye.x - it.x(), eye.z - it.z());
                    /* flash and shake right after the impact, fading with distance and time */
                    if (age >= 0.0 && age < 14.0) {
                        // Example: at distance 55, close is 1 - 55/220 = 0.75; at age 7 the flash
                        // is 0.55 * 0.75 * 0.5 = 0.206 and the rumble 0.5 * 0.5625 * 0.5 = 0.141.
                        float close = (float) Mth.clamp(1.0 - distance / REACH, 0.0, 1.0);
                        mix.flash((float) (0.55 * close * (1.0 - age / 14.0)), 0xFFF4E0);
                        mix.rumble((float) (0.5 * close * close * (1.0 - age / 14.0)));
                    }
                    /* a short rumble while the expanding front passes the camera */
                    double front = it.radius(t);
                    // Active only within 5 blocks of the front; distance 102 with front 100 gives
                    // 0.25 * (1 - 2/5) = 0.15.
                    if (front > 0.0 && Math.abs(distance - front) < 5.0) {
                        mix.rumble((float) (0.25 * (1.0 - Math.abs(distance - front) / 5.0)));
                    }
                });
            }
        });
    }

    private RockClient() {
    }

    public static void tick(ClientLevel level) {
        long now = level.getGameTime();
        // Repeated calls within the same game time return here, so per-impact steps such as the
        // age 0 burst run at most once.
        if (now == ticked) return;
        ticked = now;
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        RandomSource rnd = level.getRandom();

        Events.Active rainStorm = Events.find(level, "molten_rain");
        if (rainStorm != null) rain(level, rainStorm.strength(now), eye, rnd);

        Events.Active curtainSt = Events.find(level, "ejecta_curtain");
        if (curtainSt == null) return;
        CurtainSites.near(curtainSt.start(), curtainSt.end(), now, eye.x, eye.z, REACH,
                it -> impact(level, it, now, eye, rnd));
    }

    private static void rain(ClientLevel level, float strength, Vec3 eye, RandomSource rnd) {
        // The drop count is 26 times strength, rounded, then passed through Quality.particles;
        // strength 0.5 gives 13 before that.
        int drops = Quality.particles(Math.round(26.0f * strength));
        for (int i = 0; i < drops; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // Every fourth drop lands 24 to 56 blocks out, the rest 3 to 24, so a quarter of the
            // rain fills the distance.
            double reach = i % 4 == 0 ? 24.0 + rnd.nextDouble() * 32.0 : 3.0 + rnd.nextDouble() * 21.0;
            double x = eye.x + Math.cos(ang) * reach;
            double z = eye.z + Math.sin(ang) * reach;
            double top = Double.NaN;
            BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
            // Scans from 32 above the eye to 24 below in 2-block steps; the first non-air block
            // sets top one block above it.
            for (int dy = 32; dy >= -24; dy -= 2) {
                c.set(x, eye.y + dy, z);
                if (!level.getBlockState(c).isAir()) {
                    top = c.getY() + 1.0;
                    break;
                }
            }
            // With no surface found the drop starts 10 to 32 above the eye, otherwise 3 to 19
            // above the surface.
            double y = Double.isNaN(top) ? eye.y + 10.0 + rnd.nextDouble() * 22.0 : top + 3.0 + rnd.nextDouble() * 16.0;
            // Drops that would start above eye + 34 or inside a solid block are skipped, not
            // moved.
            if (y > eye.y + 34.0) continue;
            if (!level.getBlockState(BlockPos.containing(x, y, z)).isAir()) continue;
            // Far drops are drawn larger so they stay visible.
            float size = reach > 24.0 ? 4.2f : 2.8f;
            double fall = -1.10 - rnd.nextDouble() * 0.4;
            // One or two jet particles stacked above the drop with the same fall speed form its
            // streak; every third drop is brighter and even drops get the second jet.
            add(level, BossParticle.Kind.MOLTEN_DROP, i % 3 == 0 ? 0xFFE090 : 0xFFA040, size, x, y, z, 0.0, fall, 0.0);
            add(level, BossParticle.Kind.JET, 0xFF7A28, size * 0.8f, x, y + 0.9, z, 0.0, fall, 0.0);
            if (i % 2 == 0) add(level, BossParticle.Kind.JET, 0xC84A18, size * 0.6f, x, y + 1.8, z, 0.0, fall, 0.0);
        }
    }

    private static void impact(ClientLevel level, CurtainSites.Impact it, long now, Vec3 eye, RandomSource rnd) {
        // Negative age counts ticks until impact; the wall below is checked in every phase,
        // independent of this choice.
        long age = now - it.time();
        double ground = groundY(level, it.x(), it.z(), eye.y);

        if (age < 0) incoming(level, it, -age, ground, eye, rnd);
        else if (age < 30) blast(level, it, age, ground, rnd);

        double front = it.radius(now);
        if (front > 1.0 && front < 150.0) wall(level, it, front, eye, rnd);
    }

    /* the falling body before impact, plus markers at the site */
    private static void incoming(ClientLevel level, CurtainSites.Impact it, long remaining, double ground,
                                 Vec3 eye, RandomSource rnd) {
        double heading = it.heading();
        // far shrinks as impact nears: remaining 10 gives far 18, so the body sits 9.9 blocks
        // along heading and ground + 17.3 high, closing on the site each tick.
        double far = remaining * 1.8;
        double x = it.x() + Math.cos(heading) * far * 0.55;
        double z = it.z() + Math.sin(heading) * far * 0.55;
        double y = ground + far * 0.85 + 2.0;
        // Size grows with camera distance divided by 16, never below 2.4; at 64 blocks it is 4.
        float size = (float) Math.max(2.4,
                Math.sqrt((x - eye.x) * (x - eye.x) + (y - eye.y) * (y - eye.y) + (z - eye.z) * (z - eye.z)) / 16.0);

        /* the body, and the trail along its trajectory */
        add(level, BossParticle.Kind.FLASH, 0xFFE8C8, size, x, y, z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 6; i++) {
            // Trail points sit further back along the same line, where the body was on earlier
            // ticks.
            double back = i * 2.4 + rnd.nextDouble();
            add(level, BossParticle.Kind.JET, 0xFFD8A0, size * 0.6f,
                    x + Math.cos(heading) * back * 0.55,
                    y + back * 0.85,
                    z + Math.sin(heading) * back * 0.55, 0, 0, 0);
        }
        // Dust is added only when Quality.particle(rnd) returns true.
        if (Quality.particle(rnd)) add(level, BossParticle.Kind.DUST, 0x8A847C, size * 0.6f, x, y + 2.0, z, 0, 0, 0);

        double distance = Math.hypot(eye.x - it.x(), eye.z - it.z());
        /* site markers pulse periodically while the body is on its way */
        if (distance < 160.0 && remaining % 6L == 0L) {
            // Six shafts from ground + 2 to ground + 27, every sixth tick while within 160 blocks.
            for (int i = 0; i < 6; i++) {
                add(level, BossParticle.Kind.SHAFT, 0xFFA060, 2.6f, it.x(), ground + 2.0 + i * 5.0, it.z(), 0, 0, 0);
            }
        }
        if (distance < 96.0 && remaining % 8L == 0L) {
            add(level, BossParticle.Kind.MARK, 0xFFB070, 2.0f, it.x(), ground + 0.6, it.z(), 0, 0, 0);
            // Fourteen runes on a 6.5-block circle, each at its own ground height, using the site
            // ground when its chunk is not loaded.
            for (int i = 0; i < 14; i++) {
                double r = Math.PI * 2.0 * i / 14.0;
                double rx = it.x() + Math.cos(r) * 6.5;
                double rz = it.z() + Math.sin(r) * 6.5;
                add(level, BossParticle.Kind.RUNE, 0xFF9A50,
                        1.3f, rx, groundY(level, rx, rz, ground) + 0.05, rz, 0, 0, 0);
            }
        }
    }

    private static void blast(ClientLevel level, CurtainSites.Impact it, long age, double ground, RandomSource rnd) {
        if (age == 0) {
            /* the impact itself: flashes, a ring and a burst of grit */
            add(level, BossParticle.Kind.FLASH, 0xFFF4E0, 18.0f, it.x(), ground + 3.0, it.z(), 0, 0, 0);
            add(level, BossParticle.Kind.FLASH, 0xFFD090, 10.0f, it.x(), ground + 8.0, it.z(), 0, 0, 0);
            add(level, BossParticle.Kind.RING, 0xE8E0D0, 12.0f, it.x(), ground + 0.2, it.z(), 0, 0, 0);
            // Quality.cues(48) is re-evaluated on each iteration of this loop.
            for (int i = 0; i < Quality.cues(48); i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double s = 0.3 + rnd.nextDouble() * 0.7;
                add(level, BossParticle.Kind.GRIT, 0x9A948A, 2.2f, it.x(), ground + 1.0,
                        it.z(), Math.cos(a) * s, 0.6 + rnd.nextDouble() * 0.9, Math.sin(a) * s);
            }
        }
        for (int i = 0; i < Quality.cues(9); i++) {
            // Column height limit grows by 1.4 per tick up to 34; at age 10 dust rises up to 14
            // blocks, and spread widens with it.
            double sprout = Math.min(34.0, age * 1.4) * rnd.nextDouble();
            double spread = 2.0 + sprout * 0.2;
            add(level, BossParticle.Kind.DUST, i % 3 == 0 ? 0x8A847A : DUST, 4.5f,
                    it.x() + (rnd.nextDouble() - 0.5) * spread, ground + 1.0 + sprout,
                    it.z() + (rnd.nextDouble() - 0.5) * spread, 0, 0.04, 0);
        }
        // Sparks only during the first 12 ticks, and then only when Quality.particle(rnd) returns
        // true.
        if (age < 12 && Quality.particle(rnd)) add(level, BossParticle.Kind.SPARK, 0xFFFFFF, 1.4f,
                it.x(), ground + 1.0 + rnd.nextDouble() * 4.0, it.z(), 0, 0, 0);
    }

    /* the expanding front: grit, dust, sand and sparks along the arc of the ring facing the camera */
    private static void wall(ClientLevel level, CurtainSites.Impact it, double ring, Vec3 eye, RandomSource rnd) {
        double distance = Math.hypot(eye.x - it.x(), eye.z - it.z());
        /* only fronts passing within 64 blocks of the camera */
        if (Math.abs(distance - ring) > 64.0) return;
        // fade is 1 at the site and reaches 0 at radius 150, beyond which impact stops calling
        // this.
        double fade = 1.0 - ring / 150.0;
        // Angle from the site toward the camera; the drawn arc is centered on it.
        double facing = Math.atan2(eye.z - it.z(), eye.x - it.x());
        /* near the site the whole ring is drawn; farther out only an arc facing the camera */
        double span = ring < 1.0 ? Math.PI : Math.min(Math.PI, 72.0 / ring);
        // Roughly one segment per 1.7 blocks of arc; ring 36 with span 2 gives 84.
        int segments = Math.max(6, (int) (span * 2.0 * ring / 1.7));
        long now = Minecraft.getInstance().level == null ? 0 : level.getGameTime();
        for (int i = 0; i < segments; i++) {
            // Only every third segment spawns each tick, and the chosen third rotates with game
            // time.
            if ((i + now) % 3 != 0) continue;
            // Each angle is jittered within its own segment so points do not line up tick to tick.
            double a = facing - span + (span * 2.0) * (i + rnd.nextDouble()) / segments;
            double x = it.x() + Math.cos(a) * ring;
            double z = it.z() + Math.sin(a) * ring;
            double dx = x - eye.x;
            double dz = z - eye.z;
            // Points more than 64 blocks from the camera are skipped.
            if (dx * dx + dz * dz > 64.0 * 64.0) continue;
            double ground = groundY(level, x, z, eye.y);
            /* low grit along the ground */
            double spread = 0.08;
            add(level, BossParticle.Kind.GRIT, 0xA8A298, 1.2f,
                    x, ground + 0.2 + rnd.nextDouble() * 0.6, z, Math.cos(a) * spread, 0.05, Math.sin(a) * spread);
            // Dust chance scales with fade and the Quality.cues() factor.
            if (rnd.nextDouble() < fade * Quality.cues()) {
                /* dust raised by the front */
                double lift = rnd.nextDouble() * 10.0 * fade;
                double gust = 0.08;
                add(level, BossParticle.Kind.DUST, lift < 3.0 ? 0x8E887E : DUST, 3.2f,
                        x, ground + 0.5 + lift, z, Math.cos(a) * gust, 0.01, Math.sin(a) * gust);
            }
            /* sand falling from above the front */
            if (rnd.nextDouble() < 0.5 * fade * Quality.particles()) {
                add(level, BossParticle.Kind.SAND, 0xC8C2B6, 1.3f,
                        x, ground + 4.0 + rnd.nextDouble() * 5.0, z, Math.cos(a) * 0.12, -0.05, Math.sin(a) * 0.12);
            }
            if (rnd.nextDouble() < 0.12 * fade * Quality.particles()) {
                add(level, BossParticle.Kind.SPARK, 0xF0F8FF, 0.9f,
                        x, ground + 1.0 + rnd.nextDouble() * 6.0, z, 0, 0, 0);
            }
        }
    }

    private static double groundY(ClientLevel level, double x, double z, double fallback) {
        int bx = net.minecraft.util.Mth.floor(x);
        int bz = net.minecraft.util.Mth.floor(z);
        // Unloaded chunks cannot be sampled, so the height falls back to 1.6 below the given
        // value.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return fallback - 1.6;
        // The MOTION_BLOCKING heightmap gives the first free y above the top motion-blocking
        // block.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    private static void add(ClientLevel level, BossParticle.Kind kind, int color, float scale,
                            double x, double y, double z, double vx, double vy, double vz) {
        // Every particle in this class is spawned here, so both boolean flags are set the same way
        // for all of them.
        level.addParticle(new BossParticle(kind, color, scale), true, true, x, y, z, vx, vy, vz);
    }
}
