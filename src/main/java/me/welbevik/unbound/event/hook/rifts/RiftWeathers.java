package me.welbevik.unbound.event.hook.rifts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side effects of the rift weathers: POLLEN, GROWTH, LIFT,
 * PHOSPHENES and CATARACT.
 */
public final class RiftWeathers {

    /** How far around each player the weathers act. */
    private static final double REACH = 40.0;

    /** Ticks between a pollen mark and its hop; also how often marks are rolled. */
    private static final int HOP_DELAY = 20;

    /** Random ticks per section at full intensity. */
    private static final int GROWTH = 6;

    /** The follow range hostile mobs are cut down to in the cataract haze. */
    private static final double BLIND = 12.0;

    /** Id of the cataract follow-range modifier. */
    private static final Identifier HAZE = ModCommon.id("cataract");

    /**
     * Pending hop times by entity, per level. Weak on the level, so an
     * unloaded level drops its entries.
     */
    private static final Map<ServerLevel, Map<UUID, Long>> HOPS = new WeakHashMap<>();

    /** Pollen particle colour. */
    private static final int POLLEN = 0xF0A0F0;

    private RiftWeathers() {}

    /* ---------------------------------------------------------------- */
    /* POLLEN — exposed entities get marked, then hop a short way       */
    /* ---------------------------------------------------------------- */

    public static void pollen(ServerLevel level, float intensity, List<ServerPlayer> lit) {
        long now = level.getGameTime();
        // Marks are kept per level, so the same UUID in two levels never shares a due time.
        Map<UUID, Long> hops = HOPS.computeIfAbsent(level, l -> new HashMap<>());
        RandomSource rng = level.getRandom();

        // A set, so an entity inside the boxes of several lit players is handled only once per
        // call.
        Set<LivingEntity> near = new HashSet<>();
        for (ServerPlayer p : lit)
            level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(REACH, 16, REACH),
                    LivingEntity::isAlive).forEach(near::add);

