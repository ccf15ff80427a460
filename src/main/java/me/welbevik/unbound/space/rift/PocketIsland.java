package me.welbevik.unbound.space.rift;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.world.LightHold;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Floating islands in the rift pockets, grown and unmade a few blocks
 * per tick.
 *
 * Rising, an island is laid column by column from the centre outward,
 * then dressed with its set's furniture; sinking, it is cleared from
 * the rim inward. The shape is a pure function of (set, seed), so the
 * same plan can be rebuilt and measured without placing anything.
 *
 * Each set has its own dressing: reef grows glass stalks and roots,
 * shells raises purpur domes with shulkers, garden plants chorus on
 * end stone, and skein strings a web of thread.
 */
public final class PocketIsland {
    /** horizontal radius an island can occupy */
    static final int REACH = 42;

    /** blocks placed per tick while growing */
    private static final int GROW_BUDGET = 360;
    /** furniture per tick */
    private static final int DRESS_BUDGET = 180;
    /** columns unmade per tick */
    private static final int MELT_COLUMNS = 72;
    private static final int MELT_BELOW = 36;
    private static final int MELT_ABOVE = 28;

    public static final int REEF = 0;
    public static final int SHELLS = 1;
    public static final int GARDEN = 2;
    public static final int SKEIN = 3;

    /** particle colour for the island's effects */
    private static final int SEAM_COLOR = 0xFF7AD8;

    private enum Phase { GROW, DRESS, MELT }

    /**
     * cursor indexes ORDER during GROW and MELT, and the dressing list during DRESS. It is reset
     * to zero between grow and dress.
     */
    private static final class Job {
        final int pocket;
        /** null when melting: clearing needs no plan */
        final @Nullable Plan plan;
        Phase phase;
        int cursor;
        Job(int p, @Nullable Plan plan, Phase ph) { pocket = p; this.plan = plan; phase = ph; }
    }
    private static final Map<ServerLevel, Job> JOBS = new WeakHashMap<>();

    private PocketIsland() {}

