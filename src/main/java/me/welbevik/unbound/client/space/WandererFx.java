/*
 * Spawns one surface effect per call for a wanderer block, picked by variant. A call does nothing
 * unless the block above is air and Quality.particle passes. It then picks a random point on the
 * top face and lets the variant set the kind, colour, size, drift and how often it fires.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/** Surface particles for the wanderer, one look per variant. */
public final class WandererFx {

    private static final int GLIMMER = 0x6FF0D8;
    private static final int EMBER = 0xFF8A3C;
    private static final int EMBER_HOT = 0xFFD890;
    private static final int GLINT = 0xE6EEFF;
    private static final int STEAM = 0xFFE4C4;
    private static final int THAW = 0xFFB45A;

    private WandererFx() { }

    /** Spawns a particle above the block when it is open to the air. */
    public static void surface(int variant, Level level, BlockPos origin, RandomSource r) {
        if (!level.getBlockState(origin.above()).isAir()) return;
        if (!Quality.particle(r)) return;

        double x = origin.getX() + r.nextDouble();
        double y = origin.getY() + 1.02;
        double z = origin.getZ() + r.nextDouble();

        // Variants 0 to 2 have their own look; any other value, negative ones included, gets
        // steam.
        switch (variant) {
            // rising flickers
            case 0 -> {
                // One call in three, with a slow rise.
                if (r.nextInt(3) == 0) {
                    add(level, BossParticle.Kind.FLICKER, GLIMMER, 0.55F + r.nextFloat() * 0.5F,
                            x, y + 0.1, z, 0, 0.012, 0);
                }
            }
            // embers, now and then a hot one
            case 1 -> {
                if (r.nextInt(2) == 0) {
                    // Half the calls emit. One in five of those uses the hot colour, rising 0.03
                    // to 0.07 with up to 0.01 sideways drift.
                    int col = r.nextInt(5) == 0 ? EMBER_HOT : EMBER;
                    add(level, BossParticle.Kind.EMBER, col, 0.45F + r.nextFloat() * 0.5F,
                            x, y, z, (r.nextDouble() - 0.5) * 0.02, 0.03 + r.nextDouble() * 0.04,
                            (r.nextDouble() - 0.5) * 0.02);
                }
            }
            // gleams
            case 2 -> {
                // Half the calls emit a nearly still gleam.
                if (r.nextInt(2) == 0) {
                    add(level, BossParticle.Kind.GLEAM, GLINT, 0.4F + r.nextFloat() * 0.4F,
                            x, y + 0.05, z, 0, 0.002, 0);
                }
            }
            // steam with the odd mote
            default -> {
                // Steam spawns on every call that reaches here, a fifth of a block up, plus a mote
                // one call in three.
                add(level, BossParticle.Kind.STEAM, STEAM, 0.8F + r.nextFloat() * 0.8F,
                        x, y + 0.2, z, (r.nextDouble() - 0.5) * 0.015, 0.035 + r.nextDouble() * 0.03,
                        (r.nextDouble() - 0.5) * 0.015);
                if (r.nextInt(3) == 0) {
                    add(level, BossParticle.Kind.MOTE, THAW, 0.5F + r.nextFloat() * 0.3F,
                            x, y, z, 0, 0.02, 0);
                }
            }
        }
    }

    private static void add(Level level, BossParticle.Kind kind, int color, float size,
                            double x, double y, double z, double vx, double vy, double vz) {
        // Uses the plain addParticle overload, without the two flags TitanFx passes.
        level.addParticle(new BossParticle(kind, color, size), x, y, z, vx, vy, vz);
    }
}
