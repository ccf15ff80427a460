/*
 * Draws client-side particles and plays local sounds for three ice moon dimensions, driven once
 * per call by `tick` with the player's block coordinates. On Enceladus and Triton, `scan` fills
 * the shared `SPOTS` map with vent and pipe positions, one chunk per call, and `vents` reads that
 * map each call to draw effects by distance and prune far entries. Each moon then gets its own
 * weather: snowfall on Enceladus, falling gusts and seam tremors on Miranda, and wind on Triton.
 * All state is static and belongs to a single `ClientLevel` at a time; seeing a different level
 * instance clears the spots and resets the scan cursor and fall counter.
 */
package me.welbevik.unbound.client.space;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.welbevik.unbound.block.small.OrganPipeBlock;
import me.welbevik.unbound.block.small.PlumeVentBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.client.weather.WeatherParticles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.small.IceMoons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side ambient effects for the ice moons: plume vents and organ pipes,
 * found by scanning the chunks around the player, plus each moon's weather.
 *
 * Runs only in the ice moon dimensions; anywhere else it just forgets its spots.
 */
public final class IceMoonFx {

    /** Chunk radius scanned around the player. */
    private static final int REACH = 7;
    /** Distance within which the detailed vent effects are drawn. */
    private static final double NEAR = 40;
    /** Distance within which tiger vents are drawn. */
    private static final double TIGER_FAR = 128;
    /** Distance within which nitrogen vents are drawn. */
    private static final double NITROGEN_FAR = 230;
    /** Height of the nitrogen plume column. */
    private static final double COLUMN = 150;
    /** How far downwind the nitrogen cloud trails, before the wind adds to it. */
    private static final double TRAIL = 140;
    /** Particle colours. */
    private static final int VAPOUR = 0xDCEFFA;
    private static final int FROST = 0xBFE6FF;
    private static final int SOOT = 0x4A3438;
    private static final int PINK = 0xF4D8D4;
    private static final int LILAC = 0xB49CF0;
    private static final int ORGAN = 0x9CEAFF;
    /** Pitch per organ pipe note. */
    private static final float[] PITCH = {1.5F, 1.19F, 0.94F, 0.75F};

    /** Spot kinds: the two vents. */
    private static final byte TIGER = 1, NITROGEN = 2;
    /** A pipe is stored as PIPE plus its note. */
    private static final byte PIPE = 3;

    /**
     * The level that `SPOTS`, `cursor` and `falling` belong to, compared by identity, so even a
     * new level object for the same dimension starts the scan over.
     */
    private static @Nullable ClientLevel known;
    /**
     * Block position to spot kind: `TIGER`, `NITROGEN`, or `PIPE` plus the pipe's note, so a note
     * 2 pipe is stored as 5. `scan` adds and replaces entries per chunk; `vents` removes those
     * beyond 299 blocks.
     */
    private static final Map<BlockPos, Byte> SPOTS = new HashMap<>();
    /**
     * Counts `scan` calls; its remainder modulo the chunk grid size picks which chunk is scanned
     * next, so the sweep keeps cycling while the player moves.
     */
    private static int cursor;
    /**
     * Consecutive Miranda ticks the player has been dropping fast; `fall` needs it to reach 30
     * before drawing anything.
     */
    private static int falling;

    private IceMoonFx() {
    }

