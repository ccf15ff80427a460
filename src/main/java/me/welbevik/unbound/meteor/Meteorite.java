/*
 * Carves meteor impact sites into a ServerLevel and plays their sounds and particles. place digs a
 * bowl-shaped crater around a pin, scorches the floor and rim, buries a graded ore shard below the
 * pin and returns the shard's centre. pebble does a smaller version with a two-block stone, while
 * fizzle and burnUp play effects only. Any dimension other than the overworld takes the airless
 * path, which swaps in registry blocks and different particles. Blocks are cleared or scorched
 * only if they carry the ImpactSite.WILD tag.
 */
package me.welbevik.unbound.meteor;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.creature.boss.BossParticle.Kind;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.ParticleBatch;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class Meteorite {

    /**
     * Radius of the dug bowl; columns whose jittered distance is at most this are hollowed out.
     */
    private static final int CRATER = 5;
    /**
     * Extra depth at the bowl's centre, on top of the one block every bowl column loses.
     */
    private static final int DEPTH = 3;
    /**
     * Width of the outer spray band past the crater, so the loop in place covers a span of 5 + 4 =
     * 9.
     */
    private static final int SCORCHED = 4;

    /**
     * Degrees from vertical of the incoming path built by approach.
     */
    public static final float SLANT = 40.0f;

    private Meteorite() {}

    /**
     * Works column by column over a 19×19 square around the pin, then fills the shard, then plays
     * effects. The shard centre is returned even where no shard block could be placed.
     */
    public static BlockPos place(ServerLevel level, BlockPos pin, RandomSource rnd) {
        boolean airless = level.dimension() != Level.OVERWORLD;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int span = CRATER + SCORCHED;

        for (int x = -span; x <= span; x++) {
        for (int z = -span; z <= span; z++) {
            // Adds up to ±0.45 of random jitter so the crater edge is ragged rather than a clean
            // circle.
            double dist = Math.sqrt(x * x + z * z) + (rnd.nextDouble() - 0.5) * 0.9;
            int bx = pin.getX() + x;
            int bz = pin.getZ() + z;
            // Read once per column before any change, so later edits in that column do not move
            // it.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            if (dist > span) continue;
            // Leaves alone any column whose surface is more than 5 blocks above or below the pin,
            // so nearby cliffs and pits stay intact.
            if (Math.abs(surface - pin.getY()) > 5) continue;

            if (dist <= CRATER) {
                // The bowl is a paraboloid: at dist 0 the floor is surface − 1 − 3 = surface − 4,
                // at dist 3 it is surface − 1 − round(3·0.64) = surface − 3, and at dist 5 it is
                // surface − 1.
                int floor = surface - 1 - (int) Math.round(DEPTH * (1.0 - (dist * dist) / (CRATER * CRATER)));
                // Clears 14 blocks above the surface as well, so trees and overhangs over the bowl
                // go too.
                for (int y = floor + 1; y <= surface + 14; y++) {
                    clear(level, m.set(bx, y, bz));
                }
                // Sear fades from 1 at the centre to 0 at the edge, so magma and basalt cluster in
                // the middle.
                scorch(level, m.set(bx, floor, bz), rnd, 1.0 - (dist / CRATER), airless);
            } else if (dist <= CRATER + 1.5) {
                for (int y = surface; y <= surface + 14; y++) {
                    clear(level, m.set(bx, y, bz));
                }
                scorch(level, m.set(bx, surface - 1, bz), rnd, 0.0, airless);
                if (rnd.nextInt(5) < 2) {
                    // This read happens after scorch, so dirt that scorch just turned to coarse
                    // dirt gives a coarse-dirt pile and anything else gives gravel.
                    BlockState keep = level.getBlockState(m.set(bx, surface - 1, bz));
                    set(level, m.set(bx, surface, bz),
                            airless ? lunar("moon_regolith", Blocks.GRAVEL)
                                    : (keep.is(Blocks.COARSE_DIRT) ? Blocks.COARSE_DIRT : Blocks.GRAVEL));
                }
            } else {
                // Spray falls off linearly across the band. At dist 6.5, spray = 0.625 and the
                // chance is about 0.34. At dist 9 both reach 0.
                double spray = 1.0 - ((dist - CRATER) / (double) SCORCHED);
                if (rnd.nextDouble() < 0.55 * spray) {
                    clear(level, m.set(bx, surface, bz));
                    clear(level, m.set(bx, surface + 1, bz));
                    scorch(level, m.set(bx, surface - 1, bz), rnd, 0.0, airless);
                }
            }
        }
        }

        // Sits DEPTH below the pin, which is the centre bowl floor when the pin's y equals the
        // surface.
        BlockPos shardCenter = new BlockPos(pin.getX(), pin.getY() - DEPTH, pin.getZ());
        int r = 3;
        for (int dx = -r; dx <= r; dx++) {
        for (int dy = -r + 1; dy <= r - 1; dy++) {
        for (int dz = -r; dz <= r; dz++) {
            // vertical offsets weigh more, flattening the buried shard
            double d = Math.sqrt(dx * dx + dy * dy * 1.9 + dz * dz) + (rnd.nextDouble() - 0.5) * 0.6;
            // Keeps offsets within about 2.4, and dy only spans −2..2, so the shard is at most 7
            // wide and 5 tall.
            if (d > r - 0.6) continue;
            m.set(shardCenter.getX() + dx, shardCenter.getY() + dy, shardCenter.getZ() + dz);
            BlockState s = level.getBlockState(m);
            // Overwrites only air, wild ground or blocks this class itself scorched, so anything
            // else inside the ellipsoid stays.
            if (s.isAir() || s.is(ImpactSite.WILD) || scorched(s)) {
                // The exact centre gets the core, an inner shell (d < 1.45) gets meteoric iron and
                // the outer shell plain meteorite.
                Block core = (dx == 0 && dy == 0 && dz == 0) ? ModBlocks.METEORITE_CORE.get()
                        : (d < r - 1.55 ? ModBlocks.METEORIC_IRON.get() : ModBlocks.METEORITE.get());
                level.setBlock(m, core.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        }
        }

        level.playSound(null, pin, ModSounds.of("act.meteor.impact"), SoundSource.AMBIENT, 12.0f, 0.6f);
        level.playSound(null, pin, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_THUNDER), SoundSource.AMBIENT, 10.0f, 0.5f);
        level.playSound(null, pin, ModSounds.layer(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR), SoundSource.AMBIENT, 10.0f, 0.45f);
        Moments.play(level, airless ? "meteor/impact_airless" : "meteor/impact",
                new Vec3(pin.getX() + 0.5, pin.getY(), pin.getZ() + 0.5), 0, 0, null, null, 0);

        // Airless impacts use their own smaller particle set and skip everything below.
        if (airless) {
            airlessImpact(level, pin);
            return shardCenter;
        }

        double px = pin.getX() + 0.5, py = pin.getY(), pz = pin.getZ() + 0.5;

        level.sendParticles(new BossParticle(Kind.FLASH, 0xFFDCA0, 9.0f), true, true, px, py + 1.6, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.FLASH, 0xFFFFFF, 4.5f), true, true, px, py + 1.6, pz, 2, 0.25, 0.25, 0.25, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xFFD8A0, 7.0f), true, true, px, py + 1.2, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xFFF4E0, 3.5f), true, true, px, py + 1.6, pz, 1, 0, 0, 0, 0);

        level.sendParticles(new BossParticle(Kind.SPARK, 0xFFE8C0, 2.2f), true, true, px, py + 1.0, pz, 40, 1.5, 0.5, 1.5, 0.6);

        // Three stacked smoke rings narrow and rise with each layer, from radius 2.0 at +0.5 to
        // radius 1.2 at +0.9, and their colours darken.
        ring(level, new BossParticle(Kind.SMOKE, 0xC4B49C, 3.0f), px, py + 0.5, pz, 2.0, 28, 0.00, 0.56, 0.03);
        ring(level, new BossParticle(Kind.SMOKE, 0xA89880, 3.3f), px, py + 0.7, pz, 1.6, 22, 0.14, 0.45, 0.05);
        ring(level, new BossParticle(Kind.SMOKE, 0x8C7E6C, 3.6f), px, py + 0.9, pz, 1.2, 17, 0.31, 0.32, 0.07);

        level.sendParticles(new BossParticle(Kind.HALO, 0xFFA850, 6.0f), true, true, px, py + 1.2, pz, 2, 0.8, 0.3, 0.8, 0);
        ring(level, new BossParticle(Kind.SLAG, 0xFFA050, 1.5f), px, py + 0.6, pz, 0.8, 16, 0.00, 0.42, 0.62);
        ring(level, new BossParticle(Kind.CINDER, 0xFFC870, 3.2f), px, py + 0.6, pz, 0.6, 14, 0.22, 0.60, 0.50);
        ring(level, new BossParticle(Kind.SLAG, 0xFF8038, 1.2f), px, py + 0.6, pz, 0.5, 10, 0.50, 0.20, 0.85);

        level.sendParticles(new BossParticle(Kind.SMOKE, 0x5A524C, 3.2f), true, true, px, py + 1.0, pz, 20, 2.2, 1.0, 2.2, 0.05);
        level.sendParticles(new BossParticle(Kind.SLAG, 0xFFA050, 1.4f), true, true, px, py + 0.5, pz, 16, 3.0, 0.5, 3.0, 0.35);
        level.sendParticles(new BossParticle(Kind.CINDER, 0xFFC870, 3.0f), true, true, px, py + 0.5, pz, 16, 3.0, 0.5, 3.0, 0.40);

        return shardCenter;
    }

    /**
     * Sends the ring as a per-player ParticleBatch to every player within 160 blocks, compared as
     * a squared distance of 25600.
     */
    private static void ring(ServerLevel level, BossParticle p, double x, double y, double z,
            double r, int n, double ph, double sy, double sp) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= 160 * 160) {
                ParticleBatch.ring(player, p, x, y, z, r, n, ph, 0, sy, sp, 0, 1.0);
            }
        }
    }

    /**
     * Matches the blocks scorch and the gravel piles produce outside the airless path, so shard
     * placement can overwrite freshly scorched ground.
     */
    private static boolean scorched(BlockState s) {
        return s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.SMOOTH_BASALT) || s.is(Blocks.COBBLESTONE)
                || s.is(Blocks.TUFF) || s.is(Blocks.TINTED_GLASS) || s.is(Blocks.SANDSTONE)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.GRAVEL);
    }

    /**
     * Only wild, non-air blocks are removed; other blocks in the cleared volume stay put.
     */
    private static void clear(ServerLevel level, BlockPos at) {
        BlockState s = level.getBlockState(at);
        if (!s.isAir() && s.is(ImpactSite.WILD)) {
            // Sends the change to clients but sets no neighbour or shape updates, so clearing
            // hundreds of blocks does not trigger cascades of neighbour reactions.
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Replaces a wild block with a heat-altered one, where a higher sear means more molten
     * results. Non-wild blocks are left untouched.
     */
    private static void scorch(ServerLevel level, BlockPos at, RandomSource rnd, double sear, boolean airless) {
        BlockState s = level.getBlockState(at);
        if (!s.is(ImpactSite.WILD)) return;

        double roll = rnd.nextDouble();
        if (airless) {
            // With sear 1 the split is 45% glass, 45% rock and 10% unchanged. With sear 0 the
            // block is never changed.
            if (roll < sear * 0.45) {
                set(level, at, lunar("impact_glass", Blocks.TINTED_GLASS));
            } else if (roll < sear * 0.90) {
                set(level, at, lunar("moon_rock", Blocks.COBBLESTONE));
            }
            return;
        }
        Block out;
        // With sear 0.5, magma needs roll < 0.075 and basalt roll < 0.3. Otherwise the outcome
        // depends on the original ground.
        if (roll < sear * 0.15) {
            out = Blocks.MAGMA_BLOCK;
        } else if (roll < sear * 0.60) {
            out = Blocks.SMOOTH_BASALT;
        } else if (s.is(BlockTags.SAND)) {
            // Roll is already at least 0.6·sear here. With sear 0, sand becomes tinted glass half
            // the time and sandstone otherwise.
            out = roll < 0.5 + sear * 0.4 ? Blocks.TINTED_GLASS : Blocks.SANDSTONE;
        } else if (s.is(BlockTags.DIRT)) {
            out = Blocks.COARSE_DIRT;
        } else {
            out = roll < 0.7 ? Blocks.COBBLESTONE : Blocks.TUFF;
        }
        set(level, at, out);
    }

    /**
     * Looks the block up under this mod's namespace and uses the vanilla fallback when no such
     * block is registered.
     */
    private static Block lunar(String path, Block fallback) {
        return BuiltInRegistries.BLOCK
                .getOptional(ModCommon.id(path))
                .orElse(fallback);
    }

    private static void airlessImpact(ServerLevel level, BlockPos pin) {
        double px = pin.getX() + 0.5, py = pin.getY() + 0.6, pz = pin.getZ() + 0.5;

        level.sendParticles(new BossParticle(Kind.FLASH, 0xFFF0D8, 7.0f), true, true, px, py + 1.0, pz, 1, 0, 0, 0, 0);

        level.sendParticles(new BossParticle(Kind.RING, 0xFFE8C0, 3.5f), true, true, px, py, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xC8C8D4, 2.2f), true, true, px, py + 0.2, pz, 1, 0, 0, 0, 0);

        level.sendParticles(new BossParticle(Kind.SPARK, 0xFFF0D0, 1.8f), true, true, px, py + 0.5, pz, 36, 1.2, 0.6, 1.2, 0.35);

        level.sendParticles(new BossParticle(Kind.EMBER, 0xFFA050, 1.4f), true, true, px, py + 0.3, pz, 30, 1.5, 0.4, 1.5, 0.20);
        level.sendParticles(new BossParticle(Kind.ASH, 0xA4A4B0, 1.6f), true, true, px, py + 1.0, pz, 60, 2.5, 1.5, 2.5, 0.30);

        level.sendParticles(new BossParticle(Kind.FUME, 0xB4B4C0, 2.6f), true, true, px, py + 0.5, pz, 18, 2.5, 0.6, 2.5, 0.03);
    }

    /**
     * Unlike clear and scorch, this writes unconditionally with full updates.
     */
    private static void set(ServerLevel level, BlockPos at, Block block) {
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Only columns within about 2.9 of the pin and within 2 blocks of its height are touched. The
     * pin's own column is skipped in the loop and handled afterwards.
     */
    public static void pebble(ServerLevel level, BlockPos pin, RandomSource rnd) {
        boolean airless = level.dimension() != Level.OVERWORLD;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -3; x <= 3; x++) {
        for (int z = -3; z <= 3; z++) {
            if (x == 0 && z == 0) continue;
            double dist = Math.sqrt(x * x + z * z) + (rnd.nextDouble() - 0.5) * 0.6;
            int bx = pin.getX() + x, bz = pin.getZ() + z;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            if (dist > 2.9) continue;
            if (Math.abs(surface - pin.getY()) > 2) continue;
            // The inner ring removes the two blocks at and below the surface mark and scorches the
            // third with sear 0.8. The outer ring may drop gravel or regolith into empty surface
            // cells.
            if (dist <= 1.5) {
                clear(level, m.set(bx, surface, bz));
                clear(level, m.set(bx, surface - 1, bz));
                scorch(level, m.set(bx, surface - 2, bz), rnd, 0.8, airless);
            } else if (rnd.nextInt(5) < 3 && level.getBlockState(m.set(bx, surface, bz)).isAir()) {
                set(level, m, airless ? lunar("moon_regolith", Blocks.GRAVEL) : Blocks.GRAVEL);
            }
        }
        }
        // Stacks meteorite over meteoric iron in the pin column, subject to the same overwrite
        // rule as the shard in place.
        clear(level, m.set(pin.getX(), pin.getY(), pin.getZ()));
        stone(level, m.set(pin.getX(), pin.getY() - 1, pin.getZ()), ModBlocks.METEORITE.get());
        stone(level, m.set(pin.getX(), pin.getY() - 2, pin.getZ()), ModBlocks.METEORIC_IRON.get());

        double px = pin.getX() + 0.5, py = pin.getY() + 0.3, pz = pin.getZ() + 0.5;
        level.playSound(null, pin, ModSounds.of("act.meteor.impact"), SoundSource.AMBIENT, 4.0f, 1.3f);
        level.playSound(null, pin, ModSounds.layer(SoundEvents.FIREWORK_ROCKET_BLAST), SoundSource.AMBIENT, 3.0f, 0.6f);
        level.sendParticles(new BossParticle(Kind.FLASH, 0xFFF0D8, 3.2f), true, true, px, py + 0.8, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xFFE8C0, 2.2f), true, true, px, py, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xC8C8D4, 1.4f), true, true, px, py + 0.2, pz, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.SPARK, 0xFFF0D0, 1.4f), true, true, px, py + 0.4, pz, 14, 0.6, 0.4, 0.6, 0.3);
        level.sendParticles(new BossParticle(Kind.EMBER, 0xFFA050, 1.2f), true, true, px, py + 0.2, pz, 10, 0.8, 0.3, 0.8, 0.18);
        level.sendParticles(new BossParticle(Kind.ASH, 0xA4A4B0, 1.4f), true, true, px, py + 0.6, pz, 26, 1.2, 0.8, 1.2, 0.22);
        level.sendParticles(new BossParticle(Kind.FUME, airless ? 0xB4B4C0 : 0x6A625C, 2.0f), true, true, px, py + 0.4, pz, 6, 1.2, 0.4, 1.2, 0.02);
    }

    /**
     * Plays a short burn sound with a small ring and sparks at the exact coordinates, changing no
     * blocks.
     */
    public static void fizzle(ServerLevel level, double x, double y, double z) {
        level.playSound(null, BlockPos.containing(x, y, z), ModSounds.of("act.meteor.burn"), SoundSource.AMBIENT, 3.0f, 1.3f);
        level.sendParticles(new BossParticle(Kind.RING, 0xFFE8C0, 1.4f), true, true, x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.SPARK, 0xFFF0D0, 1.3f), true, true, x, y, z, 14, 0.8, 0.8, 0.8, 0.25);
    }

    /**
     * Places the block only over air, wild ground or scorched blocks, the same rule the shard loop
     * in place uses.
     */
    private static void stone(ServerLevel level, BlockPos at, Block block) {
        BlockState s = level.getBlockState(at);
        if (s.isAir() || s.is(ImpactSite.WILD) || scorched(s)) {
            level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Outside the overworld only a ring and sparks are shown. The overworld adds a flash, cinders
     * and smoke.
     */
    public static void burnUp(ServerLevel level, double x, double y, double z) {
        level.playSound(null, BlockPos.containing(x, y, z), ModSounds.of("act.meteor.burn"), SoundSource.AMBIENT, 10.0f, 0.6f);
        if (level.dimension() != Level.OVERWORLD) {
            level.sendParticles(new BossParticle(Kind.RING, 0xFFE8C0, 2.5f), true, true, x, y, z, 1, 0, 0, 0, 0);
            level.sendParticles(new BossParticle(Kind.SPARK, 0xFFF0D0, 1.6f), true, true, x, y, z, 30, 1.0, 1.0, 1.0, 0.3);
            return;
        }
        level.sendParticles(new BossParticle(Kind.FLASH, 0xFFE0B0, 6.0f), true, true, x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.RING, 0xFFE8C0, 3.0f), true, true, x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(Kind.SPARK, 0xFFF0D0, 1.8f), true, true, x, y, z, 30, 1.0, 1.0, 1.0, 0.4);
        level.sendParticles(new BossParticle(Kind.CINDER, 0xFFC060, 3.0f), true, true, x, y, z, 24, 1.5, 1.5, 1.5, 0.3);
        level.sendParticles(new BossParticle(Kind.SMOKE, 0x4E4844, 2.6f), true, true, x, y, z, 16, 2.0, 2.0, 2.0, 0.02);
    }

    /**
     * The horizontal offset is tan(40°)·height ≈ 0.839·height, so the line from the returned point
     * to the origin is 40° from vertical. For yaw 0 and height 100 the result is (0, 100, −83.9).
     */
    public static Vec3 approach(float yaw, double height) {
        double b = Math.tan((float) Math.toRadians(SLANT)) * height;
        float r = yaw * (float) (Math.PI / 180.0);
        return new Vec3(Mth.sin(r) * b, height, -Mth.cos(r) * b);
    }
}
