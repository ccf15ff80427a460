/*
 * Reads the dust storm and diamond rain strengths at the given player block position, then spawns
 * particles for each, with counts scaled by the particle quality. Dust is blown along the current
 * gust direction, or along a fixed default when there is no gust, while shards always drift along
 * the default.
 */
package me.welbevik.unbound.client.weather;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModParticles;
import me.welbevik.unbound.weather.Gusts;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Spawns dust storm and diamond rain particles around the player where the sky is open. */
public final class WeatherEffects {
    private static final int REACH = 22;
    /**
     * The default wind direction when no gust is blowing, also used as the drift direction for
     * shards.
     */
    private static final Vec3 WIND = new Vec3(0.95D, 0.0D, 0.30D);

    private WeatherEffects() {
    }

    public static void tick(ClientLevel level, int x, int y, int z) {
        Vec3 player = new Vec3(x, y, z);
        float dust = level.environmentAttributes().getValue(ModAttributes.DUST_STORM.get(), player);
        float shards = level.environmentAttributes().getValue(ModAttributes.DIAMOND_RAIN.get(), player);
        RandomSource random = level.getRandom();

        Vec3 gust = Gusts.blowing(level);
        // `Gusts.blowing` is compared to `Vec3.ZERO` by identity, and a real gust is normalized so
        // that only its direction is used.
        Vec3 wind = gust == Vec3.ZERO ? WIND : gust.normalize();

        // Strength 1 asks for 36 dust particles per tick, and the shard loop below asks for 7,
        // before quality scaling.
        for (int i = Quality.particles(Mth.ceil(dust * 36.0F)); i > 0; i--) {
            blowDust(level, random, x, y, z, dust, wind);
        }
        for (int i = Quality.particles(Mth.ceil(shards * 7.0F)); i > 0; i--) {
            dropShard(level, random, x, y, z);
        }
    }

    private static void blowDust(ClientLevel level, RandomSource random, int x, int y, int z, float dust, Vec3 wind) {
        // The horizontal offset is in [-22, 22) blocks from the player.
        double px = x + random.nextInt(REACH * 2) - REACH + random.nextDouble();
        // Heights run from 4 blocks below the player to 10 above.
        double py = y + random.nextInt(14) - 4 + random.nextDouble();
        double pz = z + random.nextInt(REACH * 2) - REACH + random.nextDouble();
        if (!underOpenSky(level, px, py, pz)) {
            return;
        }
        // Horizontal speed is 0.35 plus 0.45 × dust plus up to 0.2, with a small vertical wobble
        // that leans upward.
        double along = 0.35D + dust * 0.45D + random.nextDouble() * 0.2D;
        level.addParticle(ModParticles.DUST.get(), px, py, pz, wind.x * along, (random.nextDouble() - 0.4D) * 0.04D, wind.z * along);
    }

    private static void dropShard(ClientLevel level, RandomSource random, int x, int y, int z) {
        double px = x + random.nextInt(REACH * 2) - REACH + random.nextDouble();
        // Shards start 6 to 20 blocks above the player and fall at 0.28 to 0.40 per tick.
        double py = y + 6 + random.nextInt(14) + random.nextDouble();
        double pz = z + random.nextInt(REACH * 2) - REACH + random.nextDouble();
        if (!underOpenSky(level, px, py, pz)) {
            return;
        }
        level.addParticle(ModParticles.DIAMOND_SHARD.get(), px, py, pz, WIND.x * 0.03D, -0.28D - random.nextDouble() * 0.12D, WIND.z * 0.03D);
    }

    private static boolean underOpenSky(ClientLevel level, double x, double y, double z) {
        BlockPos at = BlockPos.containing(x, y, z);
        // A particle is spawned only in air where `Pelting.open` allows.
        return level.getBlockState(at).isAir() && Pelting.open(level, at);
    }
}