    /** whether this pocket's island is being grown or melted */
    public static boolean busy(ServerLevel level, int pocket) {
        Job j = JOBS.get(level);
        return j != null && j.pocket == pocket;
    }
    /** anything growing or melting at all in this level */
    public static boolean working(ServerLevel level) { return JOBS.containsKey(level); }
    /** whether every chunk the island can reach is loaded */
    public static boolean loaded(ServerLevel level, int pocket) {
        // The arithmetic shift floors negative coordinates to their chunk, for example -10 >> 4 =
        // -1. getChunkNow only looks and never loads.
        Vec3 s = RiftSites.POCKETS[pocket];
        int cx0 = Mth.floor(s.x), cz0 = Mth.floor(s.z);
        for (int cx = (cx0 - REACH) >> 4; cx <= (cx0 + REACH) >> 4; cx++)
            for (int cz = (cz0 - REACH) >> 4; cz <= (cz0 + REACH) >> 4; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }

    /** rise: grow it, then dress it. Otherwise: melt it, and remove the
     *  shulkers around it. */
    static void start(ServerLevel level, int pocket, boolean rise, long gameSeed) {
        // A second start in the same level, for any pocket and either direction, is dropped until
        // finish runs.
        if (JOBS.containsKey(level)) return; // one job per level; further starts are ignored
        JOBS.put(level, new Job(pocket, rise ? new Plan(pocket, gameSeed) : null,
            rise ? Phase.GROW : Phase.MELT));
        RUNNING = JOBS.size();
        // the held area covers the island's chunks plus a margin
        Vec3 s = RiftSites.POCKETS[pocket];
        // Chunk coordinates, with one chunk of margin. For example, a centre at x 100 holds chunks
        // (100 - 58) >> 4 = 2 through 158 >> 4 = 9. finish releases the hold whether the job
        // completed or was abandoned.
        LightHold.hold(level,
            (Mth.floor(s.x) - REACH - 16) >> 4, (Mth.floor(s.z) - REACH - 16) >> 4,
            (Mth.floor(s.x) + REACH + 16) >> 4, (Mth.floor(s.z) + REACH + 16) >> 4);
        if (rise) {
            level.playSound(null, BlockPos.containing(s),
                ModSounds.of("act.rift.island.rise"), SoundSource.AMBIENT, 1.4f, 1.6f);
        } else {
            level.playSound(null, BlockPos.containing(s),
                ModSounds.of("act.rift.island.fade"), SoundSource.AMBIENT, 2.0f, 0.5f);
            // shulkers left on the island go with it
            AABB vol = new AABB(s.x - REACH - 2, s.y - MELT_BELOW, s.z - REACH - 2,
                s.x + REACH + 2, s.y + MELT_ABOVE, s.z + REACH + 2);
            for (var m : level.getEntities(EntityTypes.SHULKER, vol, e -> true)) m.discard();
        }
    }

    /** advances this level's job, if any */
    public static void work(ServerLevel level) {
        // RUNNING mirrors JOBS.size() and is only updated in start and finish. It lets levels with
        // no job skip the map lookup.
        if (RUNNING == 0) return;
        Job job = JOBS.get(level);
        if (job == null) return;
        // an island whose chunks are not all loaded is abandoned where it stands
        if (!loaded(level, job.pocket)) { finish(level); return; }
        switch (job.phase) {
            case GROW -> grow(level, job);
            case DRESS -> dress(level, job);
            case MELT -> melt(level, job);
        }
    }

    private static int RUNNING;
    private static void finish(ServerLevel level) {
        JOBS.remove(level);
        RUNNING = JOBS.size();
        LightHold.release(level);
    }

    private static void grow(ServerLevel level, Job job) {
        Plan plan = job.plan;
        Vec3 s = RiftSites.POCKETS[job.pocket];
        int ox = Mth.floor(s.x), oy = Mth.floor(s.y), oz = Mth.floor(s.z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int budget = GROW_BUDGET, lastColumn = -1;
        // The budget counts blocks placed, but a column is always finished once begun, so the
        // budget can go negative by up to one column's height. Columns with no land cost nothing,
        // so one tick may walk many of them.
        while (job.cursor < ORDER.length && budget > 0) {
            int col = ORDER[job.cursor];
            // Columns are packed with a 64 offset per axis, so each axis must stay within
            // -64..191. REACH 42 keeps it within -42..42. For example, dx -42 and dz 5 pack as 22
            // | 69 << 8 = 17686.
            int dx = (col & 0xFF) - 64, dz = ((col >> 8) & 0xFF) - 64;
            job.cursor++;
            int top = plan.top(dx, dz);
            if (top == Integer.MIN_VALUE) continue;
            int bottom = plan.bottom(dx, dz, top), hang = plan.hang(dx, dz, top);
            for (int y = top; y >= bottom - hang; y--) {
                // The top of the centre column is always y0 - 1 (see top). That block is skipped
                // here and set by dress only after all furniture is in.
                if (dx == 0 && dz == 0 && y == oy - 1) continue; // the land under the box's feet is not growth
                m.set(ox + dx, y, oz + dz);
                // air only: whatever is already there is not overwritten
                if (!level.getBlockState(m).isAir()) continue;
                // no neighbour updates, so hanging blocks stay where they are put
                level.setBlock(m, plan.block(dx, y - oy, dz, top - oy, bottom - oy),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                budget--;
            }
            lastColumn = ORDER[job.cursor - 1];
        }
        // sparks at the column being laid, every third tick
        if (lastColumn >= 0 && level.getGameTime() % 3 == 0) {
            int dx = (lastColumn & 0xFF) - 64, dz = ((lastColumn >> 8) & 0xFF) - 64;
            int top = plan.top(dx, dz);
            double y = (top == Integer.MIN_VALUE ? oy : top) + 1.2;
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, SEAM_COLOR, 1.4f),
                true, false, ox + dx + 0.5, y, oz + dz + 0.5, 6, 2.5, 0.6, 2.5, 0.02);
            if (level.getGameTime() % 15 == 0)
                level.playSound(null, ox + dx, oy, oz + dz,
                    ModSounds.of("act.rift.island.grow"), SoundSource.AMBIENT, 1.6f, 0.6f);
        }
        if (job.cursor >= ORDER.length) {
            job.phase = Phase.DRESS;
            job.cursor = 0;
        }
    }

    private static void dress(ServerLevel level, Job job) {
        Plan plan = job.plan;
        Vec3 s = RiftSites.POCKETS[job.pocket];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int budget = DRESS_BUDGET;
        while (job.cursor < plan.dressing.size() && budget > 0) {
            m.set(BlockPos.getX(plan.dressing.getLong(job.cursor)),
                BlockPos.getY(plan.dressing.getLong(job.cursor)),
                BlockPos.getZ(plan.dressing.getLong(job.cursor)));
            int mat = plan.dressed.getInt(job.cursor);
            job.cursor++;
            // Chorus grows only into air above end stone. It costs twelve from the budget, since
            // one call places a whole plant. The continue keeps the marker from ever indexing the
            // palette.
            if (mat == CHORUS) {
                if (level.getBlockState(m).isAir()
                    && level.getBlockState(m.below()).is(Blocks.END_STONE)) {
                    // Seeded from the position and plan seed, so the same island always grows the
                    // same plants.
                    ChorusPlant.grow(level, m.immutable(),
                        RandomSource.create(m.asLong() ^ plan.seed));
                    budget -= 12;
                }
                continue;
            }
            // furniture does not overwrite the land
            if (level.getBlockState(m).isAir()) {
                level.setBlock(m, plan.palette[mat], Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                budget--;
            }
        }
        if (job.cursor < plan.dressing.size()) return;
        // the block under the box's feet, left out while growing
        level.setBlock(BlockPos.containing(s.x, s.y - 1, s.z), plan.palette[0],
            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        for (BlockPos p : plan.shulkers) {
            Shulker sh = EntityTypes.SHULKER.create(level, EntitySpawnReason.EVENT);
            if (sh == null || !level.getBlockState(p).isAir()) continue;
            sh.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
            level.addFreshEntity(sh);
        }
        // done: a ring and a burst at the centre
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, SEAM_COLOR, 6f),
            true, false, s.x, s.y + 1, s.z, 1, 0, 0, 0, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, SEAM_COLOR, 1.6f),
            true, false, s.x, s.y + 2, s.z, 40, 3, 2, 3, 0.05);
        level.playSound(null, BlockPos.containing(s),
            ModSounds.of("act.rift.island.done"), SoundSource.AMBIENT, 2.0f, 0.7f);
        finish(level);
    }