    /**
     * `px`, `py` and `pz` are block coordinates. The order matters: the level check resets state
     * before `scan` refreshes spots, and `vents` then draws from the refreshed map in the same
     * call.
     */
    public static void tick(ClientLevel level, int px, int py, int pz) {
        ResourceKey<Level> dim = level.dimension();
        boolean enceladus = dim.equals(IceMoons.ENCELADUS);
        boolean miranda = dim.equals(IceMoons.MIRANDA);
        boolean triton = dim.equals(IceMoons.TRITON);
        // Leaving the ice moons clears the map only once, guarded by `known`, so later calls
        // elsewhere return at once; `cursor` is left as it was.
        if (!enceladus && !miranda && !triton) {
            if (known != null) {
                known = null;
                SPOTS.clear();
            }
            return;
        }
        if (known != level) {
            known = level;
            SPOTS.clear();
            cursor = 0;
            falling = 0;
        }
        RandomSource rand = level.getRandom();
        long time = level.getGameTime();
        // Miranda never scans, so its map stays empty after the level-change clear and no vent or
        // pipe effects run there.
        if (!miranda) {
            // Shifting by 4 floors toward negative infinity, so block -1 falls in chunk -1,
            // matching chunk coordinates.
            scan(level, px >> 4, pz >> 4);
            vents(level, px, py, pz, time, rand);
        }
        // Exactly one weather branch runs per call; the final `else` can only be Triton, given the
        // early return.
        if (enceladus) snowfall(level, px, py, pz, rand);
        else if (miranda) {
            fall(level, rand);
            tremor(level, px, py, pz, rand);
        } else wind(level, px, py, pz, rand);
    }

