package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.block.small.GeyserVentBlock;
import me.welbevik.unbound.block.small.SmokerVentBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.mystery.ArkSong;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side ambience for the small worlds: steam from geyser vents, smoke and embers from
 * smoker vents, plankton and light shafts under water, and the glow around the huge swimmers,
 * which are picked out by size and movement type rather than by entity type.
 */
public final class SmallWorldFx {
    private SmallWorldFx() {}

    /**
     * Radius in chunks of the scanned square, which is 15 by 15 chunks.
     */
    private static final int REACH = 7;
    private static final double FAR = 112.0;
    private static final double NEAR = 48.0;

    // particle tints
    private static final int VAPOUR = 0xDCEFFA, FROST = 0xBFE6FF;
    private static final int SMOKE = 0x2C2826, BUBBLE = 0xBFE8F4, EMBER = 0xFF9A4A;
    private static final int PLANKTON = 0x6CF0DC, PLANKTON_VIOLET = 0xB49CFF;
    private static final int SNOW = 0xCFE8F8, SHAFT = 0xBFE6FF;

    // the huge swimmers, gathered once a second within WHALE_REACH of the camera
    private static final int WHALE = 0x58F0DC;
    private static final int MAT = 0xFF8A3A;
    private static final double WHALE_REACH = 128.0;
    private static final List<Creature> WHALES = new ArrayList<>();

    /**
     * The smoothed underwater ambient lift, kept between 0 and 1 by light().
     */
    private static float deep;

    private static final SoundEvent WHALE_SONG = ModSounds.of("entity.underice_whale.song");
    /** Each whale sings once per cycle, for the first SONG_LENGTH ticks of it. */
    private static final long SONG_EVERY = 640L;
    private static final long SONG_LENGTH = 112L;

    /** The constellation shows only between these camera distances from the whale. */
    private static final double STARS_FROM = 18.0;
    private static final double STARS_REACH = 124.0;

    // the constellation is projected onto a sphere of this radius around the camera
    private static final double STARS_AT = 24.0;
    /**
     * Star positions in whale space before the hull's scale, as (lateral, height, forward).
     * Each is mirrored to both flanks unless it lies on the centre line.
     */
    private static final float[][] STARS = {
        {12, 11, -36}, {12, 11, -24}, {13, 11, -12}, {13, 11, 0}, {12, 11, 12},
        {9, 11, 24}, {8, 11, 34}, {6, 11, 44}, {3.5f, 11, 54},
        {26, 7, -3}, {34, 7, -2}, {40, 8, -1},
        {12, 12, 62}, {20, 12, 66},
        {0, -5, -36},
        {0, 22, -20},
    };

    private static final byte GEYSER = 1, SMOKER = 2, LAMP = 3;
    private static final int LAMPLIGHT = 0xCFF4FF;
    /**
     * The level the cache belongs to, or null outside the small worlds.
     */
    private static @Nullable ClientLevel known;
    /**
     * Vent and lamp positions by kind, filled by scan and pruned by distance in tick.
     */
    private static final Map<BlockPos, Byte> VENTS = new HashMap<>();
    /**
     * The next slot of the sweep.
     */
    private static int cursor;

    /**
     * Call every client tick with the player's block position. Outside the small worlds it only
     * clears state.
     */
    public static void tick(ClientLevel level, int px, int py, int pz) {
        // Leaving the small worlds clears the cache once. Setting known to null lets later ticks
        // skip the clear.
        if (!SmallWorlds.is(level)) {
            if (known != null) {
                known = null;
                VENTS.clear();
            }
            return;
        }
        // Any other level instance clears the cache and restarts the sweep from its first slot.
        if (known != level) {
            known = level;
            VENTS.clear();
            cursor = 0;
        }
        // >> 4 floors, so negative block coordinates map to the right chunk (-1 to -1).
        scan(level, px >> 4, pz >> 4);

        RandomSource random = level.getRandom();
        long tick = level.getGameTime();
        Iterator<Map.Entry<BlockPos, Byte>> iterator = VENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Byte> entry = iterator.next();
            BlockPos pos = entry.getKey();
            // Distance is measured between block centres.
            double dist = Math.sqrt(pos.distToCenterSqr(px + 0.5, py + 0.5, pz + 0.5));
            // Chunks that leave the scanned square are never rescanned, so their entries are
            // dropped here once they are beyond 1.6 times FAR (179.2 blocks). Entries between 112
            // and 179.2 blocks are kept but idle, so a player near the edge does not lose and
            // rebuild them.
            if (dist > FAR * 1.6) {
                iterator.remove();
            } else if (dist <= FAR) {
                // Geysers run out to FAR, lamps only within 76.8 blocks, and any other entry (a
                // smoker) only within 48.
                if (entry.getValue() == GEYSER) {
                    geyser(level, pos, tick, dist, random);
                } else if (entry.getValue() == LAMP) {
                    // a slow glow around underwater station lamps
                    if (dist < NEAR * 1.6 && (tick + pos.asLong()) % 9L == 0 && Quality.glow()) {
                        add(level, BossParticle.Kind.HALO, LAMPLIGHT, 2.4f + random.nextFloat() * 1.2f,
                            pos.getX() + 0.5 + spread(random, 0.6), pos.getY() + 0.5 + spread(random, 0.6),
                            pos.getZ() + 0.5 + spread(random, 0.6), 0, 0, 0);
                    }
                } else if (dist < NEAR) {
                    smoker(level, pos, random);
                }
            }
        }