    private static void melt(ServerLevel level, Job job) {
        Vec3 s = RiftSites.POCKETS[job.pocket];
        int ox = Mth.floor(s.x), oy = Mth.floor(s.y), oz = Mth.floor(s.z);
        int y0 = Math.max(level.getMinY(), oy - MELT_BELOW);
        int y1 = Math.min(level.getMaxY(), oy + MELT_ABOVE);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        int budget = MELT_COLUMNS, lastColumn = -1;
        // outward to inward: the rim goes first and the middle last
        while (job.cursor < ORDER.length && budget > 0) {
            // The same list as grow, walked backwards. Here the budget counts columns, not blocks.
            int col = ORDER[ORDER.length - 1 - job.cursor];
            job.cursor++;
            budget--;
            int dx = (col & 0xFF) - 64, dz = ((col >> 8) & 0xFF) - 64;
            // Melt clears every non-air block in the column between y0 and y1, whether or not the
            // island placed it. It does not consult any plan.
            for (int y = y1; y >= y0; y--) {
                if (dx == 0 && dz == 0 && y == oy - 1) continue; // the land under the feet is the last thing to go
                m.set(ox + dx, y, oz + dz);
                if (!level.getBlockState(m).isAir()) {
                    level.setBlock(m, air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // Only columns where something was cleared move the sparks, so empty rim
                    // columns show nothing.
                    lastColumn = col;
                }
            }
        }
        if (lastColumn >= 0 && level.getGameTime() % 3 == 0) {
            int dx = (lastColumn & 0xFF) - 64, dz = ((lastColumn >> 8) & 0xFF) - 64;
            level.sendParticles(new BossParticle(BossParticle.Kind.WISP, SEAM_COLOR, 1.2f),
                true, false, ox + dx + 0.5, oy - 2.0, oz + dz + 0.5, 3, 2, 2, 2, 0.01);
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, SEAM_COLOR, 1.2f),
                true, false, ox + dx + 0.5, oy + 0.0, oz + dz + 0.5, 5, 2.5, 1.5, 2.5, 0.03);
        }
        if (job.cursor >= ORDER.length) {
            // finally the block under the feet
            level.setBlock(new BlockPos(ox, oy - 1, oz), air,
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.playSound(null, ox, oy, oz,
                ModSounds.of("act.rift.island.gone"), SoundSource.AMBIENT, 2.0f, 0.5f);
            finish(level);
        }
    }

