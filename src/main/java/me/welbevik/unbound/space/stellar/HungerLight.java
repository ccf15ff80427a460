package me.welbevik.unbound.space.stellar;

import java.util.List;
import java.util.Random;

import me.welbevik.unbound.block.stellar.ArchiveLampBlock;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.ability.DawnAbility;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModTabby;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Behaviour of the hunger shades. A shade standing in strong block light or in {@link DawnAbility#shines shining
 * dawn} burns, players near a shade are darkened unless they stand in shining dawn themselves, and shades douse the
 * lit Archive lamps around them.</p>
 */
public final class HungerLight {
    /** The distance, in blocks, at which a shade douses lamps. */
    public static final int REACH = 6;

    private static final int BURNS = 10;
    private static final int COLD = 0x6F82FF;
    private static final int WARM = 0xFFD070;

    private HungerLight() {
    }

    /**
     * Drives one tick of a shade. Every 20 ticks it burns when lit, and darkens nearby players that are not in
     * shining dawn; every 40 ticks it also douses the lit lamps within {@link #REACH}.
     *
     * @param level  the level
     * @param shade  the shade
     */
    public static void tick(ServerLevel level, Creature shade) {
        // Adding the entity id staggers shades so they do not all act on the same tick; floorMod
        // keeps rhythm in 0..39 even if the sum is negative. Pulses land at rhythm 0 and 20, so
        // once every 20 ticks.
        long rhythm = Math.floorMod(level.getGameTime() + shade.getId(), 40L);
        if (rhythm % 20 == 0 && shade.isAlive()) {
            if (lit(level, BlockPos.containing(shade.getEyePosition())) || DawnAbility.shines(level, shade.getEyePosition())) {
                shade.hurtServer(level, level.damageSources().magic(), 3.0F);
                level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, WARM, 0.8F),
                        shade.getX(), shade.getY() + 1.2, shade.getZ(), 6, 0.3, 0.5, 0.3, 0.02);
                level.sendParticles(new BossParticle(BossParticle.Kind.ASH, 0x14102A, 1.0F),
                        shade.getX(), shade.getY() + 1.0, shade.getZ(), 4, 0.3, 0.6, 0.3, 0.01);
            }

            for (ServerPlayer player : level.players()) {
                // 36.0 is six squared, so this is a six-block radius.
                if (!player.isSpectator() && !player.isCreative()
                        && player.distanceToSqr(shade) < 36.0
                        && !DawnAbility.shines(level, player.position().add(0, 1, 0))) {
                    // Darkness lasts 60 ticks against a 20-tick pulse, so it stays on without a
                    // gap while the player remains near.
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
                }
            }

            // Only the rhythm-0 pulse goes on, so lamps are doused every 40 ticks while the burn
            // and darkness run every 20.
            if (rhythm != 0) {
                return;
            }

