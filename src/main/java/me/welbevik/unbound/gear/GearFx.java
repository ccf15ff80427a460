/*
 * Server-side visual and sound helpers for gear effects. Every particle helper builds its options
 * through particle(), so an unknown kind name degrades to a spark with the same colour and size.
 * line() is the primitive that bolt() chains, and ring() sends batches per player instead of
 * broadcasting through the level. Block and sound lookups go through the registries and quietly
 * fall back or skip when an id does not resolve.
 */
package me.welbevik.unbound.gear;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.ParticleBatch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Effect helpers for gear: named particles and bursts, lines and bolts of
 * particles, rings, ground crumbs, block lookups and sound playback.
 * Particles are {@link BossParticle}s.
 */
public final class GearFx {

    private GearFx() {}

    public static ParticleOptions particle(String kindName, int color, float size) {
        try {
            return new BossParticle(BossParticle.Kind.byId(kindName), color, size);
        } catch (IllegalArgumentException unknown) { // unknown kind falls back to a spark
            return new BossParticle(BossParticle.Kind.SPARK, color, size);
        }
    }

    /**
     * The same spread is used on all three axes, so the burst fills a cube around pos.
     */
    public static void burst(ServerLevel level, Vec3 pos, String kind, int color, float size,
                             int count, double spread, double speed) {
        level.sendParticles(particle(kind, color, size), pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    /** A straight beam as particles: one point per {@code step} blocks. */
    public static void line(ServerLevel level, Vec3 from, Vec3 to, String kind, int color, float size,
                            double step) {
        Vec3 delta = to.subtract(from);
        // Both ends are drawn, so there are points+1 particles. Example: length 1.0 with step 0.3
        // gives ceil(3.33) = 4, which puts particles at 0, 0.25, 0.5, 0.75 and 1.0 of the way. A
        // zero-length line still gets 1 interval, which draws two particles on the same spot.
        int points = Math.max(1, (int) Math.ceil(delta.length() / step));
        ParticleOptions options = particle(kind, color, size);
        for (int i = 0; i <= points; i++) {
            Vec3 point = from.add(delta.scale((double) i / points));
            level.sendParticles(options, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    /** line(), but jittered — reads like lightning arcing in. */
    public static void bolt(ServerLevel level, Vec3 from, Vec3 to, String kind, int color, float size,
                            double jitter) {
        Vec3 delta = to.subtract(from);
        // There is roughly one segment per 1.2 blocks and never fewer than 2. Example: a 6-block
        // bolt has 5 segments.
        int points = Math.max(2, (int) (delta.length() / 1.2));
        Vec3 prev = from;
        for (int i = 1; i <= points; i++) {
            Vec3 next = from.add(delta.scale((double) i / points));
            // Only inner vertices are jittered, by up to ±jitter on each axis. The bolt therefore
            // starts exactly at from and ends exactly at to.
            if (i < points) {
                next = next.add(
                        (level.getRandom().nextDouble() - 0.5) * jitter * 2,
                        (level.getRandom().nextDouble() - 0.5) * jitter * 2,
                        (level.getRandom().nextDouble() - 0.5) * jitter * 2);
            }
            // Segments share endpoints, so each inner vertex is drawn twice, once by each
            // neighbouring line.
            line(level, prev, next, kind, color, size, 0.15);
            prev = next;
        }
    }

    /**
     * A ring of particles around {@code center}, sent as a batch to each
     * player within 32 blocks.
     */
    public static void ring(ServerLevel level, Vec3 center, double radius, String kind, int color, float size, int points) {
        ParticleOptions options = particle(kind, color, size);
        for (ServerPlayer player : level.players()) {
            // This compares squared distances: 32*32 = 1024, which is a 32-block radius.
            if (player.distanceToSqr(center) < 32 * 32) {
                ParticleBatch.ring(player, options, center.x, center.y + 0.15, center.z,
                        radius, points, 0, 1, 0, 0.02, 0, 0);
            }
        }
    }

    /**
     * Scatters {@code count} chips of the block under {@code pos}; does
     * nothing over air.
     */
    public static void crumbs(ServerLevel level, Vec3 pos, int count, double spread) {
        // The sample point is half a block below pos, so an entity's feet position hits the block
        // it stands on.
        BlockState state = level.getBlockState(BlockPos.containing(pos.x, pos.y - 0.5, pos.z));
        if (state.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.x, pos.y + 0.1, pos.z, count, spread, 0.05, spread, 0.12);
    }

    public static BlockState block(String id) {
        // An id that is not registered falls back to the amethyst block's default state.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .map(Block::defaultBlockState)
                .orElse(Blocks.AMETHYST_BLOCK.defaultBlockState());
    }

    public static void sound(ServerLevel level, Vec3 pos, SoundEvent event, float volume, float pitch) {
        // A null player means no nearby listener is left out, and the sound plays in the players
        // category.
        level.playSound(null, pos.x, pos.y, pos.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    public static void sound(ServerLevel level, Vec3 pos, String soundId, float volume, float pitch) {
        // An empty id means "no sound". An id missing from the registry is skipped without error.
        if (soundId.isEmpty()) return;
        BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.parse(soundId))
                .ifPresent(event -> sound(level, pos, event, volume, pitch));
    }
}
