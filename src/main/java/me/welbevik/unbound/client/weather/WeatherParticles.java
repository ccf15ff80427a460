/*
 * Spawns client-side weather particles around the camera each tick, and a single streak on
 * request. tick goes over every acting Drift effect and turns its density into a particle count.
 * For each particle it asks spawn for a spot. spawn places the spot by the effect's motion, drops
 * spots that are blocked, covered or too close to a lull, adds the main particle and returns its
 * position. tick then hangs the trail, debris, flecks and ground ring on that position. After the
 * drift effects, whirls adds dust and puffs around nearby whirlwinds and plays their sounds; the
 * class keeps no state besides constants.
 */
package me.welbevik.unbound.client.weather;

import java.util.List;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Lulls;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.Weathers;
import me.welbevik.unbound.weather.Whirlwinds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class WeatherParticles {
    /**
     * Half-width of the square spawn area for most motions. GROUND and SPARK use GROUND_REACH
     * instead, and a NEAR_SHARE fraction of FALL and FLOAT spawns shrink it to NEAR.
     */
    private static final int REACH = 18;
    private static final int GROUND_REACH = 22;
    private static final int NEAR = 7;
    private static final float NEAR_SHARE = 0.35f;
    private static final double WHIRL_SIGHT = 128.0;
    private static final double DUST_SIGHT = 48.0;
    /**
     * Delay for particles that share a spot with a trail; the same count is passed to dart for the
     * trail itself.
     */
    private static final int TRAIL_TICKS = 3;
    /**
     * Search distance given to Lulls.nearest when a WIND spawn looks for a calm spot to flow
     * around.
     */
    private static final double STREAK_PATH = 26.0;
    private WeatherParticles() {}

    /**
     * Unknown look keys and velocities with squared length under 1e-8 add no particle at all.
     */
    public static void streak(ClientLevel level, double x, double y, double z, String key, Vec3 velocity) {
        WeatherLooks.Look look = WeatherLooks.get(key);
        if (look == null || velocity.lengthSqr() < 1.0E-8) return;
        DriftParticle part = new DriftParticle(level, x, y, z, look, WorldEvent.Drift.Motion.WIND, 1.0f);
        part.stream(velocity);
        part.outdoors();
        Minecraft.getInstance().particleEngine.add(part);
    }

    public static void tick(ClientLevel level, Vec3 eye, Vec3 wind) {
        RandomSource rng = level.getRandom();
        for (Weathers.Acting<WorldEvent.Drift> acting : Weathers.acting(level, WorldEvent.Drift.class)) {
            WeatherLooks.Look look = WeatherLooks.get(acting.effect().look());
            if (look == null) continue;

            float want = acting.effect().density() * acting.strength() * Quality.particles();
            // Stochastic rounding keeps the average at want: with want 2.3, two particles always
            // spawn and a third spawns with chance 0.3.
            int count = Mth.floor(want) + (rng.nextFloat() < want - Mth.floor(want) ? 1 : 0);

            WeatherLooks.Look debris = WeatherLooks.debris(acting.effect().look());
            WeatherLooks.Look flecks = WeatherLooks.flecks(acting.effect().look());
            WeatherLooks.Look trail = WeatherLooks.trail(acting.effect().look());
            WeatherLooks.Look decal = WeatherLooks.decal(acting.effect().look());
            WeatherLooks.Look settle = WeatherLooks.settle(acting.effect().look());
            // When a trail exists, the main particle, debris and flecks wait TRAIL_TICKS, while
            // the trail and the decal ring start at once.
            int delay = trail != null ? TRAIL_TICKS : 0;
            for (int spawn = 0; spawn < count; spawn++) {
                Vec3 spot = spawn(level, rng, eye, wind, look, acting.effect().motion(), delay, settle);
                if (spot == null) continue;
                if (trail != null) trail(level, rng, spot, trail);
                if (debris != null) debris(level, rng, spot, debris, delay);
                if (flecks != null) flecks(level, rng, spot, flecks, delay);
                if (decal != null) {
                    DriftParticle ring = new DriftParticle(level, spot.x, Math.floor(spot.y) + 0.02, spot.z,
                        decal, WorldEvent.Drift.Motion.SPARK, 1.0f);
                    ring.flat(rng.nextFloat() * (float) (Math.PI * 2));
                    Minecraft.getInstance().particleEngine.add(ring);
                }
            }
        }
        whirls(level, rng, eye);
    }

    private static @Nullable Vec3 spawn(ClientLevel level, RandomSource rng, Vec3 eye, Vec3 wind, WeatherLooks.Look look, WorldEvent.Drift.Motion motion, int delay, WeatherLooks.@Nullable Look settle) {
        // Example: with Quality.distance() at 0, REACH gives round(18 * 0.5) = 9 and GROUND_REACH
        // gives 11; at 1 both keep their full value.
        int reach = Math.round((motion == WorldEvent.Drift.Motion.GROUND || motion == WorldEvent.Drift.Motion.SPARK ? GROUND_REACH : REACH) * (0.5f + 0.5f * Quality.distance()));
        if (motion == WorldEvent.Drift.Motion.FALL || motion == WorldEvent.Drift.Motion.FLOAT) {
            if (rng.nextFloat() < NEAR_SHARE) reach = NEAR;
        }
        double x = eye.x + (rng.nextDouble() * 2 - 1) * reach;
        double z = eye.z + (rng.nextDouble() * 2 - 1) * reach;

        // If the highest world-surface block is a CloudBlock, top is raised to that surface, so
        // spots under a cloud block count as covered.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        int open = level.getHeight(Heightmap.Types.WORLD_SURFACE, Mth.floor(x), Mth.floor(z));
        if (level.getBlockState(BlockPos.containing(x, open - 1, z)).getBlock() instanceof CloudBlock) {
            top = Math.max(top, open);
        }

        double y;
        switch (motion) {
            case FALL -> {
                // Columns whose surface lies more than 24 above the eye are skipped. Otherwise y
                // runs from max(top, eye - 6) to eye + 16; with eye 70 and top 60 that is 64 to
                // 86.
                if (top - eye.y > 24) return null;
                double from = Math.max(top, eye.y - 6);
                y = from + rng.nextDouble() * (eye.y + 16 - from);
            }
            case VIRGA -> {
                // Virga starts at least 8 above the eye and 12 above the surface, spread over 10
                // blocks.
                double cloudyBase = Math.max(eye.y + 8, top + 12);
                y = cloudyBase + rng.nextDouble() * 10;
            }
            case GROUND -> {
                // Ground motes spawn only where the surface is within 12 of eye height. Large
                // looks (size over 0.5) stay in a 1.6-block band instead of 2.4.
                if (Math.abs(top - eye.y) > 12) return null;
                y = top + rng.nextDouble() * (look.size() > 0.5f ? 1.6 : 2.4);
            }
            case SPARK -> {
                if (Math.abs(top - eye.y) > 16) return null;
                // Sparks sit just above the surface, raised by 0.4 times size for large looks.
                y = top + 0.05 + rng.nextDouble() * 0.2 + (look.size() > 0.5f ? look.size() * 0.4 : 0);
            }
            case WIND -> {
                y = Math.max(top + 0.3, eye.y - 3 + rng.nextDouble() * 9);
                if (wind.lengthSqr() < 1.0E-8) return null;
                // The spot is moved upwind by a random share of up to 0.8 times reach.
                Vec3 upwind = wind.normalize().scale(-reach * 0.8);
                x += upwind.x * rng.nextDouble();
                z += upwind.z * rng.nextDouble();
                BlockPos cloud = Lulls.nearest(level, x, y, z, 0);
                if (cloud != null) {
                    double dx = x - cloud.getX() - 0.5;
                    double dz = z - cloud.getZ() - 0.5;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // A spot within 10 blocks of the nearest lull is pushed straight outward.
                    // Because dx and dz have length d, the spot lands 10 × (1.04 to 1.34), that is
                    // 10.4 to 13.4 blocks, from the lull's centre. Spots closer than 0.5 take a
                    // random unit direction instead of dividing by a tiny d.
                    if (d < 10) {
                        if (d < 0.5) {
                            float a = rng.nextFloat() * (float) (Math.PI * 2);
                            dx = Mth.cos(a);
                            dz = Mth.sin(a);
                            d = 1;
                        }
                        double push = 10.0 * (1.04 + 0.3 * rng.nextDouble()) / d;
                        x = cloud.getX() + 0.5 + dx * push;
                        z = cloud.getZ() + 0.5 + dz * push;
                    }
                }
            }
            default -> y = eye.y - 4 + rng.nextDouble() * 10;
        }
        // Every motion except FLOAT is dropped if it ends below the surface height.
        if (motion != WorldEvent.Drift.Motion.FLOAT && y < top - 0.01) return null;

        BlockPos cell = BlockPos.containing(x, y, z);
        // The cell must be air with no fluid and must pass Pelting.open. Otherwise null tells tick
        // to skip the extras for this spawn.
        if (!level.getBlockState(cell).isAir() || !level.getFluidState(cell).isEmpty()) return null;
        if (!Pelting.open(level, cell)) return null;

        float lull = Lulls.factor(level, x, y, z);
        BlockPos calm = motion == WorldEvent.Drift.Motion.WIND
            ? Lulls.nearest(level, x, y, z, STREAK_PATH) : null;
        // A WIND spawn within 10 blocks horizontally of a lull found within STREAK_PATH is
        // dropped. A lull found further out is passed to around together with the settle look.
        if (calm != null && Math.hypot(x - calm.getX() - 0.5, z - calm.getZ() - 0.5) < 10) return null;

        DriftParticle part = new DriftParticle(level, x, y, z, look, motion, 1.0f);
        switch (motion) {
            // Ground motes get a horizontal jitter of ±0.005 and a downward pull of 0.5 to 1.5
            // times look.fall().
            case GROUND -> part.setParticleSpeed(
                (rng.nextDouble() - 0.5) * 0.01,
                rng.nextDouble() * 0.004 - look.fall() * (0.5 + rng.nextDouble()),
                (rng.nextDouble() - 0.5) * 0.01);
            case SPARK -> part.setParticleSpeed(0, 0, 0);
            case WIND -> {
                // pull scales the normalised wind to a speed between 0.55 and 1.0.
                double pull = 0.55 + rng.nextDouble() * 0.45;
                part.stream(wind.normalize().scale(pull));
                if (calm != null) {
                    part.around(calm.getX() + 0.5, calm.getZ() + 0.5, 10.0, settle);
                }
            }
            case FLOAT -> part.setParticleSpeed(
                (rng.nextDouble() - 0.5) * 0.02,
                (rng.nextDouble() - 0.5) * 0.01,
                (rng.nextDouble() - 0.5) * 0.02);
            default -> part.setParticleSpeed(0, 0, 0);
        }
        // Inside a lull (factor below 1), the wind given to blow is scaled down by that factor.
        part.blow(lull < 1 ? wind.scale(lull) : wind);
        part.outdoors();
        part.later(delay);
        Minecraft.getInstance().particleEngine.add(part);
        return new Vec3(x, y, z);
    }

    private static void debris(ClientLevel level, RandomSource rng, Vec3 at, WeatherLooks.Look look, int delay) {
        // Five to eight chips are tossed from just above the spot with a random horizontal
        // heading.
        int count = 5 + rng.nextInt(4);
        for (int i = 0; i < count; i++) {
            float ring = rng.nextFloat() * (float) (Math.PI * 2);
            double hi = 0.02 + rng.nextDouble() * 0.05;
            DriftParticle chip = new DriftParticle(level, at.x, at.y + 0.05, at.z, look, WorldEvent.Drift.Motion.FLOAT, 1.0f);
            chip.toss(Mth.cos(ring) * hi, 0.08 + rng.nextDouble() * 0.06, Mth.sin(ring) * hi, 0.012f);
            chip.later(delay);
            Minecraft.getInstance().particleEngine.add(chip);
        }
    }

    private static void flecks(ClientLevel level, RandomSource rng, Vec3 at, WeatherLooks.Look look, int delay) {
        // Three to five flecks, launched a little higher and faster than debris chips.
        int count = 3 + rng.nextInt(3);
        for (int i = 0; i < count; i++) {
            float ring = rng.nextFloat() * (float) (Math.PI * 2);
            double hi = 0.05 + rng.nextDouble() * 0.09;
            DriftParticle chip = new DriftParticle(level, at.x, at.y + 0.1, at.z, look, WorldEvent.Drift.Motion.SPARK, 1.0f);
            chip.toss(Mth.cos(ring) * hi, 0.1 + rng.nextDouble() * 0.12, Mth.sin(ring) * hi, 0.014f);
            chip.later(delay);
            Minecraft.getInstance().particleEngine.add(chip);
        }
    }

    private static void trail(ClientLevel level, RandomSource rng, Vec3 from, WeatherLooks.Look look) {
        float a = rng.nextFloat() * (float) (Math.PI * 2);
        float tilt = 0.3f + rng.nextFloat() * 0.65f;
        double length = 2.3 + rng.nextDouble() * 0.8;
        // Azimuth a and a tilt of 0.3 to 0.95 radians from straight down; the negative y points
        // the vector downward and it is scaled to 2.3 to 3.1 blocks. The vector is not offset by
        // from.
        Vec3 to = new Vec3(Mth.cos(a) * Mth.sin(tilt), -Mth.cos(tilt), Mth.sin(a) * Mth.sin(tilt)).scale(length);
        DriftParticle streak = new DriftParticle(level, from.x, from.y, from.z, look, WorldEvent.Drift.Motion.WIND, 1.0f);
        streak.dart(from, to, TRAIL_TICKS);
        Minecraft.getInstance().particleEngine.add(streak);
    }

    private static void whirls(ClientLevel level, RandomSource rng, Vec3 eye) {
        List<Whirlwinds.Whirl> all = Whirlwinds.near(level, eye.x, eye.z, WHIRL_SIGHT);
        if (all.isEmpty()) return;

        WeatherLooks.Look near = WeatherLooks.get("whirl_dust");
        WeatherLooks.Look far = WeatherLooks.get("whirl_puff");
        // Dust needs the whirl_dust look; the puff look may be missing, which only turns off the
        // puffs.
        if (near == null) return;
        long time = level.getGameTime();

        for (Whirlwinds.Whirl v : all) {
            // off is the larger of the x and z gaps between eye and whirl, so distance here is
            // measured as a square, not a circle.
            double off = Math.max(Math.abs(v.x() - eye.x), Math.abs(v.z() - eye.z));
            if (off < 22) {
                // Each whirl within 22 plays its two sounds once every 36 game ticks, with x * 7
                // shifting which tick that is. prox falls from 1 at the whirl to 0 at distance 22
                // and scales the volume.
                if (Math.floorMod(time + (long) (v.x() * 7), 36) == 0) {
                    float prox = (float) (1 - off / 22);
                    level.playLocalSound(v.x(), v.ground() + 2, v.z(), ModSounds.of("act.weather.whirl"), SoundSource.WEATHER, 0.25f + 0.5f * prox * v.strength(), 0.6f, false);
                    level.playLocalSound(v.x(), v.ground() + 1, v.z(), ModSounds.layer(SoundEvents.SAND_IDLE), SoundSource.WEATHER, 0.3f + 0.4f * prox, 0.8f, false);
                }
            }

            // Dust spawns only within Quality.far(DUST_SIGHT). A strength of 0.5 asks
            // Quality.particles for ceil(4.5) = 5.
            int count = off < Quality.far(DUST_SIGHT) ? Quality.particles(Mth.ceil(9 * v.strength())) : 0;
            for (int i = 0; i < count; i++) {
                // The product of two uniform numbers leans toward 0, so most dust sits near the
                // ground, and the (1.6 - u) factor spins low dust faster.
                float u = rng.nextFloat() * rng.nextFloat();
                double y = v.ground() + u * v.height();
                float r = v.radiusAt(y) * (0.6f + 0.5f * rng.nextFloat());
                float phase = rng.nextFloat() * (float) (Math.PI * 2);
                DriftParticle dust = new DriftParticle(level,
                    v.x() + Mth.cos(phase) * r, y, v.z() + Mth.sin(phase) * r,
                    near, WorldEvent.Drift.Motion.SWIRL, 0.6f + 0.4f * v.strength());
                dust.swirl(v.x(), v.z(), phase, r,
                    v.spin() * (0.22f + 0.12f * rng.nextFloat()) * (1.6f - u),
                    0.06f + 0.1f * rng.nextFloat());
                Minecraft.getInstance().particleEngine.add(dust);
            }

            // Puffs are not limited by DUST_SIGHT. floor(2.5 × strength + random) averages 2.5 ×
            // strength; strength 0.6 gives 1 or 2 with equal chance.
            int wisps = far == null ? 0 : Mth.floor(2.5f * v.strength() + rng.nextFloat());
            for (int i = 0; i < wisps; i++) {
                float u = rng.nextFloat() * rng.nextFloat();
                double y = v.ground() + u * v.height() * 0.85;
                float r = v.radiusAt(y) * (0.25f + 0.45f * rng.nextFloat());
                float phase = rng.nextFloat() * (float) (Math.PI * 2);
                DriftParticle puff = new DriftParticle(level,
                    v.x() + Mth.cos(phase) * r, y, v.z() + Mth.sin(phase) * r,
                    far, WorldEvent.Drift.Motion.SWIRL, 0.5f + 0.5f * v.strength());
                puff.swirl(v.x(), v.z(), phase, r,
                    v.spin() * (0.10f + 0.06f * rng.nextFloat()) * (1.4f - u),
                    0.04f + 0.05f * rng.nextFloat());
                // Puffs grow with distance: scale 1 at the whirl, 2 at DUST_SIGHT, and a cap of 3
                // from 96 blocks out.
                puff.scale(1 + (float) Mth.clamp(off / DUST_SIGHT, 0, 2));
                Minecraft.getInstance().particleEngine.add(puff);
            }
        }
    }
}