            BlockPos at = shade.blockPosition();
            boolean caught = false;
            // This is a cube, not a sphere: 13 × 13 × 13 = 2197 positions per sweep.
            for (BlockPos nearby : BlockPos.betweenClosed(at.offset(-REACH, -REACH, -REACH),
                    at.offset(REACH, REACH, REACH))) {
                BlockState state = level.getBlockState(nearby);
                if (state.is(ModTabby.ARCHIVE_LAMP.get()) && state.getValue(ArchiveLampBlock.LIT)
                        && !DawnAbility.shines(level, Vec3.atCenterOf(nearby))) {
                    // betweenClosed reuses one mutable position, so it must be copied before being
                    // handed on.
                    ArchiveLampBlock.douse(level, nearby.immutable(), state);
                    caught = true;
                }
            }
            if (caught) {
                level.playSound(null, at, ModSounds.of("act.shade.douse"), SoundSource.HOSTILE, 0.4F, 1.8F);
            }
        }
    }

    /**
     * Whether {@code at} is lit strongly enough to burn: its block light is at least {@code BURNS} and a real light
     * source nearby still reaches it with that strength.
     *
     * @param level  the level
     * @param at     the position
     * @return true when it would burn
     */
    static boolean lit(ServerLevel level, BlockPos at) {
        // A cheap light-level check first, so the block search runs only where the level already
        // reaches BURNS.
        if (level.getBrightness(LightLayer.BLOCK, at) < BURNS) {
            return false;
        }
        // Search a diamond of taxicab radius 5 for an emitting block (invisible light blocks excluded) whose light
        // still has the burning strength after falling off over the distance.
        int reach = 5;
        BlockPos.MutableBlockPos seek = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                // The dz range shrinks with |dx| + |dy| and is empty once that exceeds reach,
                // which cuts the cube down to the diamond.
                for (int dz = -(reach - Math.abs(dx) - Math.abs(dy)); dz <= reach - Math.abs(dx) - Math.abs(dy); dz++) {
                    BlockState there = level.getBlockState(seek.setWithOffset(at, dx, dy, dz));
                    int emission = there.getLightEmission();
                    // Light falls off by one per taxicab step: emission 15 at distance 5 leaves
                    // exactly 10 and burns, while 14 at distance 5 leaves 9 and does not.
                    if (emission >= BURNS && !there.is(Blocks.LIGHT)
                            && emission - Math.abs(dx) - Math.abs(dy) - Math.abs(dz) >= BURNS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Burns and throws back every living shade within five blocks of {@code spark}.
     *
     * @param level  the level
     * @param spark  the centre of the burst
     */
    public static void burst(ServerLevel level, BlockPos spark) {
        EntityType<?> type = ModEntities.creature("hunger_shade");
        if (type == null) {
            return;
        }
        Vec3 center = Vec3.atCenterOf(spark);
        // The box spans five blocks on each axis from the block, a cube rather than a radius. The
        // cast relies on this type always being a Creature.
        for (Creature shade : (List<Creature>) (List<?>) level.getEntities(type, new AABB(spark).inflate(5.0),
                Entity::isAlive)) {
            shade.hurtServer(level, level.damageSources().magic(), 8.0F);
            // A shade exactly at the centre normalises to a zero vector and is only lifted, not
            // thrown.
            Vec3 thrown = shade.position().subtract(center).normalize().scale(0.9);
            shade.push(thrown.x, 0.2, thrown.z);
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, WARM, 1.2F),
                    shade.getX(), shade.getY() + 1.0, shade.getZ(), 10, 0.4, 0.6, 0.4, 0.08);
        }
    }

    /**
     * Spawns one shade near the player, unless the player is in creative or spectator mode or inside the Archive,
     * there are already three living shades within 64 blocks, or eight in the star field.
     *
     * @param level  the level
     * @param player the player
     * @param field  the star field
     */
    static void swarm(ServerLevel level, ServerPlayer player, StarField field) {
        if (player.isCreative() || player.isSpectator() || SwarmArchive.inside(player.position())) {
            return;
        }
        EntityType<?> type = ModEntities.creature("hunger_shade");
        if (type == null) {
            return;
        }

        Vec3 here = player.position();
        // A 64-block cube around the player, not a sphere.
        int herd = level.getEntities(type, new AABB(here, here).inflate(64.0), Entity::isAlive).size();
        if (herd >= 3) {
            return;
        }

        Vec3 nebula = field.place().center();
        // The field cap uses the field radius sideways but a fixed 200 blocks up and down.
        if (level.getEntities(type,
                new AABB(nebula, nebula).inflate(field.place().radius(), 200.0, field.place().radius()),
                Entity::isAlive).size() >= 8) {
            return;
        }

        // Seeded from game time and player id, so a given player and tick always pick the same
        // spot and facing.
        Random rng = new Random(level.getGameTime() * 31L + player.getId());
        Vec3 where = Swarm.hole(field, here, 56.0, rng);
        // No open spot was found, so nothing spawns this time.
        if (where == null) {
            return;
        }
        // As in burst, the cast relies on this type always creating a Creature.
        Creature shade = (Creature) type.create(level, EntitySpawnReason.EVENT);
        if (shade == null) {
            return;
        }
        shade.snapTo(where.x, where.y, where.z, rng.nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(shade);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, COLD, 2.0F),
                where.x, where.y + 1.0, where.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, COLD, 0.9F),
                where.x, where.y + 1.0, where.z, 16, 0.6, 0.9, 0.6, 0.03);
        level.playSound(null, BlockPos.containing(where), ModSounds.of("act.shade.arrive"), SoundSource.HOSTILE,
                0.6F, 0.6F);
    }
}