    /**
     * Find the spots around the player. One chunk a tick, cycling through the
     * square of chunks around the player.
     */
    private static void scan(ClientLevel level, int cx, int cz) {
        // A 15 by 15 square of chunks, 225 in all, so a full sweep takes 225 calls.
        int span = REACH * 2 + 1;
        // idx 0 gives the corner chunk (cx-7, cz-7); idx 224 gives 224 % 15 = 14 and 224 / 15 =
        // 14, the opposite corner (cx+7, cz+7).
        int idx = cursor++ % (span * span);
        int x = cx + idx % span - REACH;
        int z = cz + idx / span - REACH;
        LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
        // Old entries for this chunk go first, so broken vents or covered pipes vanish on rescan,
        // and an unloaded chunk loses its spots.
        SPOTS.keySet().removeIf(p -> (p.getX() >> 4) == x && (p.getZ() >> 4) == z);
        if (chunk == null) return;
        // maybeHas lets sections without vents or pipes be skipped.
        LevelChunkSection[] sections = chunk.getSections();
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            // Sections that are all air or whose palette cannot hold a vent or pipe are skipped
            // without visiting 4096 blocks.
            if (section.hasOnlyAir() || !section.maybeHas(IceMoonFx::spot)) continue;
            // Turns the array index into a section Y, then into the block Y of the section's
            // bottom layer.
            int sy = level.getSectionYFromSectionIndex(s) << 4;
            for (int yy = 0; yy < 16; yy++)
                for (int zz = 0; zz < 16; zz++)
                    for (int xx = 0; xx < 16; xx++) {
                        BlockState state = section.getBlockState(xx, yy, zz);
                        if (state.getBlock() instanceof PlumeVentBlock vent) {
                            // World coordinates are rebuilt from the chunk origin plus the local
                            // offsets, e.g. chunk x 3, xx 5 gives block x 53.
                            SPOTS.put(new BlockPos((x << 4) + xx, sy + yy, (z << 4) + zz),
                                    vent.kind() == PlumeVentBlock.Kind.TIGER ? TIGER : NITROGEN);
                        } else if (state.getBlock() instanceof OrganPipeBlock) {
                            // Only where it can sound: a pipe walled in has nothing to say.
                            BlockPos pos = new BlockPos((x << 4) + xx, sy + yy, (z << 4) + zz);
                            // The block above is read through the level, so it works across
                            // section and chunk borders; a covered pipe is simply not stored.
                            if (level.getBlockState(pos.above()).isAir())
                                SPOTS.put(pos, (byte) (PIPE + state.getValue(OrganPipeBlock.NOTE)));
                        }
                    }
        }
    }

    /**
     * The palette filter for `maybeHas`; it must accept both block types that the loop stores, or
     * their sections would be skipped.
     */
    private static boolean spot(BlockState state) {
        return state.getBlock() instanceof PlumeVentBlock || state.getBlock() instanceof OrganPipeBlock;
    }

    private static void vents(ClientLevel level, int px, int py, int pz, long time, RandomSource rand) {
        float quake = ClientWeather.strength("plume_snow"), wind = ClientWeather.strength("nitrogen_wind");
        // The plume-snow strength boosts the tide by up to 40%: at full strength the tide is
        // multiplied by 1.4.
        float tide = IceMoons.tide(time) * (1 + quake * 0.4F);
        Iterator<Map.Entry<BlockPos, Byte>> it = SPOTS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlockPos pos = entry.getKey();
            // Distance from the spot's block centre to the centre of the player's block.
            double d = Math.sqrt(pos.distToCenterSqr(px + 0.5, py + 0.5, pz + 0.5));
            // Spots beyond 299 blocks are dropped, even though draw limits are smaller (tiger 128,
            // nitrogen 230, pipe 72); kept spots inside those bands stay silent until the player
            // nears.
            if (d > 299.0) {
                it.remove();
                continue;
            }
            byte kind = entry.getValue();
            if (kind == TIGER) {
                if (d < TIGER_FAR) tiger(level, pos, time, d, tide, rand);
            } else if (kind == NITROGEN) {
                if (d < NITROGEN_FAR) nitrogen(level, pos, time, d, wind, rand);
            } else if (d < 72.0) pipe(level, pos, kind - PIPE, time, d, rand);
        }
    }

    private static void tiger(ClientLevel level, BlockPos pos, long time, double dist, float tide, RandomSource rand) {
        // The vent's force scaled by the moon's tide; values at or below 0.02 count as a pause
        // between breaths.
        float g = PlumeVentBlock.force(PlumeVentBlock.Kind.TIGER, time, pos) * tide;
        double x = pos.getX() + 0.5, y = pos.getY() + 1.05, z = pos.getZ() + 0.5;
        if (g <= 0.02F) {
            // Between breaths only a faint wisp, and only up close.
            if (dist < NEAR && rand.nextInt(8) == 0 && Quality.cue(rand)) {
                add(level, BossParticle.Kind.WISP, VAPOUR, 0.5F + rand.nextFloat() * 0.4F,
                        x, y, z, spread(rand, 0.01), 0.05, spread(rand, 0.01));
            }
            return;
        }
        // Within 40 blocks several particle kinds, a glow and a sound are drawn; further out, only
        // a one-in-three chance of two large particles.
        if (dist < NEAR) {
            for (int i = 0, n = Quality.particles(3); i < n; i++) add(level, BossParticle.Kind.FROST,
                    FROST, 1.4F + rand.nextFloat() * 1.6F,
                    x + spread(rand, 0.3), y, z + spread(rand, 0.3),
                    spread(rand, 0.14), (1.4 + rand.nextDouble() * 1.8) * g, spread(rand, 0.14));
            // The rising column, up to four blocks above the vent.
            for (int i = 0, n = Quality.particles(2); i < n; i++) add(level,
                    BossParticle.Kind.WISP, VAPOUR, 2F + rand.nextFloat() * 2.5F,
                    x + spread(rand, 0.6), y + rand.nextDouble() * 4, z + spread(rand, 0.6),
                    spread(rand, 0.22), (0.6 + rand.nextDouble() * 1.4) * g, spread(rand, 0.22));
            if (rand.nextInt(3) == 0 && Quality.cue(rand)) add(level, BossParticle.Kind.RIME, 0xFFFFFF,
                    1.2F, x, y + 0.5, z, spread(rand, 0.8), (0.7 + rand.nextDouble()) * g, spread(rand, 0.8));
            if (Quality.glow() && rand.nextInt(7) == 0) {
                add(level, BossParticle.Kind.HALO, 0x7CD8FF, 2.6F + rand.nextFloat() * 2,
                        x + spread(rand, 0.8), y + rand.nextDouble() * 3, z + spread(rand, 0.8), 0, 0.05, 0);
            }
            // The sound plays only when the burst counter is a multiple of 46, and then only one
            // time in three.
            if (PlumeVentBlock.burst(PlumeVentBlock.Kind.TIGER, time, pos) % 46 == 0 && rand.nextInt(3) == 0) {
                level.playLocalSound(x, y, z, ModSounds.of("act.moon.tiger"), SoundSource.BLOCKS,
                        0.45F * g, 0.4F + rand.nextFloat() * 0.2F, false);
            }
        } else if (rand.nextInt(3) == 0 && Quality.particle(rand)) {
            // Seen from afar: fewer, larger particles and a taller column.
            add(level, BossParticle.Kind.FROST, FROST, 3F + rand.nextFloat() * 2.4F,
                    x + spread(rand, 0.5), y, z + spread(rand, 0.5),
                    spread(rand, 0.16), (1.8 + rand.nextDouble() * 1.6) * g, spread(rand, 0.16));
            add(level, BossParticle.Kind.WISP, VAPOUR, 4F + rand.nextFloat() * 3.5F,
                    x + spread(rand, 1), y + rand.nextDouble() * 8, z + spread(rand, 1),
                    spread(rand, 0.2), (0.8 + rand.nextDouble() * 1.4) * g, spread(rand, 0.2));
        }
    }

    private static void nitrogen(ClientLevel level, BlockPos pos, long time, double dist, float wind, RandomSource rand) {
        // A negative phase means no burst is running; otherwise it counts ticks into the current
        // burst.
        int phase = PlumeVentBlock.burst(PlumeVentBlock.Kind.NITROGEN, time, pos);
        double x = pos.getX() + 0.5, y = pos.getY() + 1.05, z = pos.getZ() + 0.5;
        if (phase < 0) {
            // Between bursts only a faint wisp, and only up close.
            if (dist < NEAR && rand.nextInt(6) == 0 && Quality.cue(rand)) {
                add(level, BossParticle.Kind.WISP, PINK, 0.5F + rand.nextFloat() * 0.4F,
                        x, y, z, spread(rand, 0.01), 0.04, spread(rand, 0.01));
            }
            return;
        }
        float g = PlumeVentBlock.force(PlumeVentBlock.Kind.NITROGEN, time, pos);
        // Caps how far up the plume particles may reach, growing to 1 over 60 phase ticks. The
        // upper cloud needs u of 0.6 or more, so it first appears after phase 36.
        float age = Math.min(1, phase / 60F);
        // How far the cloud trails downwind: 140 blocks in still air, 210 when wind strength is
        // 0.5.
        double rise = TRAIL * (1 + wind);
        // Three particles per call within 110 blocks, two beyond, before quality scaling.
        for (int i = 0, n = Quality.particles(dist < 110.0 ? 3 : 2); i < n; i++) {
            float u = rand.nextFloat() * age;
            // Lower part: the rising column, bending downwind with height.
            if (u < 0.6F) {
                // Height up the 150-block column. u of 0.3 gives a = 75 and f = 0.5, shifting the
                // particle 0.87*0.25*14 ≈ 3.05 in x and -1.75 in z, so the bend grows with the
                // square of the height.
                double a = u / 0.6 * COLUMN;
                double f = a / COLUMN;
                add(level, BossParticle.Kind.MIST, SOOT, (3.6F + (float) a * 0.04F) * (0.6F + 0.4F * g),
                        x + spread(rand, 0.4 + a * 0.025) + 0.87 * f * f * 14.0,
                        y + a,
                        z + spread(rand, 0.4 + a * 0.025) + -0.5 * f * f * 14.0,
                        0.87 * f * 0.25, 0.7 * (1 - f * 0.7) * g, -0.5 * f * 0.25);
            } else {
                // Upper part: the cloud trailing off downwind, spreading and sinking.
                double f = (u - 0.6) / 0.4;
                // The trail starts 14 blocks downwind, where the column's bend ends at f = 1. In
                // still air it runs from 14 to 154 blocks, sinking up to 22 blocks below the
                // column top.
                double a = 14.0 + f * rise;
                // The drift velocity is 0.45 times the same (0.87, -0.5) downwind direction the
                // column bends along.
                add(level, BossParticle.Kind.MIST, SOOT, (9F + (float) f * 8F) * (0.6F + 0.4F * g),
                        x + 0.87 * a + spread(rand, 3 + f * 6),
                        y + COLUMN - f * 22 + spread(rand, 3 + f * 5),
                        z + -0.5 * a + spread(rand, 3 + f * 6),
                        0.3915, -0.04, -0.225);
            }
        }
        if (dist < 72.0) {
            if (rand.nextInt(2) == 0) add(level, BossParticle.Kind.WISP, PINK, 1.6F + rand.nextFloat() * 1.8F,
                    x + spread(rand, 0.5), y + rand.nextDouble() * 3, z + spread(rand, 0.5),
                    spread(rand, 0.2), (0.5 + rand.nextDouble()) * g, spread(rand, 0.2));
            if (rand.nextInt(3) == 0 && Quality.cue(rand)) add(level, BossParticle.Kind.HOAR, PINK,
                    1F + rand.nextFloat() * 0.8F, x, y + 0.4, z, spread(rand, 0.5),
                    (0.4 + rand.nextDouble() * 0.6) * g, spread(rand, 0.5));
            // Near a burst the hiss plays once every 50 phase ticks.
            if (phase % 50 == 0) {
                level.playLocalSound(x, y, z, ModSounds.of("act.moon.nitrogen"), SoundSource.BLOCKS,
                        0.6F * g, 0.32F + rand.nextFloat() * 0.1F, false);
            }
        }
    }

    private static void pipe(ClientLevel level, BlockPos pos, int note, long time, double dist, RandomSource rand) {
        // A negative value means this note is silent now; otherwise `t` counts ticks into its
        // sounding.
        int t = OrganPipeBlock.playing(time, note);
        if (t < 0) return;
        double x = pos.getX() + 0.5, y = pos.getY() + 1.05, z = pos.getZ() + 0.5;
        // Fade envelope over a 30-tick note: rising over the first 5 ticks and falling over the
        // last 8. At t=2 g is 0.4, at t=26 it is 0.5, and at t=0 it is 0.
        float g = Math.min(1, t / 5F) * Math.min(1, (30 - t) / 8F);
        for (int i = 0, n = Quality.particles(2); i < n; i++) add(level, BossParticle.Kind.FROST,
                ORGAN, 0.9F + rand.nextFloat() * 0.8F,
                x + spread(rand, 0.15), y, z + spread(rand, 0.15),
                spread(rand, 0.04), (0.5 + rand.nextDouble() * 0.5) * g, spread(rand, 0.04));
        if (rand.nextInt(2) == 0)
            add(level, BossParticle.Kind.WISP, VAPOUR, 1F + rand.nextFloat(), x, y + rand.nextDouble() * 1.5, z, spread(rand, 0.05), 0.3 * g, spread(rand, 0.05));
        if (Quality.glow() && t % 4 == 0)
            add(level, BossParticle.Kind.HALO, ORGAN, 2.2F + rand.nextFloat(), x, y + 0.6, z, 0, 0.04, 0);
        // Both sounds start only on the note's first tick, so each note is heard once.
        if (t == 0) {
            // Clamping keeps an out-of-range note on the nearest of the four pitches instead of
            // indexing outside the array.
            float pitch = PITCH[Mth.clamp(note, 0, PITCH.length - 1)];
            level.playLocalSound(x, y, z, ModSounds.of("act.moon.organ"), SoundSource.BLOCKS, 2F, pitch, false);
            level.playLocalSound(x, y, z, ModSounds.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO),
                    SoundSource.BLOCKS, 1.2F, pitch, false);
        }
    }

    /** Enceladus snow: the plume weather, and a light fall that never stops near x 889, z 0. */
    private static void snowfall(ClientLevel level, int px, int py, int pz, RandomSource rand) {
        // Distance is measured from a fixed point on the moon, not from any scanned vent.
        double dx = px - 889.0, dz = pz - 0.0;
        // Full within 360 blocks of that point, zero beyond 480, linear in between: at 420 it is
        // 0.5.
        float nearTiger = Mth.clamp((float) ((480 - Math.sqrt(dx * dx + dz * dz)) / 120), 0, 1);
        // Near that point at least 0.35 snow falls whatever the weather says.
        float snow = Math.max(ClientWeather.strength("plume_snow"), nearTiger * 0.35F);
        if (snow < 0.03F) return;
        // Count scales with snow strength: strength 0.35 gives round(2.8) = 3 before quality
        // scaling.
        for (int i = 0, n = Quality.particles(Math.round(8 * snow)); i < n; i++) {
            double x = px + 0.5 + spread(rand, 22), z = pz + 0.5 + spread(rand, 22),
                    y = py + 4 + rand.nextDouble() * 14;
            // Only under open sky.
            if (!level.canSeeSky(BlockPos.containing(x, y, z))) continue;
            add(level, rand.nextInt(4) == 0 ? BossParticle.Kind.RIME : BossParticle.Kind.HOAR,
                    0xF4FAFF, 0.7F + rand.nextFloat() * 0.8F, x, y, z,
                    spread(rand, 0.02), -0.03 - rand.nextDouble() * 0.03, spread(rand, 0.02));
        }
    }

    /** Miranda's long falls: gusts rushing up past a player who has been falling fast for a while. */
    private static void fall(ClientLevel level, RandomSource rand) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Any tick standing, riding, flying or falling slower than 0.16 blocks per tick resets the
        // run, so only an unbroken fall counts.
        if (player == null || player.onGround() || player.isPassenger()
                || player.getAbilities().flying || player.getDeltaMovement().y > -0.16) {
            falling = 0;
            return;
        }
        falling++;
        // Nothing shows until the player has been falling for 30 ticks in a row.
        if (falling < 30) return;
        Vec3 at = player.position();
        for (int i = 0, n = Quality.particles(3); i < n; i++) {
            double a = rand.nextDouble() * Math.PI * 2, r = 1.6 + rand.nextDouble() * 3.4;
            // Gusts in a ring around the player, moving upwards.
            add(level, BossParticle.Kind.GUST, 0xE6E3DC, 0.7F + rand.nextFloat() * 0.7F,
                    at.x + Math.cos(a) * r, at.y - 2 + rand.nextDouble() * 3, at.z + Math.sin(a) * r,
                    0, 0.5 + rand.nextDouble() * 0.4, 0);
        }
        if (rand.nextInt(3) == 0 && Quality.cue(rand)) add(level, BossParticle.Kind.PRISM, LILAC,
                0.8F + rand.nextFloat() * 0.6F, at.x + spread(rand, 4), at.y - 1 + rand.nextDouble() * 2,
                at.z + spread(rand, 4), 0, 0.35, 0);
        // The whoosh plays on the 30th falling tick, then every 160 ticks after it (190, 350 and
        // so on).
        if (falling % 160 == 30) {
            level.playLocalSound(at.x, at.y, at.z, ModSounds.of("act.moon.fall"), SoundSource.AMBIENT, 0.35F, 0.7F, false);
        }
    }

    /** Seam tremors: haze and glints rising from the dark ground, frost elsewhere. */
    private static void tremor(ClientLevel level, int px, int py, int pz, RandomSource rand) {
        float quake = ClientWeather.strength("seam_tremor");
        if (quake < 0.05F) return;
        for (int i = 0, n = Quality.particles(6); i < n; i++) {
            // A random column within 24 blocks of the player on each axis.
            int x = px + rand.nextInt(49) - 24, z = pz + rand.nextInt(49) - 24;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Surfaces more than 20 blocks above or below the player are skipped.
            if (Math.abs(top - py) <= 20) {
                // The heightmap gives the first free Y, so the block below it is the surface
                // block.
                boolean dark = level.getBlockState(new BlockPos(x, top - 1, z))
                        .is(ModBlocks.MIRANDA_DARK.get());
                // Dark ground emits at 0.6 times the quake strength and other ground at only 0.12
                // times, so the dark seams dominate.
                if (dark && rand.nextFloat() < 0.6F * quake) {
                    add(level, BossParticle.Kind.WISP, 0x8C8984, 1.4F + rand.nextFloat() * 1.6F,
                            x + 0.5, top + 0.2, z + 0.5, spread(rand, 0.04), 0.08 + rand.nextDouble() * 0.1, spread(rand, 0.04));
                    add(level, BossParticle.Kind.PRISM, LILAC, 0.8F + rand.nextFloat() * 0.7F,
                            x + 0.5 + spread(rand, 0.4), top + 0.2, z + 0.5 + spread(rand, 0.4),
                            spread(rand, 0.06), 0.2 + rand.nextDouble() * 0.3, spread(rand, 0.06));
                    if (rand.nextInt(24) == 0) level.playLocalSound(x + 0.5, top, z + 0.5,
                            ModSounds.of("act.moon.tremor"), SoundSource.WEATHER, 0.5F * quake, 0.45F + rand.nextFloat() * 0.15F, false);
                } else if (!dark && rand.nextFloat() < 0.12F * quake) add(level, BossParticle.Kind.HOAR,
                        0xD6D3CB, 0.6F + rand.nextFloat() * 0.5F, x + 0.5, top + 0.3 + rand.nextDouble() * 2,
                        z + 0.5, spread(rand, 0.02), 0.02, spread(rand, 0.02));
            }
        }
    }

    /** Triton's nitrogen wind. */
    private static void wind(ClientLevel level, int px, int py, int pz, RandomSource rand) {
        float breeze = ClientWeather.strength("nitrogen_wind");
        // Wind never drops below 0.12, so Triton always has some drift: 7 * 0.12 rounds to 1
        // particle.
        float air = Math.max(breeze, 0.12F);
        for (int i = 0, n = Quality.particles(Math.round(7 * air)); i < n; i++) {
            // Spawned upwind, so the drift carries across the player.
            double x = px + 0.5 + spread(rand, 20) - 6.96,
                    z = pz + 0.5 + spread(rand, 20) + 4.0,
                    y = py + rand.nextDouble() * 9;
            if (!level.canSeeSky(BlockPos.containing(x, y, z))) continue;
            double speed = (0.25 + rand.nextDouble() * 0.5) * (0.4 + air);
            // Streaks appear only when the real breeze exceeds 0.2, and then for one spawn in
            // three.
            if (breeze > 0.2F && rand.nextInt(3) == 0) {
                double gust = (0.45 + rand.nextDouble() * 0.45) * (0.5 + air);
                WeatherParticles.streak(level, x, y, z, "wind_streak",
                        new Vec3(0.87 * gust, 0, -0.5 * gust));
            } else add(level, BossParticle.Kind.HOAR, PINK, 0.6F + rand.nextFloat() * 0.6F,
                    x, y, z, 0.87 * speed, -0.01, -0.5 * speed);
        }
    }

    private static void add(ClientLevel level, BossParticle.Kind kind, int color, float scale,
                            double x, double y, double z, double vx, double vy, double vz) {
        level.addParticle(new BossParticle(kind, color, scale), true, true, x, y, z, vx, vy, vz);
    }

    private static double spread(RandomSource rand, double r) {
        // Uniform offset in the range -r up to, but not including, r.
        return (rand.nextDouble() - 0.5) * 2 * r;
    }
}