    /** The columns in the order that makes them: outward, by distance
     *  with a fixed jitter so the growing rim is not a circle. Packed as
     *  (dx + 64) | (dz + 64) << 8; the melt walks the same list
     *  backwards. */
    private static final int[] ORDER;
    static {
        // The sort key is the distance plus up to 3.5 blocks of jitter, in 1/64 block units. For
        // example, r 10 with jitter 0.5 gives round(11.75 * 64) = 752. The sort is stable, so ties
        // keep scan order.
        List<int[]> all = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dz = -REACH; dz <= REACH; dz++) {
                double r = Math.sqrt(((double) dx * dx) + ((double) dz * dz));
                // Only columns within 42.5 blocks of the centre are kept.
                if (r > REACH + 0.5) continue;
                // fixed seed: the order is the same every time
                double jitter = hash(0x51CE, dx, 0, dz);
                all.add(new int[]{dx, dz, (int) Math.round((r + jitter * 3.5) * 64)});
            }
        all.sort(Comparator.comparingInt(a -> a[2]));
        ORDER = new int[all.size()];
        for (int i = 0; i < ORDER.length; i++)
            ORDER[i] = (all.get(i)[0] + 64) | ((all.get(i)[1] + 64) << 8);
    }

    /**
     * The island's shape and dressing for one set and seed: heights are
     * computed per column on demand, furniture is listed up front.
     */
    private static final class Plan {
        final int set;
        final long seed;
        final double p1, p2, p3;
        final double[][] crags;   // x, z, r, h
        final double[][] moons;   // x, z, r, dy, drop, bearing
        /**
         * Palette indices match the constants CRUST through CRYSTAL and are what dressed holds.
         * CHORUS is never an index.
         */
        final BlockState[] palette;
        final LongArrayList dressing = new LongArrayList(); // pos; material in dressed
        final IntArrayList dressed = new IntArrayList();
        final List<BlockPos> shulkers = new ArrayList<>();
        final int y0, x0, z0;

        Plan(int set, long gameSeed) {
            this.set = set;
            // set + 1 keeps set 0 from dropping out of the mix.
            this.seed = gameSeed * 0x9E3779B97F4A7C15L ^ (set + 1L) * 0xC2B2AE3D27D4EB4FL;
            RandomSource rng = RandomSource.create(seed);
            // phases of the shore's three waves
            p1 = rng.nextDouble() * Math.PI * 2;
            p2 = rng.nextDouble() * Math.PI * 2;
            p3 = rng.nextDouble() * Math.PI * 2;
            // The set number doubles as the pocket index. Because start passes the pocket as the
            // set, y0 here equals the oy that grow and melt compute.
            Vec3 s = RiftSites.POCKETS[set];
            x0 = Mth.floor(s.x); y0 = Mth.floor(s.y); z0 = Mth.floor(s.z);

            // 0 crust  1 drip  2 thread  3 glass  4 wept  5 stone
            // 6 purpur 7 column 8 cap 9 ore 10 growth
            palette = new BlockState[]{
                own("void_crust"), own("void_drip"), own("void_thread"),
                own("shard_glass"), own("polished_weeping_glass"),
                Blocks.END_STONE.defaultBlockState(), Blocks.PURPUR_BLOCK.defaultBlockState(),
                Blocks.PURPUR_PILLAR.defaultBlockState(), Blocks.END_ROD.defaultBlockState(),
                own("condensed_void_ore"), own("void_crystal")};

            // three crags raised above the land
            crags = new double[3][];
            for (int i = 0; i < crags.length; i++) {
                // The three crags sit about 120 degrees apart, 12 to 22 blocks out. Each has
                // radius 3 to 5.5 and height 3 to 7.
                double a = p1 + i * 2.1 + rng.nextDouble() * 0.6;
                double rr = 12 + rng.nextDouble() * 10;
                crags[i] = new double[]{Math.cos(a) * rr, Math.sin(a) * rr,
                    3.0 + rng.nextDouble() * 2.5, 3.0 + rng.nextDouble() * 4.0};
            }
            // up to four small moons just past the shore, at least 50
            // degrees apart
            List<double[]> m = new ArrayList<>();
            // Tries 24 bearings 15 degrees apart, turned by up to about 0.63 radians, and stops at
            // four moons.
            for (int i = 0; i < 24 && m.size() < 4; i++) {
                double a = i * (Math.PI / 12) + p2 * 0.1;
                double surf = radius(a);
                // radius never drops below about 18.7, so moons only appear where the shore is at
                // most 29 blocks out.
                if (surf > REACH - 13) continue; // no room for a moon inside the reach
                boolean clear = true;
                for (double[] o : m) clear &= Math.abs(Mth.wrapDegrees(Math.toDegrees(a - o[5]))) > 50;
                if (!clear) continue;
                double r = 2.8 + rng.nextDouble() * 1.8;
                // Capped so the moon's far edge stays within REACH - 0.5. For example, r 3 gives a
                // cap of 38.5.
                double d = Math.min(REACH - r - 0.5, surf + 4 + rng.nextDouble() * 2 + r);
                // Each moon stores x, z, radius, dy -3..3, drop 3..5 and bearing, in that order.
                m.add(new double[]{Math.cos(a) * d, Math.sin(a) * d, r, -3 + rng.nextInt(7),
                    3 + rng.nextInt(3), a});
            }
            moons = m.toArray(new double[0][]);

            dress(rng);
        }

        private static BlockState own(String path) {
            // a name that is not a registered block falls back to end stone
            Identifier id = ModCommon.id(path);
            return BuiltInRegistries.BLOCK.containsKey(id)
                ? BuiltInRegistries.BLOCK.getValue(id).defaultBlockState()
                : Blocks.END_STONE.defaultBlockState();
        }

        /** the shore's distance from the centre at a bearing */
        double radius(double a) {
            // The waves range over 31 ± 12.3, so about 18.7 to 43.3, capped at 39.5.
            return Math.min(REACH - 2.5, 31
                + 7 * Math.sin(2 * a + p1)
                + 3.5 * Math.sin(3 * a + p2)
                + 1.8 * Math.sin(5 * a + p3));
        }

        /** top surface height, or MIN_VALUE where there is no land */
        int top(int dx, int dz) {
            double r = Math.sqrt(dx * dx + dz * dz);
            // This line and the matching one in bottom must stay identical, or top and bottom will
            // disagree about which columns are land. The noise moves the shore by up to 1.5 blocks
            // either way.
            double rMax = radius(Math.atan2(dz, dx)) + (smooth(seed ^ 0x11, dx, dz, 3) - 0.5) * 3;
            if (r <= rMax) {
                // flat at floor level around the centre; outward the
                // land follows the falloff, the noise, the relief and
                // the crags
                if (r < 3.5) return y0 - 1;
                double tt = 1 - r / rMax;
                // Falloff runs from 0 at the centre to -3 at the shore. For example, halfway out
                // gives -0.75.
                double h = -(1 - tt) * (1 - tt) * 3
                    + (smooth(seed ^ 0x22, dx, dz, 5) - 0.5) * 1.8
                    + relief(dx, dz, r, rMax);
                for (double[] c : crags) {
                    double d = Math.hypot(dx - c[0], dz - c[1]);
                    if (d < c[2]) h += (1 - d / c[2]) * c[3] + hash(seed, dx, 7, dz) * 0.8;
                }
                return y0 - 1 + (int) Math.round(h);
            }
            for (double[] o : moons) {
                double d = Math.hypot(dx - o[0], dz - o[1]);
                // Moon edges wobble by ±0.4 blocks. The inner 40% stands one block higher.
                if (d <= o[2] + (hash(seed, dx, 3, dz) - 0.5) * 0.8)
                    return y0 - 1 + (int) o[3] + (d < o[2] * 0.4 ? 1 : 0);
            }
            return Integer.MIN_VALUE;
        }

        /** Relief on the land: rolling noise and ridges that fade in past
         *  the flat centre, a raised lip just inside the rim, and the
         *  bays cut down. */
        double relief(int dx, int dz, double r, double rMax) {
            double envelope = Num.smoothstep(3.5, 11.0, r);
            if (envelope <= 0) return 0;
            // shallow rolling
            double roll = (smooth(seed ^ 0x55, dx, dz, 11) - 0.42) * 7.0;
            // ridged noise
            double lobes = Math.pow(1 - Math.abs(2 * smooth(seed ^ 0x66, dx, dz, 7) - 1), 3) * 4.0;
            // a raised lip just inside the rim, dropping off at the very edge
            double sink = Num.smoothstep(rMax - 8, rMax - 3.5, r)
                * (1 - Num.smoothstep(rMax - 2, rMax, r)) * 2.5;
            // bays: troughs along three bearings
            double bays = groove(dx, dz, r, rMax) * 2.0;
            return envelope * (roll + lobes) + sink - bays;
        }

        /** 0..1 depth of the bays: three wavering cut lines running
         *  outward, present only between radius 6 and 3 blocks short of
         *  the shore. */
        double groove(int dx, int dz, double r, double rMax) {
            if (r < 6 || r > rMax - 3) return 0;
            double ang = Math.atan2(dz, dx);
            double best = 0;
            for (int i = 0; i < 3; i++) {
                double a = p3 + i * Math.PI * 2 / 3 + 0.35 * Math.sin(r * 0.12 + i);
                double across = Math.abs(Math.sin(ang - a)) * r; // blocks off the cut line
                // The cos test keeps only the outward half of each line. Within 1.4 blocks of the
                // line, depth falls linearly from 1 to 0.
                if (Math.cos(ang - a) > 0 && across < 1.4) best = Math.max(best, 1 - across / 1.4);
            }
            return best;
        }

        int bottom(int dx, int dz, int top) {
            double r = Math.sqrt(dx * dx + dz * dz);
            // Must match the rMax computed in top.
            double rMax = radius(Math.atan2(dz, dx)) + (smooth(seed ^ 0x11, dx, dz, 3) - 0.5) * 3;
            if (r <= rMax) {
                // thickest under the centre, thinning to a skirt at the
                // rim, with noise so the underside is ragged
                double t = Math.min(1, r / rMax);
                // At the centre, bottom is 18 to 21 below top. At the shore it is 2 to 5 below.
                return top - 2 - (int) Math.round(
                    Math.pow(1 - t, 1.2) * 16 + smooth(seed ^ 0x33, dx, dz, 4) * 3);
            }
            for (double[] o : moons) {
                double d = Math.hypot(dx - o[0], dz - o[1]);
                // For example, drop 4, radius 3 and d 0 give bottom = top - 5.
                if (d <= o[2] + 0.5) return top - (int) Math.round(o[4] * (1 - d / (o[2] + 1)) + 1);
            }
            return top;
        }

        /** some columns hang stalactites: about one in seven, none past radius 28 */
        int hang(int dx, int dz, int top) {
            double r = Math.sqrt(dx * dx + dz * dz);
            // Length is 1 to 4. The top argument is not used.
            if (r > 28 || hash(seed, dx, 11, dz) < 0.86) return 0;
            return 1 + (int) (hash(seed, dx, 13, dz) * 4);
        }

        BlockState block(int dx, int dy, int dz, int top, int bottom) {
            if (dy < bottom) {
                // hangs end in a point, and a few of them glow
                return dy == bottom - hang(dx, dz, top + y0) && hash(seed, dx, 17, dz) > 0.6
                    ? palette[10] : palette[1];
            }
            if (dy == bottom) return hash(seed, dx, dy, dz) > 0.4 ? palette[1] : palette[0];
            if (dy == top) return palette[surface(dx, dz)];
            // crust flecked with condensed ore
            return dy < top - 1 && hash(seed ^ 0x77, dx, dy, dz) > 0.9985 ? palette[9] : palette[0];
        }

        int surface(int dx, int dz) {
            double r = Math.sqrt(dx * dx + dz * dz);
            // This groove test uses the shore without the rMax noise. Index 2 is the thread that
            // tops() flags with 1000.
            if (groove(dx, dz, r, radius(Math.atan2(dz, dx))) > 0.45) return 2;
            double band = smooth(seed ^ 0x44, dx, dz, 4);
            return switch (set) {
                case REEF -> band > 0.62 ? 4 : 0;
                case SHELLS -> band > 0.7 ? 6 : 0;
                case GARDEN -> band > 0.36 ? 5 : 0;
                default -> 0;
            };
        }

        private void put(int dx, int dy, int dz, int mat) {
            // Stored as absolute packed positions. dy is relative to y0, not to the surface.
            dressing.add(BlockPos.asLong(x0 + dx, y0 + dy, z0 + dz));
            dressed.add(mat);
        }

        /** a random point on the land between two fractions of the shore
         *  radius, away from the centre, as {dx, top - y0, dz}; null
         *  after twelve misses */
        private int[] spot(RandomSource rng, double inner, double outer) {
            for (int t = 0; t < 12; t++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double rr = inner + rng.nextDouble() * (outer - inner);
                int dx = (int) Math.round(Math.cos(a) * radius(a) * rr);
                int dz = (int) Math.round(Math.sin(a) * radius(a) * rr);
                int top = top(dx, dz);
                // The Manhattan test keeps furniture at least six steps from the centre post.
                if (top == Integer.MIN_VALUE || Math.abs(dx) + Math.abs(dz) <= 5) continue;
                return new int[]{dx, top - y0, dz};
            }
            return null;
        }

        private void dress(RandomSource rng) {
            // a thread column capped with a crystal at the centre
            put(0, 0, 0, 2);
            put(0, 1, 0, 2);
            put(0, 2, 0, 10);
            switch (set) {
                case REEF -> reef(rng);
                case SHELLS -> shells(rng);
                case GARDEN -> garden(rng);
                default -> skein(rng);
            }
            // the moons carry light
            for (double[] o : moons) {
                int dx = (int) Math.round(o[0]), dz = (int) Math.round(o[1]);
                int top = top(dx, dz);
                if (top != Integer.MIN_VALUE) put(dx, top - y0 + 1, dz, set == REEF ? 3 : 10);
            }
        }

        /** reef: clusters of glass stalks on the land, and glass roots
         *  hanging below it */
        private void reef(RandomSource rng) {
            for (int t = 0; t < 24; t++) {
                int[] sp = spot(rng, 0.15, 0.90);
                if (sp == null) continue;
                // The first stalk stands on the spot with height 5 to 9. Three to five more lie
                // within two blocks and stand 2 to 5 tall.
                int stalks = 3 + rng.nextInt(4);
                for (int s = 0; s < stalks; s++) {
                    int dx = sp[0] + (s == 0 ? 0 : rng.nextInt(5) - 2);
                    int dz = sp[2] + (s == 0 ? 0 : rng.nextInt(5) - 2);
                    int top = top(dx, dz);
                    if (top == Integer.MIN_VALUE) continue;
                    int height = s == 0 ? 5 + rng.nextInt(5) : 2 + rng.nextInt(4);
                    for (int h = 1; h <= height; h++) put(dx, top - y0 + h, dz, 3);
                }
            }
            for (int t = 0; t < 10; t++) { // roots under the land
                int[] sp = spot(rng, 0.25, 0.70);
                if (sp == null) continue;
                // base is the lowest block the column grows, so roots start just below it. sp[1] +
                // y0 restores the absolute top.
                int base = bottom(sp[0], sp[2], sp[1] + y0) - hang(sp[0], sp[2], sp[1] + y0);
                int len = 3 + rng.nextInt(5);
                for (int h = 1; h <= len; h++) {
                    put(sp[0], base - y0 - h, sp[2], 3);
                    if (h < len - 1 && h % 2 == 0) put(sp[0] + (rng.nextBoolean() ? 1 : -1), base - y0 - h, sp[2], 3);
                }
            }
        }

        /** shells: purpur domes with a pillar rim on top, an end rod
         *  inside, and shulkers in the first three */
        private void shells(RandomSource rng) {
            int raised = 0;
            for (int t = 0; t < 16 && raised < 8; t++) {
                int[] sp = spot(rng, 0.25, 0.80);
                if (sp == null) continue;
                int h = 3 + rng.nextInt(2); // shell radius
                // the doorway faces away from the island's centre
                double a = Math.atan2(sp[2], sp[0]);
                for (int dx = -h; dx <= h; dx++)
                    for (int dz = -h; dz <= h; dz++)
                        for (int y = 0; y <= h; y++) {
                            // y is weighted by 1.2, and only the one-block layer h - 1 < d <= h is
                            // kept.
                            double d = Math.sqrt(dx * dx + y * y * 1.2 + dz * dz);
                            if (d > h || d <= h - 1) continue;
                            double lean = Math.atan2(dz, dx) - a;
                            // The doorway is about 64 degrees wide and three blocks high.
                            if (y <= 2 && Math.abs(Mth.wrapDegrees(Math.toDegrees(lean))) < 32) continue;
                            put(sp[0] + dx, sp[1] + 1 + y, sp[2] + dz, y == h ? 7 : 6);
                        }
                put(sp[0], sp[1] + 1, sp[2], 8); // an end rod in every shell
                if (raised < 3)
                    // a shulker inside, toward the island's centre
                    shulkers.add(new BlockPos(x0 + sp[0] - (int) Math.round(Math.cos(a) * (h - 2)),
                        y0 + sp[1] + 1, z0 + sp[2] - (int) Math.round(Math.sin(a) * (h - 2))));
                raised++;
            }
        }

        /** garden: chorus plants on end-stone ground, grown while dressing */
        private void garden(RandomSource rng) {
            int trees = 0;
            for (int t = 0; t < 40 && trees < 14; t++) {
                int[] sp = spot(rng, 0.15, 0.85);
                // In garden, end stone needs band > 0.36. dress checks the ground again at
                // placement.
                if (sp == null || surface(sp[0], sp[2]) != 5) continue;
                put(sp[0], sp[1] + 1, sp[2], CHORUS);
                trees++;
            }
        }

        /** skein: a web dome, sagging strands between spots, and hanging
         *  threads */
        private void skein(RandomSource rng) {
            // the web itself: a dome of fine strands over the centre
            for (int dx = -9; dx <= 9; dx++)
                for (int y = 3; y <= 13; y++)
                    for (int dz = -9; dz <= 9; dz++) {
                        // Keeps a 1.1-thick sphere of radius 8 centred four above y0, for y 3 to
                        // 13, with about 58% of its cells filled.
                        double d = Math.abs(Math.sqrt(dx * dx + (y - 4) * (y - 4) + dz * dz) - 8);
                        if (d < 0.55 && hash(seed, dx, y, dz) > 0.42) put(dx, y, dz, 2);
                    }
            for (int strand = 0; strand < 7; strand++) {
                int[] a = spot(rng, 0.3, 0.9), b = spot(rng, 0.3, 0.9);
                if (a == null || b == null || Math.hypot(a[0] - b[0], a[2] - b[2]) < 16) continue;
                double len = Math.hypot(a[0] - b[0], a[2] - b[2]);
                // The strand arches upward by 5 + len / 4 at its middle. For example, len 20 gives
                // 10.
                double sag = 5 + len * 0.25;
                // Two samples per block of length keep the strand free of gaps.
                int steps = (int) (len * 2);
                for (int s = 0; s <= steps; s++) {
                    double t = (double) s / steps;
                    int dx = (int) Math.round(Mth.lerp(t, a[0], b[0]));
                    int dz = (int) Math.round(Mth.lerp(t, a[2], b[2]));
                    int y = (int) Math.round(Mth.lerp(t, a[1], b[1]) + 1 + Math.sin(t * Math.PI) * sag);
                    put(dx, y, dz, 2);
                }
            }
            for (int t = 0; t < 16; t++) { // hanging strands of thread
                int[] sp = spot(rng, 0.2, 0.8);
                if (sp == null) continue;
                int base = bottom(sp[0], sp[2], sp[1] + y0) - hang(sp[0], sp[2], sp[1] + y0);
                int len = 4 + rng.nextInt(8);
                for (int h = 1; h <= len; h++) put(sp[0], base - y0 - h, sp[2], 2);
            }
        }
    }

    private static final class ChorusPlant {
        static void grow(ServerLevel level, BlockPos pos, RandomSource source) {
            // The 6 bounds how far the plant may spread sideways.
            ChorusFlowerBlock.generatePlant(level, pos, source, 6);
        }
    }

    /** value noise at the given scale, smoothly interpolated */
    static double smooth(long seed, int x, int z, double scale) {
        // The result lies in [0, 1). Only y 0 of hash is used.
        double fx = x / scale, fz = z / scale;
        int ix = Mth.floor(fx), iz = Mth.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        return Mth.lerp(tz,
            Mth.lerp(tx, hash(seed, ix, 0, iz), hash(seed, ix + 1, 0, iz)),
            Mth.lerp(tx, hash(seed, ix, 0, iz + 1), hash(seed, ix + 1, 0, iz + 1)));
    }

    /** Counts the land blocks, dressing entries and columns of a set and
     *  seed, without placing anything. */
    public static int[] count(int set, long gameSeed) {
        Plan p = new Plan(set, gameSeed);
        int cells = 0;
        for (int col : ORDER) {
            int dx = (col & 0xFF) - 64, dz = ((col >> 8) & 0xFF) - 64;
            int top = p.top(dx, dz);
            if (top == Integer.MIN_VALUE) continue;
            // Counts planned cells. grow skips cells that are not air and the centre floor block,
            // so it may place fewer.
            cells += top - p.bottom(dx, dz, top) + 1 + p.hang(dx, dz, top);
        }
        return new int[]{cells, p.dressing.size(), ORDER.length};
    }

    /** the top heights over a 129x129 grid, relative to the floor, with
     *  1000 added where the surface is thread; MIN_VALUE where there is
     *  no land */
    static int[] tops(int set, long gameSeed) {
        Plan p = new Plan(set, gameSeed);
        // -64..64 on each axis. Index i is (dz + 64) * 129 + (dx + 64).
        int[] out = new int[129 * 129];
        for (int dz = -64, i = 0; dz <= 64; dz++)
            for (int dx = -64; dx <= 64; dx++, i++) {
                int top = p.top(dx, dz);
                out[i] = top == Integer.MIN_VALUE ? Integer.MIN_VALUE
                    : top - p.y0 + (p.surface(dx, dz) == 2 ? 1000 : 0);
            }
        return out;
    }

    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    private static final int NONE = Integer.MIN_VALUE, CRUST = 0, DRIP = 1, THREAD = 2, GLASS = 3,
        POLISHED = 4, END_STONE = 5, PURPUR = 6, PILLAR = 7, ROD = 8, ORE = 9, CRYSTAL = 10,
        CHORUS = 99; // dressing-only: no block has this id

    /** a deterministic value in [0, 1) for (seed, x, y, z) */
    static double hash(long seed, int x, int y, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xBF58476D1CE4E5B9L ^ z * 0x94D049BB133111EBL;
        h = (h ^ (h >>> 31)) * -2960836687051489901L;
        h = (h ^ (h >>> 29)) * 0x9E3779B97F4A7C15L;
        // Keeps 24 bits, so the result lies in [0, 1).
        return ((h ^ (h >>> 32)) & 0xFFFFFF) / 16777216.0;
    }
}
