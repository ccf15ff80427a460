/*
 * Runs a rhythm puzzle on geode crystals in each server level. A first strike on a crystal opens a
 * song, and later strikes must land within WINDOW ticks of a whole number of periods after it.
 * NEED beats on time put the crystal into a calm spell that lasts CALM ticks. A strike off the
 * rhythm, or breaking a crystal that isn't calm, adds an expanding shock wave. tick must run every
 * server tick to grow those waves and expire old state. untilBeat, calm and probe only read the
 * per-level state, so they never create it.
 */
package me.welbevik.unbound.space.depths;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDepthsEnd;
import me.welbevik.unbound.registry.ModRealmSpace;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.worldgen.GeodeShape;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geode song: strike the same crystal in rhythm and the geode falls silent.
 * Server-side state, kept per level.
 */
public final class GeodeSong {

    /** Beat periods in ticks, by crystal size. */
    public static final int[] PERIODS = { 16, 22, 30 };

    /** Moment cues per period index. */
    private static final String[] RINGS = { "geode/ring_fast", "geode/ring_mid", "geode/ring_slow" };

    /** Beats an open song lasts before it lapses. */
    public static final int BEATS = 6;

    /** Allowed drift from the downbeat, each way. */
    public static final int WINDOW = 4;

    /** Beats on time needed to calm the geode. */
    public static final int NEED = 3;

    /** How long a calmed geode stays quiet, in ticks. */
    public static final int CALM = 2400;

    /**
     * Progress ids: SUNG is granted when a song opens, CALMED when a crystal is calmed, and HEART
     * on a heavy break of a calmed crystal.
     */
    public static final String SUNG = "geode/sung";
    public static final String CALMED = "geode/calmed";
    public static final String HEART = "geode/heart";

    /**
     * SPEED is how many blocks per tick a wave's radius grows in tick. KEY prefixes every
     * translation key used here.
     */
    private static final int COLOUR = 0xFF8A40;
    private static final float SPEED = 0.8F;
    private static final String KEY = "message.unbound.geode.";

    /** One crystal's open song. */
    private static final class Ring {
        /**
         * start is the game tick of the opening strike, which counts as beat 0. struck is the last
         * beat counted, and it starts at -1 so no real beat matches before the first one.
         */
        long start;
        int period;
        int hits;
        long struck = -1;
    }

    /** An expanding shock ring that hurts and pushes each entity once. */
    private static final class Wave {
        /**
         * damage is the full-strength hit, which fade then scales down. hit holds the ids of
         * entities this wave has already struck, so each entity is hit once.
         */
        Vec3 origin;
        long start;
        float reach;
        float damage;
        final IntOpenHashSet hit = new IntOpenHashSet();
    }

    /** Every song in one dimension. */
    private static final class Song {
        /** Open songs by key. */
        final Map<Integer, Ring> ringing = new HashMap<>();

        /** Calm windows by key, in game-time. */
        final Map<Integer, Long> calm = new HashMap<>();

        /**
         * wave caps this list at 12 entries.
         */
        final List<Wave> waves = new ArrayList<>();

        /** Per-player strike cooldown - no hold-left autofire of a rhythm. */
        final Map<UUID, Long> struck = new HashMap<>();

        /**
         * Only open songs and waves count here, so while the level is idle tick skips even the
         * periodic pruning of calm and struck.
         */
        boolean idle() {
            return ringing.isEmpty() && waves.isEmpty();
        }
    }

    /**
     * Keyed weakly by level, so an unloaded level's state can be collected.
     */
    private static final Map<ServerLevel, Song> SONGS = new WeakHashMap<>();

    private GeodeSong() {}

    /** Map key: geode index * 4096 + crystal slot. */
    private static int key(GeodeShape geode, int slot) {
        // Example: geode index 2, slot 5 gives 2 * 4096 + 5 = 8197. A geode missing from the list
        // gets index -1, which gives a negative key.
        return DepthsPlaces.geodes().indexOf(geode) * 4096 + slot;
    }