        // the titan's sea has its own effects
        if (!TitanFx.here(level)) {
            plankton(level, random);
            shafts(level, random);
        }
        whales(level, tick, random);
        breath(level, px, py, pz, tick, random);
    }

    /** How strong the occator haze is just now, or 0 outside the small worlds. */
    public static float breath() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && SmallWorlds.is(level) ? ClientWeather.strength("occator_haze") : 0f;
    }

    /**
     * The haze on the ground: hoarfrost and vapour rising off occator salt, and a thin
     * drift of hoar over any other ground near the player's height.
     */
    private static void breath(ClientLevel level, int px, int py, int pz, long tick, RandomSource random) {
        float breath = breath();
        // Below 0.05 haze nothing is spawned, not even sound.
        if (breath < 0.05f) return;
        int tries = Quality.particles(6);
        for (int i = 0; i < tries; i++) {
            // Offsets run from -28 to 28 blocks on each axis.
            int x = px + random.nextInt(57) - 28, z = pz + random.nextInt(57) - 28;
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Columns whose surface is more than 24 blocks above or below the player are skipped.
            if (Math.abs(ground - py) > 24) continue;
            // The heightmap gives the first free y above the column, so ground - 1 is its top
            // block.
            boolean hot = level.getBlockState(new BlockPos(x, ground - 1, z)).is(ModBlocks.OCCATOR_SALT.get());
            if (hot && random.nextFloat() < 0.5f * breath) {
                // hoarfrost thrown up off the salt
                int count = 2 + random.nextInt(3);
                for (int k = 0; k < count; k++) add(level, BossParticle.Kind.HOAR, 0xE8F6FF, 0.9f + random.nextFloat() * 0.9f,
                    x + 0.5 + spread(random, 0.4), ground + 0.1, z + 0.5 + spread(random, 0.4),
                    spread(random, 0.05), 0.25 + random.nextDouble() * 0.5, spread(random, 0.05));
                // and a slow wisp of vapour above it
                add(level, BossParticle.Kind.WISP, VAPOUR, 1.2f + random.nextFloat() * 1.4f,
                    x + 0.5, ground + 0.3, z + 0.5, spread(random, 0.03),
                    0.06 + random.nextDouble() * 0.08, spread(random, 0.03));
                if (random.nextInt(40) == 0) level.playLocalSound(x + 0.5, ground, z + 0.5,
                    ModSounds.of("act.ceres.breath"), SoundSource.WEATHER, 0.35f * breath,
                    0.7f + random.nextFloat() * 0.3f, false);
            } else if (!hot && random.nextFloat() < 0.35f * breath) {
                // elsewhere only a faint drift, somewhere up to five blocks above the ground
                add(level, BossParticle.Kind.HOAR, 0xD4ECF8, 0.6f + random.nextFloat() * 0.6f,
                    x + 0.5, ground + 0.4 + random.nextDouble() * 5, z + 0.5,
                    spread(random, 0.02), 0.01 + random.nextDouble() * 0.02, spread(random, 0.02));
            }
        }
    }

    /** Rescans one chunk of the square around the player per tick for vents and lamps. */
    private static void scan(ClientLevel level, int chunkX, int chunkZ) {
        int span = REACH * 2 + 1;
        // The cursor walks the 15 by 15 square of chunks around the player's chunk, one chunk per
        // tick, so each chunk is rescanned every 225 ticks. Slot 0 is the corner at (-7, -7)
        // chunks and slot 224 the corner at (+7, +7). The square moves with the player.
        int slot = cursor++ % (span * span);
        int cx = chunkX + slot % span - REACH;
        int cz = chunkZ + slot / span - REACH;
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        // Entries of this chunk are dropped before the rescan, even when the chunk is not loaded.
        // A vent that was broken or unloaded therefore leaves the cache within one full sweep.
        VENTS.keySet().removeIf(pos -> (pos.getX() >> 4) == cx && (pos.getZ() >> 4) == cz);
        if (chunk == null) return;
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            if (section.hasOnlyAir() || !section.maybeHas(SmallWorldFx::vent)) continue;
            int base = level.getSectionYFromSectionIndex(index) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.getBlock() instanceof GeyserVentBlock) {
                            VENTS.put(new BlockPos((cx << 4) + x, base + y, (cz << 4) + z), GEYSER);
                        } else if (state.getBlock() instanceof SmokerVentBlock) {
                            VENTS.put(new BlockPos((cx << 4) + x, base + y, (cz << 4) + z), SMOKER);
                        } else if (state.is(ModBlocks.STATION_LAMP.get())
                                && base + y < level.getSeaLevel() && (x + y + z) % 2 == 0) {
                            // only lamps below sea level, and only every other one
                            VENTS.put(new BlockPos((cx << 4) + x, base + y, (cz << 4) + z), LAMP);
                        }
                    }
                }
            }
        }
    }

    /**
     * Must accept every block that scan records. A section whose palette holds none of these
     * blocks is skipped without reading it.
     */
    private static boolean vent(BlockState state) {
        return state.getBlock() instanceof GeyserVentBlock || state.getBlock() instanceof SmokerVentBlock
            || state.is(ModBlocks.STATION_LAMP.get());
    }

    /** The burst phase comes from the game time and the vent's position alone. */
    private static void geyser(ClientLevel level, BlockPos pos, long tick, double dist, RandomSource random) {
        double x = pos.getX() + 0.5, y = pos.getY() + 1.05, z = pos.getZ() + 0.5;
        int phase = GeyserVentBlock.burst(tick, pos);
        if (phase < 0) {
            // a dormant vent only lets off the odd wisp
            if (dist < NEAR && random.nextInt(6) == 0 && Quality.cue(random)) {
                add(level, BossParticle.Kind.WISP, VAPOUR, 0.4f + random.nextFloat() * 0.3f,
                    x, y, z, spread(random, 0.01), 0.04 + random.nextDouble() * 0.03, spread(random, 0.01));
            }
            return;
        }
        // ramps up over the first 16 ticks and down over the last 30 of the burst
        float power = Math.min(1f, phase / 16f) * Math.min(1f, (120 - phase) / 30f);
        boolean close = dist < NEAR;
        // the column: frost jetting up, wisps billowing around it
        int frost = Quality.particles(close ? 8 : 3);
        for (int i = 0; i < frost; i++) {
            add(level, BossParticle.Kind.FROST, FROST, close ? 1.2f + random.nextFloat() * 1.4f : 2.4f + random.nextFloat() * 1.4f,
                x + spread(random, 0.3), y, z + spread(random, 0.3),
                spread(random, 0.12), (1.2 + random.nextDouble() * 1.6) * power, spread(random, 0.12));
        }
        int wisps = Quality.particles(close ? 4 : 2);
        for (int i = 0; i < wisps; i++) {
            add(level, BossParticle.Kind.WISP, VAPOUR, close ? 1.8f + random.nextFloat() * 1.8f : 3.2f + random.nextFloat() * 1.8f,
                x + spread(random, 0.5), y + random.nextDouble() * 3.0, z + spread(random, 0.5),
                spread(random, 0.2), (0.5 + random.nextDouble() * 1.5) * power, spread(random, 0.2));
        }
        if (random.nextInt(2) == 0 && Quality.cue(random)) {
            add(level, BossParticle.Kind.RIME, 0xFFFFFF, 1.1f, x, y + 0.5, z, spread(random, 0.7),
                (0.6 + random.nextDouble() * 0.9) * power, spread(random, 0.7));
        }
        // a hiss every 14 ticks of the burst, only when close
        if (close && phase % 14 == 0) {
            level.playLocalSound(x, y, z, ModSounds.of("act.moon.geyser"), SoundSource.BLOCKS,
                0.5f * power, 0.45f + random.nextFloat() * 0.2f, false);
        }
    }

    private static void smoker(ClientLevel level, BlockPos pos, RandomSource random) {
        double x = pos.getX() + 0.5, y = pos.getY() + 1.1, z = pos.getZ() + 0.5;
        if (Quality.cue(random)) {
            // black ink coming out, not grey
            add(level, BossParticle.Kind.INK, SMOKE, 0.8f + random.nextFloat() * 0.9f,
                x + spread(random, 0.3), y, z + spread(random, 0.3),
                spread(random, 0.03), 0.2 + random.nextDouble() * 0.16, spread(random, 0.03));
        }
        if (random.nextInt(3) == 0) {
            add(level, BossParticle.Kind.BUBBLE, BUBBLE, 0.5f + random.nextFloat() * 0.4f,
                x + spread(random, 0.6), y, z + spread(random, 0.6),
                0, 0.12 + random.nextDouble() * 0.1, 0);
        }
        if (random.nextInt(8) == 0) {
            add(level, BossParticle.Kind.FLICKER, EMBER, 1.0f, x + spread(random, 0.5), y,
                z + spread(random, 0.5), 0, 0.012, 0); // ember drifting up
        }
        if (Quality.glow() && random.nextInt(4) == 0) {
            // the vent's glow: a hot core, a wider amber halo above, now and then a dim one higher still
            add(level, BossParticle.Kind.HALO, 0xFFD890, 0.5f + random.nextFloat() * 0.4f,
                x + spread(random, 0.3), y + random.nextDouble() * 0.6, z + spread(random, 0.3), 0, 0.02, 0);
            add(level, BossParticle.Kind.HALO, MAT, 0.9f + random.nextFloat() * 0.7f,
                x + spread(random, 0.9), y + 0.4 + random.nextDouble() * 1.8, z + spread(random, 0.9), 0, 0.015, 0);
            if (random.nextInt(5) == 0) {
                add(level, BossParticle.Kind.HALO, 0xC85A28, 1.8f + random.nextFloat(), x + spread(random, 1.4),
                    y + 0.8 + random.nextDouble() * 2.4, z + spread(random, 1.4), 0, 0.01, 0);
            }
            add(level, BossParticle.Kind.FLICKER, EMBER, 0.6f + random.nextFloat() * 0.5f,
                x + spread(random, 0.7), y + random.nextDouble(), z + spread(random, 0.7),
                spread(random, 0.01), 0.03 + random.nextDouble() * 0.03, spread(random, 0.01));
        }
    }

    private static void plankton(ClientLevel level, RandomSource random) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        if (camera.getFluidInCamera() != FogType.WATER) return;
        int count = Quality.particles(5);
        for (int i = 0; i < count; i++) {
            double x = camera.position().x + spread(random, 18.0);
            double y = camera.position().y + spread(random, 10.0);
            double z = camera.position().z + spread(random, 18.0);
            if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) continue;
            // sea snow: slowly sinking, with a small side slide
            add(level, BossParticle.Kind.SEA_SNOW, SNOW, 0.8f + random.nextFloat() * 1.2f,
                x, y, z, spread(random, 0.006), -0.004, spread(random, 0.006));
        }
        // now and then a medusa, mostly cyan, sometimes violet
        if (random.nextInt(12) == 0 && Quality.cue(random)) {
            double x = camera.position().x + spread(random, 30.0);
            double y = camera.position().y + spread(random, 14.0);
            double z = camera.position().z + spread(random, 30.0);
            if (level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
                int cap = random.nextInt(3) == 0 ? PLANKTON_VIOLET : PLANKTON;
                add(level, BossParticle.Kind.MEDUSA, cap, 1.2f + random.nextFloat() * 1.3f,
                    x, y, z, spread(random, 0.004), 0.006, spread(random, 0.004));
                add(level, BossParticle.Kind.HALO, cap, 0.9f, x, y, z, 0, 0.006, 0);
            }
        }
        // rare: a shoal of tiny fish drifting through together
        if (random.nextInt(50) == 0) {
            double x = camera.position().x + spread(random, 26.0);
            double y = camera.position().y + spread(random, 10.0);
            double z = camera.position().z + spread(random, 26.0);
            // The drift is shared so the shoal moves together; each fry adds only a small jitter.
            double dx = spread(random, 0.05), dz = spread(random, 0.05);
            int fish = Quality.particles(10);
            for (int i = 0; i < fish; i++) {
                double fx = x + spread(random, 1.6), fy = y + spread(random, 0.8), fz = z + spread(random, 1.6);
                if (!level.getFluidState(BlockPos.containing(fx, fy, fz)).is(FluidTags.WATER)) continue;
                add(level, BossParticle.Kind.FRY, PLANKTON, 0.8f + random.nextFloat() * 0.6f,
                    fx, fy, fz, dx + spread(random, 0.008), spread(random, 0.004), dz + spread(random, 0.008));
            }
        }
        int fish = Quality.particles(2);
        for (int i = 0; i < fish; i++) {
            double x = camera.position().x + spread(random, 28.0);
            double y = camera.position().y + spread(random, 16.0);
            double z = camera.position().z + spread(random, 28.0);
            if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) continue;
            add(level, BossParticle.Kind.FLICKER, random.nextInt(5) == 0 ? PLANKTON_VIOLET : PLANKTON,
                0.7f + random.nextFloat() * 0.8f, x, y, z,
                spread(random, 0.01), spread(random, 0.008), spread(random, 0.01));
        }
    }

    /**
     * Shafts of daylight under the surface, sized by how much daylight there is, rising
     * from where the open water below the surface ends.
     */
    private static void shafts(ClientLevel level, RandomSource random) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        if (camera.getFluidInCamera() != FogType.WATER || !Quality.glow()) return;
        // Below 0.15 daylight there are no shafts. Height scales with daylight: 10 to 18 blocks at
        // 1, and 5 to 9 at 0.5.
        if (MoonSky.daylight() < 0.15f) return;
        int sea = level.getSeaLevel();
        int columns = Quality.layers(3) * 4;
        for (int i = 0; i < columns; i++) {
            double x = camera.position().x + spread(random, 34.0);
            double z = camera.position().z + spread(random, 34.0);
            // only under open sky at the surface
            BlockPos surface = BlockPos.containing(x, sea - 1, z);
            if (!level.getFluidState(surface).is(FluidTags.WATER)) continue;
            // Sky light must be 13 or more just above the surface, so only columns open to the sky
            // get a shaft.
            if (level.getBrightness(LightLayer.SKY, surface.above()) < 13) continue;
            // walk down until the water is open five blocks around, at most 42 blocks deep
            int floor = sea - 2;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            // This steps down from sea - 2 while any of the four probes 5 blocks out is not water,
            // and stops at sea - 44 at the latest.
            while (floor > sea - 44 && (!level.getFluidState(probe.set(x + 5, floor, z)).is(FluidTags.WATER)
                    || !level.getFluidState(probe.set(x - 5, floor, z)).is(FluidTags.WATER)
                    || !level.getFluidState(probe.set(x, floor, z + 5)).is(FluidTags.WATER)
                    || !level.getFluidState(probe.set(x, floor, z - 5)).is(FluidTags.WATER))) floor--;
            float height = (10f + random.nextFloat() * 8f) * MoonSky.daylight();
            add(level, BossParticle.Kind.SHAFT, SHAFT, height, x,
                floor + 3.0 - height * (0.8 + random.nextDouble() * 0.4), z, 0, -0.004, 0);
        }
    }

    /**
     * The tick within the current song, or -1 when the whale is not singing. The phase
     * comes from the world clock, offset per whale.
     */
    private static long song(Creature whale, long tick) {
        // Offsetting by the entity id keeps whales out of step. For example, id 3 at tick 1000
        // gives (1000 + 291) % 640 = 11, so that whale is 11 ticks into its song. Singing covers
        // 112 of every 640 ticks.
        long offset = (tick + whale.getId() * 97L) % SONG_EVERY;
        return offset < SONG_LENGTH ? offset : -1L;
    }

    /** A point in whale space, turned with the body and scaled with the hull, in the world. */
    private static Vec3 point(Creature whale, float lateral, float height, float forward) {
        // Star, halo and note coordinates are in sixteenths of the kind's scale, so a larger kind
        // spreads the same pattern wider.
        float s = whale.kind().scale() / 16f;
        float yaw = whale.yBodyRot * Mth.DEG_TO_RAD; // degrees to radians
        // (fx, fz) is the unit vector the body faces. A positive forward value is subtracted along
        // it, and a positive height goes up from the whale's feet.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        return new Vec3(
            whale.getX() - fx * forward * s - fz * lateral * s,
            whale.getY() + height * s,
            whale.getZ() - fz * forward * s + fx * lateral * s);
    }

    /**
     * The stars over a whale, projected onto a sphere of STARS_AT around the camera so they
     * read as sky, brighter while the whale sings.
     */
    private static void constellation(ClientLevel level, Creature whale, Camera camera, long tick, boolean sings) {
        Vec3 eye = camera.position();
        double dist = Math.sqrt(whale.distanceToSqr(eye));
        if (dist < STARS_FROM || dist > STARS_REACH) return;
        // fade in past STARS_FROM and out towards STARS_REACH
        float fade = (float) (Mth.clamp((dist - STARS_FROM) / 14.0, 0.0, 1.0)
            * Mth.clamp((STARS_REACH - dist) / 30.0, 0.0, 1.0));
        // big soft halos along the back, every fourth tick
        if (Quality.glow() && tick % 4 == 0) {
            // This draws three halos, at forward -24, 8 and 40.
            for (float forward = -24f; forward <= 40f; forward += 32f) {
                Vec3 to = point(whale, 0f, 11f, forward).subtract(eye);
                // Each point keeps its direction from the eye but is pulled onto the sphere of
                // radius 24. For example, a point 96 blocks away gets scale 0.25, so this halo's
                // size is max(1.2, 3.5) = 3.5 before the fade.
                double scale = STARS_AT / to.length();
                level.addParticle(new BossParticle(BossParticle.Kind.HALO, sings ? 0xD8FFF8 : WHALE,
                        (float) Math.max(1.2, 14.0 * scale) * fade), true, true,
                    eye.x + to.x * scale, eye.y + to.y * scale, eye.z + to.z * scale, 0, 0, 0);
            }
        }
        // on lower quality only every second or third star is drawn each tick, in turn
        int step = Quality.low() ? 3 : Quality.glow() ? 1 : 2;
        // The 16 stars fill 32 slots, two per star. Starting at tick % step means each slot is
        // drawn once every step ticks.
        for (int i = (int) (tick % step); i < STARS.length * 2; i += step) {
            float[] star = STARS[i >> 1];
            // even indices are the right flank, odd the mirrored left; centre-line stars once
            if ((i & 1) == 1 && star[0] == 0f) continue;
            Vec3 to = point(whale, (i & 1) == 0 ? star[0] : -star[0], star[1], star[2]).subtract(eye);
            double scale = STARS_AT / to.length();
            float size = (float) Math.max(1.5, 6.5 * scale) * (sings ? 1.7f : 1f) * (0.6f + 0.4f * fade);
            // Only stars with a negative height, below the hull line, take the violet tint.
            int color = star[1] < 0f ? PLANKTON_VIOLET : sings ? 0xD8FFF8 : WHALE;
            level.addParticle(new BossParticle(BossParticle.Kind.STARLET, color, size), true, true,
                eye.x + to.x * scale, eye.y + to.y * scale, eye.z + to.z * scale, 0, 0, 0);
        }
    }

    private static void sing(ClientLevel level, Creature whale, long tick, RandomSource random) {
        double cx = whale.getX(), cy = whale.getY() + whale.kind().scale() * 0.77, cz = whale.getZ();
        // The long song sound starts only once, on the first tick of the song.
        if (tick == 0) level.playLocalSound(cx, cy, cz, WHALE_SONG, SoundSource.NEUTRAL, 2.4f, 0.5f, false);
        // a note every 24 ticks, four notes in all
        int note = (int) (tick / 24);
        long within = tick % 24;

        if (note < 4) {
            int index = ArkSong.SONG[note];
            // the note's place along the back follows its pitch
            float forward = Mth.lerp(index / 3f, -40f, 62f);
            Vec3 where = point(whale, 0f, 11f, forward);

            if (within == 0) {
                level.playLocalSound(where.x, where.y, where.z, ModSounds.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO),
                    SoundSource.NEUTRAL, 2.0f, ArkSong.pitch(index), false);
                // a ring of light from where the note is struck
                int ring = Quality.particles(56);
                for (int i = 0; i < ring; i++) {
                    double at = Math.PI * 2.0 * i / ring;
                    double speed = 0.5;
                    // every third particle goes in the vertical plane, the rest flat
                    boolean fillIn = i % 3 == 0;
                    add(level, BossParticle.Kind.PULSE, 0xC8FFF4, 2.4f, where.x, where.y, where.z,
                        Math.cos(at) * speed, fillIn ? Math.sin(at) * speed : 0, fillIn ? 0 : Math.sin(at) * speed);
                }
            }
            // three halos at the note's place, shrinking through the note
            if (within < 16) {
                // The halo shrinks from full size on the note's first tick to 0.25 on its 15th.
                float age = 1f - within / 20f;
                for (int r = -1; r <= 1; r++) {
                    Vec3 at = point(whale, r * 13f, r == 0 ? 17f : 11f, forward);
                    add(level, BossParticle.Kind.HALO, 0xD8FFF8, whale.kind().scale() * 2.6f * age, at.x, at.y, at.z, 0, 0, 0);
                }
            }
        }

        if (tick < SONG_LENGTH) {
            int detail = Quality.particles(4);
            for (int i = 0; i < detail; i++) {
                add(level, i % 2 == 0 ? BossParticle.Kind.FRY : BossParticle.Kind.SEA_SNOW, 0xE8FFFA, 1.6f + random.nextFloat(),
                    cx + spread(random, 12), cy + spread(random, 6), cz + spread(random, 12),
                    spread(random, 0.03), spread(random, 0.02), spread(random, 0.03));
            }
        }

        // an expanding ring: half the points rise to the surface, half sink to the floor
        double radius = 4.0 + tick * 0.45;
        int ripples = Quality.particles(5);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < ripples; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double rx = cx + Math.cos(angle) * radius, rz = cz + Math.sin(angle) * radius;
            boolean upward = (i & 1) == 0;
            at.set(rx, cy, rz);
            int guard = 0;
            while (guard++ < 44 && level.getFluidState(at).is(FluidTags.WATER)) at.move(0, upward ? 1 : -1, 0);
            if (guard >= 44) continue;
            // Upward points sit just below the first non-water block above, and downward ones just
            // above the first one below.
            double y = upward ? at.getY() - 0.4 : at.getY() + 1.3;
            add(level, BossParticle.Kind.HALO, upward ? PLANKTON : MAT,
                1.6f + random.nextFloat(), rx, y, rz, 0, 0, 0);
            add(level, BossParticle.Kind.FLICKER, upward ? 0xC8FFF4 : 0xFFC890, 1.4f,
                rx, y, rz, 0, upward ? -0.02 : 0.03, 0);
        }
    }

    private static void whales(ClientLevel level, long tick, RandomSource random) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // rescan once a second: wide swimmers within reach of the camera
        if (tick % 20 == 0) {
            WHALES.clear();
            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof Creature creature)) continue;
                // Whales are picked by a width of at least 2.5 and a swimming movement type.
                if (creature.getBbWidth() < 2.5f || creature.kind().move() != CreatureKind.Move.SWIM) continue;
                // The list is only refreshed every 20 ticks, so an entry can die or be removed in
                // between; the loop below skips those.
                if (creature.distanceToSqr(camera.position()) < WHALE_REACH * WHALE_REACH) WHALES.add(creature);
            }
        }
        boolean air = camera.getFluidInCamera() != FogType.WATER;
        for (Creature whale : WHALES) {
            if (!whale.isAlive() || whale.isRemoved()) continue;

            long song = song(whale, tick);
            if (!air) {
                // the constellation and the song only show to a camera under water
                constellation(level, whale, camera, tick, song >= 0);
                if (song >= 0) sing(level, whale, song, random);
            }

            float yaw = whale.yBodyRot * Mth.DEG_TO_RAD; // degrees to radians
            double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
            // reach, 3.4 times the scale, sets how far head and tail lie from the centre.
            double reach = whale.kind().scale() * 3.4;
            // cy is 0.77 scale above the feet and serves as the body's centre height.
            double cx = whale.getX(), cy = whale.getY() + whale.kind().scale() * 0.77, cz = whale.getZ();
            Vec3 movement = whale.getDeltaMovement();

            if (air) {
                // from above water: glows on the ground above the whale's back, head and tail
                if (tick % 3 == 0 && Quality.glow()) {
                    for (int side = -1; side <= 1; side++) {
                        // side -1, 0 and 1 place the glows 0.8 reach behind, at and ahead of the
                        // centre along the facing.
                        double bx = cx + fx * reach * side * 0.8;
                        double bz = cz + fz * reach * side * 0.8;
                        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(bx), Mth.floor(bz));
                        // A glow is only drawn where the column's top stands above the whale's
                        // top, which is 1.54 scale above its feet.
                        if (surface <= whale.getY() + whale.kind().scale() * 1.54) continue;
                        add(level, BossParticle.Kind.HALO, WHALE, side == 0 ? 3.4f + random.nextFloat() : 2.4f + random.nextFloat(),
                            bx, surface + 0.35, bz, movement.x, 0, movement.z);
                    }
                }
                continue;
            }

            // under water: a glow running from head to tail along alternating sides
            float phase = (tick + whale.getId() * 13L) % 64 / 40f;
            // not while he sings
            if (phase <= 1f && Quality.glow() && song < 0) {
                // The glow runs from reach ahead of the centre, along the facing, to 1.15 reach
                // behind it. For example, phase 0.5 gives along = -0.075 × reach.
                double along = Mth.lerp(phase, reach, -reach * 1.15);
                // The width is about 0.69 at the start, peaks at 1 near phase 0.44 and ends at
                // 0.55.
                double width = 0.55 + 0.45 * Math.sin(Math.PI * Mth.clamp(phase * 0.9f + 0.1f, 0f, 1f));
                // The side alternates every tick, so both flanks glow.
                double side = whale.kind().scale() * 0.92 * width * ((tick & 1) == 0 ? 1 : -1);
                add(level, BossParticle.Kind.HALO, WHALE, 1.7f * (float) width + 0.4f,
                    cx + fx * along + fz * side, cy, cz + fz * along - fx * side,
                    movement.x, movement.y, movement.z);
            }

            // krill swarming along with him
            if (tick % 3 == 0) {
                add(level, BossParticle.Kind.FRY, random.nextInt(4) == 0 ? PLANKTON_VIOLET : PLANKTON,
                    0.9f + random.nextFloat() * 0.9f,
                    cx + spread(random, reach * 1.2), cy + spread(random, 2.6), cz + spread(random, reach * 1.2),
                    movement.x + spread(random, 0.02), movement.y + spread(random, 0.01), movement.z + spread(random, 0.02));
            }

            // and a stream of bubbles when he blows
            if ((tick + whale.getId() * 37L) % 260 < 26) {
                for (int i = 0; i < 2; i++) {
                    add(level, BossParticle.Kind.BUBBLE, BUBBLE, 0.7f + random.nextFloat() * 0.9f,
                        cx + fx * reach * 0.45 + spread(random, 0.3), whale.getY() + whale.kind().scale() * 1.54 + 0.2,
                        cz + fz * reach * 0.45 + spread(random, 0.3),
                        spread(random, 0.02), 0.16 + random.nextDouble() * 0.12, spread(random, 0.02));
                }
            }
        }
    }

    /**
     * Under water in the small worlds, the fog goes deep blue and closes in the less sky
     * light reaches the camera.
     */
    public static void fog(@Nullable ClientLevel level, Camera camera, FogData fogData) {
        // The titan's sea takes precedence: once TitanFx has handled the fog, nothing here runs.
        if (fogData != null && TitanFx.fog(level, camera, fogData)) return;
        if (level == null || fogData == null) return;
        if (camera.getFluidInCamera() != FogType.WATER || !SmallWorlds.is(level)) return;
        // 0 with enough sky light, 1 with none
        float distance = 1f - Mth.clamp(level.getBrightness(LightLayer.SKY, camera.blockPosition()) / 15f * 1.5f, 0f, 1f);
        fogData.color.set(
            Mth.lerp(distance, fogData.color.x(), 0.018f),
            Mth.lerp(distance, fogData.color.y(), 0.070f),
            Mth.lerp(distance, fogData.color.z(), 0.160f),
            fogData.color.w());
        // Math.min means the fog only ever closes in. At distance 1 the end is at most 68 blocks
        // and the start at most 6.
        fogData.environmentalEnd = Mth.lerp(distance, fogData.environmentalEnd, Math.min(fogData.environmentalEnd, 68f));
        fogData.environmentalStart = Mth.lerp(distance, fogData.environmentalStart, Math.min(fogData.environmentalStart, 6f));
    }

    /**
     * Tints and dims the sky light during an eclipse, and lifts the ambient light towards
     * blue while the camera is under water.
     */
    public static void light(LightmapRenderState state) {
        if (!state.needsUpdate) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Resetting deep here means a return to the small worlds starts without leftover blue.
        if (level == null || !SmallWorlds.is(level)) {
            deep = 0f;
            return;
        }
        float eclipse = MoonSky.eclipse();
        if (eclipse > 0.01f) {
            // A new vector is built, so the colour object already in the state is not changed in
            // place.
            Vector3f sky = new Vector3f(state.skyLightColor);
            float pull = 0.65f * eclipse;
            // At full eclipse the colour is pulled 0.65 of the way to the target, and the sky
            // factor drops to 0.26 of its value.
            sky.set(Mth.lerp(pull, sky.x, 1.00f), Mth.lerp(pull, sky.y, 0.60f), Mth.lerp(pull, sky.z, 0.34f));
            state.skyLightColor = sky;
            state.skyFactor *= 1f - 0.74f * eclipse;
        }
        // The eclipse tint is applied before this, so it reaches the titan's sea too. deep is
        // reset there, so leaving that sea eases in from 0.
        if (TitanFx.light(state, level)) { deep = 0f; return; }
        // eases towards 1 under water and back to 0 above it
        boolean water = minecraft.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER;
        // deep eases per lightmap update, not per tick, because of the needsUpdate return. From 0
        // it reaches about 0.89 after ten updates.
        deep += ((water ? 1f : 0f) - deep) * 0.2f;
        if (deep <= 0.01f) return;

        Vector3f ambient = new Vector3f(state.ambientColor);
        // Math.max only lifts the ambient colour and never darkens it.
        ambient.set(Math.max(ambient.x, 0.20f * deep), Math.max(ambient.y, 0.36f * deep), Math.max(ambient.z, 0.54f * deep));
        state.ambientColor = ambient;
    }

    private static void add(ClientLevel level, BossParticle.Kind kind, int color, float size,
                            double x, double y, double z, double dx, double dy, double dz) {
        level.addParticle(new BossParticle(kind, color, size), true, true, x, y, z, dx, dy, dz);
    }

    /** A uniform random offset in [-half, half). */
    private static double spread(RandomSource random, double half) {
        return (random.nextDouble() - 0.5) * 2.0 * half;
    }
}