        for (LivingEntity target : near) {
            // A marked entity only hops while it is still inside some lit player's box; otherwise
            // its mark just ages out.
            Long due = hops.get(target.getUUID());
            if (due != null) {
                if (now >= due) {
                    hops.remove(target.getUUID());
                    hop(level, target, rng);
                }
                continue;   // already marked: wait for the hop
            }
            // New marks are rolled only on game ticks divisible by HOP_DELAY.
            if (now % HOP_DELAY != 0) continue;
            // a suit keeps the pollen off
            if (Suit.worn(target)) continue;
            // only entities exposed to the weather
            if (!Pelting.exposed(level, target)) continue;
            // creative players are left alone
            if (target instanceof Player p && p.isCreative()) continue;

            // The chance per roll is 5% at intensity 1 and 2.5% at intensity 0.5.
            if (rng.nextFloat() < 0.05F * intensity) {
                hops.put(target.getUUID(), now + HOP_DELAY);
                RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.MOTE, POLLEN, 1.0F),
                        target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                        10, 0.35, 0.5, 0.35, 0.02);
                RiftFx.sound(level, target.position(), ModSounds.of("act.weather.pollen"), 0.8F, 1.6F);
            }
        }

        // drop stale marks, e.g. of entities that left range
        hops.values().removeIf(due -> now > due + HOP_DELAY * 10L);
    }

    /**
     * The hop itself: up to 12 tries for a random nearby surface spot at
     * about the same height where the entity fits.
     */
    private static void hop(ServerLevel level, LivingEntity target, RandomSource rng) {
        for (int attempt = 0; attempt < 12; attempt++) {
            // Each offset lies in [-3.5, 3.5) blocks from the current position.
            double x = target.getX() + (rng.nextDouble() - 0.5) * 7;
            double z = target.getZ() + (rng.nextDouble() - 0.5) * 7;
            BlockPos ground = RiftFx.surface(level, Mth.floor(x), Mth.floor(z));
            if (ground == null) continue;
            if (Math.abs(ground.getY() - target.getY()) > 2) continue;

            // The starting position is captured before teleporting, so the departure sound and
            // sparks play where the entity left.
            Vec3 from = target.position();
            // The box is moved to the candidate spot and tested before any teleport, so a failed
            // try leaves the entity untouched.
            if (!level.noCollision(target, target.getBoundingBox()
                    .move(x - target.getX(), ground.getY() - target.getY(), z - target.getZ()))) continue;
            target.teleportTo(x, ground.getY(), z);
            RiftFx.sound(level, from, ModSounds.of("act.weather.pollen.hop"), 0.8F, 1.2F);
            RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, POLLEN, 1.0F),
                    from.add(0, 0.8, 0), 8, 0.3, 0.05);
            RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.MOTE, POLLEN, 1.0F),
                    target.position().add(0, 0.8, 0), 8, 0.3, 0.05);
            return;
        }
        // no spot found: the entity stays put
    }

    /* ---------------------------------------------------------------- */
    /* GROWTH — extra random ticks for growing blocks near players      */
    /* ---------------------------------------------------------------- */

    public static void growth(ServerLevel level, float intensity, List<ServerPlayer> lit) {
        RandomSource rng = level.getRandom();
        // For example, intensity 0.5 gives 3 ticks per section. Any intensity below about 0.084
        // rounds to 0 and does nothing.
        int ticks = Math.round(GROWTH * intensity);
        if (ticks <= 0) return;

        // loaded chunks within two of each player, each visited once
        Set<Long> chunks = new HashSet<>();
        for (ServerPlayer p : lit) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            int cy = p.getBlockY() >> 4;
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    // Chunk x goes in the high 32 bits and chunk z in the low 32. The mask stops a
                    // negative z from setting the high bits, so distinct chunks never share a key.
                    if (!chunks.add(((long) (cx + dx) << 32) ^ ((cz + dz) & 0xFFFFFFFFL))) continue;
                    int x = cx + dx, z = cz + dz;
                    // hasChunk keeps this from loading chunks; an unloaded chunk is still recorded
                    // as visited.
                    if (!level.hasChunk(x, z)) continue;
                    LevelChunk chunk = level.getChunk(x, z);
                    // only the sections at and next to the player's height
                    for (int sy = cy - 1; sy <= cy + 1; sy++) {
                        int index = level.getSectionIndexFromSectionY(sy);
                        // Sections above or below the world's height range are skipped.
                        if (index < 0 || index >= chunk.getSectionsCount()) continue;
                        LevelChunkSection section = chunk.getSection(index);
                        if (section.hasOnlyAir() || !section.isRandomlyTicking()) continue;
                        for (int i = 0; i < ticks; i++) {
                            BlockPos at = new BlockPos((x << 4) + rng.nextInt(16),
                                    (sy << 4) + rng.nextInt(16), (z << 4) + rng.nextInt(16));
                            BlockState state = section.getBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15);
                            // Only blocks that both tick randomly and accept bone meal receive the
                            // extra ticks.
                            if (!state.isRandomlyTicking() || !(state.getBlock() instanceof BonemealableBlock)) continue;
                            state.randomTick(level, at, rng);   // the same random tick the game would give it
                        }
                    }
                }
        }
    }

    /* ---------------------------------------------------------------- */
    /* LIFT — slow falling for exposed entities in a fall               */
    /* ---------------------------------------------------------------- */

    public static void lift(ServerLevel level, float intensity, List<ServerPlayer> lit) {
        if (intensity < 0.30F) return;   // too weak to lift anything
        Set<LivingEntity> near = new HashSet<>();
        for (ServerPlayer p : lit)
            level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(REACH, 24, REACH),
                    LivingEntity::isAlive).forEach(near::add);
        for (LivingEntity e : near) {
            // Only entities falling faster than 0.2 blocks per tick count.
            if (e.onGround() || e.getDeltaMovement().y >= -0.2) continue;
            // They must also have already fallen more than 1.5 blocks.
            if (e.fallDistance <= 1.5) continue;
            if (!Pelting.exposed(level, e)) continue;
            // The effect lasts 40 ticks and is renewed on each call while the fall goes on. It is
            // ambient and shows no particles.
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, true, false, true));
        }
    }

    /* ---------------------------------------------------------------- */
    /* PHOSPHENES — mobs near players glow                              */
    /* ---------------------------------------------------------------- */

    public static void phosphenes(ServerLevel level, float intensity, List<ServerPlayer> lit) {
        if (intensity < 0.30F) return;
        // A mob inside several players' boxes simply has the same effect refreshed once per
        // player.
        for (ServerPlayer p : lit)
            for (Mob m : level.getEntitiesOfClass(Mob.class,
                    p.getBoundingBox().inflate(REACH, 16, REACH), LivingEntity::isAlive)) {
                // short, so the glow wears off soon after a mob leaves range
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, true, false, true));
            }
    }

    /* ---------------------------------------------------------------- */
    /* CATARACT — hostile mobs lose their sight range                   */
    /* ---------------------------------------------------------------- */

    public static void cataract(ServerLevel level, float intensity, List<ServerPlayer> lit) {
        // Each mob is adjusted once per call, even when several players' boxes overlap it.
        Set<Mob> dimmed = new HashSet<>();
        for (ServerPlayer p : lit)
            for (Mob m : level.getEntitiesOfClass(Mob.class,
                    p.getBoundingBox().inflate(REACH + 8, 24, REACH + 8),
                    e -> e.isAlive() && e instanceof Enemy)) {
                AttributeInstance follow = m.getAttribute(Attributes.FOLLOW_RANGE);
                // The mob is recorded before the null check, so a mob without follow range is not
                // revisited either.
                if (!dimmed.add(m) || follow == null) continue;
                // Below intensity 0.40 the haze is lifted from mobs in range instead.
                if (intensity < 0.40F) {
                    follow.removeModifier(HAZE);
                    continue;
                }
                // from the base value, so it never compounds with itself
                follow.addOrUpdateTransientModifier(new AttributeModifier(HAZE,
                        Math.min(0, BLIND - follow.getBaseValue()), AttributeModifier.Operation.ADD_VALUE));

                // drop a player target that is now out of sight
                if (m.getTarget() instanceof Player t && m.distanceTo(t) > BLIND)
                    m.setTarget(null);
            }
    }
}