    /**
     * A player strikes a crystal: this either opens a song, lands a beat,
     * misses one, or does nothing at all.
     */
    public static void strike(ServerLevel level, BlockPos pos, ServerPlayer player) {
        GeodeShape geode = DepthsPlaces.geodeAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (geode == null || geode.cold() || !DepthsPlaces.inDepths(level)) return;
        int slot = geode.crystalAt(pos.getX(), pos.getY(), pos.getZ());
        if (slot < 0) return;
        long now = level.getGameTime();
        Song song = SONGS.computeIfAbsent(level, l -> new Song());
        Long last = song.struck.get(player.getUUID());
        // A second accepted strike by the same player within WINDOW ticks is ignored completely,
        // even on a calm crystal. The timestamp is only refreshed when a strike gets through.
        if (last != null && now - last < WINDOW) return;
        song.struck.put(player.getUUID(), now);
        int key = key(geode, slot);
        GeodeShape.Crystal crystal = geode.crystals()[slot];
        Vec3 at = Vec3.atCenterOf(pos);

        // A calmed geode only answers with a muted sound.
        Long calmed = song.calm.get(key);
        if (calmed != null && calmed > now) {
            level.playSound(null, pos, ModSounds.of("act.geode.calm"), SoundSource.BLOCKS, 0.6F, 0.6F);
            return;
        }

        Ring ring = song.ringing.get(key);
        if (ring == null) {
            Ring fresh = new Ring();
            fresh.start = now;
            // Longer crystals beat slower. A length of 40 gives tier 2 and period 30, 20 gives
            // period 22, and 16 or less gives period 16.
            int tier = crystal.length() > 34 ? 2 : crystal.length() > 16 ? 1 : 0;
            fresh.period = PERIODS[tier];
            song.ringing.put(key, fresh);
            Moments.play(level, RINGS[tier], at, COLOUR, 0F, null, null, 0);
            // The opening strike sends out a weak wave with reach 9 and damage 1.
            wave(song, at, now, 9F, 1F);
            ProgressManager.grant(player, SUNG);
            return;
        }
        // The beat is the nearest whole period. Example with period 22: offset 47 gives beat 2 and
        // drift 3, which is on time. Offset 50 gives drift 6, a miss. Offset 2 rounds to beat 0,
        // which is also a miss.
        long offset = now - ring.start;
        long beat = Math.round((double) offset / ring.period);
        long drift = offset - beat * ring.period;
        if (beat < 1 || Math.abs(drift) > WINDOW) {
            // Struck off the rhythm: the geode wakes angry.
            song.ringing.remove(key);
            Moments.play(level, "geode/wave", at, COLOUR, 0F, null, null, 0);
            wave(song, at, now, 16F, 5F);
            Notice.send(player, Notice.Kind.DENY, Component.translatable(KEY + "miss"));
            return;
        }
        // Any further strike inside the same beat, by any player, counts nothing.
        if (beat == ring.struck) return; // one beat, one blow
        ring.struck = beat;
        ring.hits++;
        // Pitch climbs 0.95, 1.2, 1.45 over the three needed hits.
        float pitch = 0.7F + 0.25F * ring.hits;
        level.playSound(null, pos, ModSounds.of("act.geode.ring"), SoundSource.BLOCKS, 1.4F, pitch);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL), SoundSource.BLOCKS, 1F, pitch);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFE0A0, 1.2F),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6 + ring.hits * 3, 0.5, 0.5, 0.5, 0.05);
        Notice.progress(player, Component.translatable(KEY + "beat", ring.hits, NEED), ring.hits, NEED);
        // The calm entry stores an absolute game time, and calm, probe and broke compare it
        // against the current time.
        if (ring.hits >= NEED) {
            song.ringing.remove(key);
            song.calm.put(key, now + CALM);
            Moments.play(level, "geode/calm", at, 0xFFD890, 0F, null, null, 0);
            Notice.send(player, Notice.Kind.DONE, Component.translatable(KEY + "calm"));
            ProgressManager.grant(player, CALMED);
        }
    }

    /**
     * A crystal broke. One that isn't calmed sends out a wave; a heavy break
     * by a non-creative player drops the great fire rose when calmed, or a
     * few fire roses otherwise.
     */
    public static void broke(ServerLevel level, BlockPos pos, ServerPlayer player, boolean heavy) {
        GeodeShape geode = DepthsPlaces.inDepths(level)
                ? DepthsPlaces.geodeAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) : null;
        // Outside the depths, off a crystal or in a cold geode, slot stays -1 and calmed stays
        // true, so a heavy break there still drops the great fire rose.
        int slot = geode == null || geode.cold() ? -1 : geode.crystalAt(pos.getX(), pos.getY(), pos.getZ());
        long now = level.getGameTime();
        boolean calmed = true;
        if (slot >= 0) {
            Song song = SONGS.computeIfAbsent(level, l -> new Song());
            int key = key(geode, slot);
            Long until = song.calm.get(key);
            calmed = until != null && until > now;
            if (!calmed) {
                // Cracking one geode shivers the rest.
                song.ringing.remove(key);
                Vec3 at = Vec3.atCenterOf(pos);
                Moments.play(level, "geode/wave", at, COLOUR, 0F, null, null, 0);
                // A heavy break sends reach 18 and damage 6, otherwise reach 12 and damage 4.
                wave(song, at, now, heavy ? 18F : 12F, heavy ? 6F : 4F);
            }
        }
        // A light break, or any break by a creative player, drops nothing from here, although the
        // wave above has already been added.
        if (!heavy || player.isCreative()) return;
        if (calmed) {
            Block.popResource(level, pos, new ItemStack(ModDepthsEnd.GREAT_FIRE_ROSE.get()));
            ProgressManager.grant(player, HEART);
        } else {
            // Drops 1 or 2 fire roses.
            Block.popResource(level, pos, new ItemStack(ModRealmSpace.FIRE_ROSE.get(), 1 + level.getRandom().nextInt(2)));
            Notice.send(player, Notice.Kind.WARN, Component.translatable(KEY + "shattered"));
        }
    }

    /** Ticks until the crystal's next beat, or -1 when it isn't ringing. */
    public static int untilBeat(ServerLevel level, BlockPos pos) {
        // Unlike strike, this lookup doesn't check the dimension or a cold geode.
        GeodeShape geode = DepthsPlaces.geodeAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Song song = SONGS.get(level);
        int slot = geode == null ? -1 : geode.crystalAt(pos.getX(), pos.getY(), pos.getZ());
        Ring ring = song == null || slot < 0 ? null : song.ringing.get(key(geode, slot));
        if (ring == null) return -1;
        long offset = level.getGameTime() - ring.start;
        int period = ring.period;
        // Example with period 16: offset 20 gives 2 * 16 - 20 = 12. Exactly on a beat, at offset
        // 32, it returns 16, the following beat, never 0.
        return (int) ((offset / period + 1) * period - offset);
    }

    public static boolean calm(ServerLevel level, BlockPos pos) {
        GeodeShape geode = DepthsPlaces.geodeAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Song song = SONGS.get(level);
        int slot = geode == null ? -1 : geode.crystalAt(pos.getX(), pos.getY(), pos.getZ());
        // True only while the stored expiry is still ahead of the current game time.
        Long until = song == null || slot < 0 ? null : song.calm.get(key(geode, slot));
        return until != null && until > level.getGameTime();
    }

    /** Writes the crystal's song state into probe data. */
    public static void probe(ServerLevel level, BlockPos pos, CompoundTag data) {
        GeodeShape geode = DepthsPlaces.inDepths(level)
                ? DepthsPlaces.geodeAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) : null;
        int slot = geode == null || geode.cold() ? -1 : geode.crystalAt(pos.getX(), pos.getY(), pos.getZ());
        if (slot < 0) return;
        Song song = SONGS.get(level);
        long now = level.getGameTime();
        int key = key(geode, slot);
        Long until = song == null ? null : song.calm.get(key);
        Ring ring = song == null ? null : song.ringing.get(key);
        if (until != null && until > now) {
            // gs is 2 for calm, 1 for ringing and 0 for asleep, and probeLine decodes it.
            data.putInt("gs", 2);
            // Remaining calm time in seconds, rounded up: 21 ticks gives (21 + 19) / 20 = 2.
            data.putInt("gl", (int) ((until - now + 19) / 20));
        } else if (ring != null) {
            data.putInt("gs", 1);
            data.putInt("gh", ring.hits);
        } else {
            data.putInt("gs", 0);
        }
    }

    public static Component probeLine(CompoundTag data) {
        // A tag without gs falls back to 0 and reads as asleep.
        return switch (data.getIntOr("gs", 0)) {
            case 1 -> Component.translatable(KEY + "probe.ringing", data.getIntOr("gh", 0), NEED).withStyle(ChatFormatting.GOLD);
            case 2 -> Component.translatable(KEY + "probe.calm", data.getIntOr("gl", 0)).withStyle(ChatFormatting.GREEN);
            default -> Component.translatable(KEY + "probe.asleep").withStyle(ChatFormatting.GRAY);
        };
    }

    private static void wave(Song song, Vec3 origin, long now, float reach, float damage) {
        // Once 12 waves are live, new ones are dropped silently, so a strike or break still plays
        // its cue without adding a wave.
        if (song.waves.size() >= 12) return;
        Wave wave = new Wave();
        wave.origin = origin;
        wave.start = now;
        wave.reach = reach;
        wave.damage = damage;
        song.waves.add(wave);
    }

    public static void tick(ServerLevel level) {
        Song song = SONGS.get(level);
        if (song == null || song.idle()) return;
        long now = level.getGameTime();
        var waves = song.waves.iterator();
        while (waves.hasNext()) {
            Wave wave = waves.next();
            // The radius grows 0.8 blocks per tick. A reach-16 wave is removed on the first tick
            // its radius passes 16, at 21 ticks.
            float radius = (now - wave.start) * SPEED;
            if (radius > wave.reach) {
                waves.remove();
                continue;
            }
            // The box only gathers candidates. The real test, below, checks the distance from the
            // entity's mid-height to the origin.
            AABB shell = new AABB(wave.origin, wave.origin).inflate(radius + 1.5);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, shell)) {
                if (wave.hit.contains(entity.getId())) continue;
                Vec3 off = entity.position().add(0, entity.getBbHeight() * 0.5, 0).subtract(wave.origin);
                double distance = off.length();
                // Only entities within 1.6 blocks of the ring's current radius are hit, so
                // anything inside or ahead of the shell is left for a later tick.
                if (Math.abs(distance - radius) > 1.6) continue;
                wave.hit.add(entity.getId());
                // Fade falls from 1 at the origin to 0.4 at full reach. Example: damage 5 at
                // radius 8 of reach 16 gives fade 0.7 and 3.5 damage.
                float fade = 1F - 0.6F * radius / wave.reach;
                entity.hurtServer(level, level.damageSources().magic(), wave.damage * fade);
                // An entity almost exactly at the origin has no direction, so it is pushed
                // straight up.
                Vec3 push = distance < 0.01 ? new Vec3(0, 1, 0) : off.scale(1 / distance);
                entity.push(push.x * 0.9 * fade, 0.25 + push.y * 0.5 * fade, push.z * 0.9 * fade);
                // Marks the entity for sync so the push reaches clients.
                entity.needsSync = true;
            }
        }
        // A song lapses after BEATS periods plus WINDOW ticks. Example: period 16 lapses after 100
        // ticks, which drops any partial hits.
        song.ringing.values().removeIf(ring -> now - ring.start > ring.period * (long) BEATS + WINDOW);
        // Every 200 ticks, expired calm spells and cooldowns older than 200 ticks are pruned.
        if (now % 200 == 0) {
            song.calm.values().removeIf(until -> until <= now);
            song.struck.values().removeIf(last -> now - last > 200);
        }
    }
}
