package me.welbevik.unbound.client.space;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.registry.ModOres;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

//! Phenomena around ore that hangs in the clouds.
//!
//! The giant gas planets keep their ores in their clouds rather
//! than in rock. This pass finds them, groups them into veins, and
//! hangs a small light over each — on the face toward the sky, and
//! on a side face where one is clearly closer — with an occasional
//! chime when a vein is close by.

public final class CloudOreFx {

    private CloudOreFx() {}

    /**
     * Gates chimes and drawing only; scanning goes on regardless.
     */
    public static boolean enabled = true;

    /** How far out to scan, in chunks. */
    private static final int REACH = 5;          // chunks out, 11x11
    /** Debug breakdown of the last frame. */
    private static boolean lastInCloud;
    /**
     * Reset at the start of every frame by feed.
     */
    private static int drawnInside, drawnOutside;

    /**
     * INSIDE and INSIDE_FULL are block distances for drawing inside cloud; FAR is the limit for
     * faces outside.
     */
    private static final double INSIDE = 28.0;
    private static final double INSIDE_FULL = 20.0;
    private static final double FAR = 96.0;
    /** How far above the top ore to look for open air, blocks. */
    private static final int DEPTH = 14;

    /**
     * Used as both the side-face reach in blocks and the cache radius in chunks.
     */
    private static final int SIDE = 6;
    /** Chunks scanned per tick. */
    private static final int PER_TICK = 2;

    // ──────────────────────────────────────────────────────────────
    // Ore data
    // ──────────────────────────────────────────────────────────────

    public record Look(int glint, int accent, int shade, String mote) {}

    private static final Map<String, Look> LOOKS = Map.of(
        "ammonia_crystal_ore",  new Look(0xD8F4FF, 0xFFFFFF, 0x2E5C78, "shard"),
        "phosphorus_cloud_ore", new Look(0xFF9A40, 0xFFE0A0, 0x6A1A0C, "ember"),
        "helium_pearl_ore",     new Look(0xF4F0FF, 0xFFD6EE, 0x4E5070, "mote"),
        "tholin_amber_ore",     new Look(0xFFC458, 0xFFF0B0, 0x5A300C, "shard"),
        "diamond_hail_ore",     new Look(0xE8FFFF, 0x9AF0FF, 0x24606C, "spark"),
        "methane_clathrate_ore",new Look(0xBEEFF2, 0x7AB4FF, 0x2E5C62, "flake"),
        "black_diamond_ore",    new Look(0xB8B0FF, 0xFFFFFF, 0x0E0C1E, "spark"),
        "superionic_ice_ore",   new Look(0x8CCBFF, 0xE6F6FF, 0x183C88, "shard")
    );
    private static final Look PLAIN = new Look(0xFFFFFF, 0xFFFFFF, 0x404050, "mote");

    /** One connected group of the same ore. */
    private record Vein(Look look, Vec3 centre, long[] blocks, Edge[] edges, int seed) {}

    /**
     * depth is steps to air; surface is the brightness 0..1 of the last cloud passed, 0.6 if none.
     */
    private record Edge(Vec3 at, Direction normal, int depth, float surface) {}

    private static final Map<Block, Look> ORES = new IdentityHashMap<>();

    private static final Set<String> WORLDS = new HashSet<>();
    private static final Long2ObjectOpenHashMap<Vein[]> CHUNKS = new Long2ObjectOpenHashMap<>();
    /**
     * Rebuilt every fourth tick by gather, sorted nearest first.
     */
    private static Vein[] near = new Vein[0];

    /** Which level the results belong to — a dimension change throws them out. */
    private static WeakReference<ClientLevel> known = new WeakReference<>(null);

    private static final int[][] OFFSETS = offsets();
    private static int cursor;
    /** Game time of the last chime. */
    private static long lastChime;
    private static long scanNanos;
    private static int scanTicks;

    static {
        // Registers feed with Stage when the class is first loaded.
        Stage.source(CloudOreFx::feed);
    }

    private static int[][] offsets() {
        List<int[]> out = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dz = -REACH; dz <= REACH; dz++)
                out.add(new int[] {dx, dz});
        // Sorted by squared distance, so the chunks nearest the player are scanned first.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return out.toArray(new int[0][]);
    }

    // ──────────────────────────────────────────────────────────────
    // Scanning
    // ──────────────────────────────────────────────────────────────

    private static void prepare() {
        // Runs only until ORES has entries; if no ore is a cloud ore it runs again on every call.
        if (!ORES.isEmpty()) return;
        for (var ore : ModOres.ALL) if (ore.cloud()) {
            // Ores without their own look get PLAIN.
            ORES.put(ModOres.block(ore.id()), LOOKS.getOrDefault(ore.id(), PLAIN));
            WORLDS.add(ore.world());
        }
    }

    private static boolean giant(ClientLevel level) {
        prepare();
        Identifier id = level.dimension().identifier();
        // Only levels in the "unbound" namespace whose path is some cloud ore's world count.
        return id.getNamespace().equals("unbound") && WORLDS.contains(id.getPath());
    }

    /** Called once a tick: refresh what is known, scan a little more. */
    public static void tick(ClientLevel level, int px, int py, int pz) {
        if (!giant(level)) {
            // Leaving a giant world throws out every result.
            if (known.get() != null) forget();
            return;
        }
        if (known.get() != level) {
            forget();
            known = new WeakReference<>(level);
        }
        long t0 = System.nanoTime();
        int ccx = px >> 4, ccz = pz >> 4;
        int done = 0;
        for (int[] o : OFFSETS) {
            if (done >= PER_TICK) break;
            long key = LevelChunkKey.of(ccx + o[0], ccz + o[1]);
            // A chunk that isn't loaded doesn't count toward PER_TICK and stays absent, so every
            // offset may be tried in one tick and it is retried each tick until it loads.
            if (CHUNKS.containsKey(key)) continue;
            if (scan(level, ccx + o[0], ccz + o[1])) done++;
        }
        // Everything near is scanned already: rescan one chunk in turn.
        if (done == 0) {
            // Round-robin rescan of one chunk per tick; with 121 offsets a full pass takes 121
            // ticks.
            int[] o = OFFSETS[(cursor++) % OFFSETS.length];
            scan(level, ccx + o[0], ccz + o[1]);
        }
        long time = level.getGameTime();
        // Every fourth tick: drop far chunks and collect the veins in range.
        if (time % 4 == 0) {
            // SIDE (6) is one more than REACH (5), so a chunk just past the scan range stays
            // cached and a small step back doesn't rescan it.
            CHUNKS.long2ObjectEntrySet().removeIf(e ->
                Math.abs(LevelChunkKey.x(e.getLongKey()) - ccx) > SIDE
                    || Math.abs(LevelChunkKey.z(e.getLongKey()) - ccz) > SIDE);
            gather(level, px + 0.5, py + 0.5, pz + 0.5);
        }
        chime(level, time);
        scanNanos += System.nanoTime() - t0;
        scanTicks++;
    }

    // ── debug ──────────────────────────────────────────────────────

    /** One line: how much is cached, how much was drawn. */
    public static String describe() {
        int chunks = CHUNKS.size(), veins = 0, blocks = 0;
        for (Vein[] v : CHUNKS.values()) {
            veins += v.length;
            for (Vein vv : v) blocks += vv.blocks.length;
        }
        int grounded = 0;
        for (Vein v : near) if (v.edges.length > 0) grounded++;
        String line = String.format(java.util.Locale.ROOT,
            "chunks=%d veins=%d blocks=%d near=%d nearWithEdge=%d inCloud=%s drawn inside=%d outside=%d"
            + " scan=%.4f ms/tick",
            chunks, veins, blocks, near.length, grounded, lastInCloud, drawnInside, drawnOutside,
            scanTicks == 0 ? 0.0 : scanNanos / 1e6 / scanTicks);
        // Counters reset on each call, so the timing is an average since the previous call.
        scanNanos = 0;
        scanTicks = 0;
        return line;
    }

    public static String nearest() {
        if (near.length == 0) return "none";
        Vein v = near[0];
        StringBuilder sb = new StringBuilder();
        for (Edge e : v.edges)
            sb.append(String.format(java.util.Locale.ROOT, " %s %s depth=%d surface=%.2f",
                vec(e.at), e.normal, e.depth, e.surface));
        return String.format(java.util.Locale.ROOT, "centre=%s blocks=%d edges:%s",
            vec(v.centre), v.blocks.length, sb.length() == 0 ? " -" : sb)
            + " all=" + java.util.Arrays.toString(java.util.Arrays.stream(near)
            .limit(6).map(n -> vec(n.centre)).toArray());
    }

    private static String vec(Vec3 v) {
        return String.format(java.util.Locale.ROOT, "(%.1f %.1f %.1f)", v.x, v.y, v.z);
    }

    private static void forget() {
        CHUNKS.clear();
        near = new Vein[0];
        known = new WeakReference<>(null);
        cursor = 0;
        lastChime = 0;
    }

    private static boolean scan(ClientLevel level, int cx, int cz) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        long key = LevelChunkKey.of(cx, cz);
        if (chunk == null) {
            // Dropped so the chunk counts as unscanned and is picked up once it loads.
            CHUNKS.remove(key);
            return false;
        }
        LevelChunkSection[] sections = chunk.getSections();
        LongArrayList found = null;
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            // Both checks avoid the 4096-block loop for sections that cannot hold cloud ore.
            if (section.hasOnlyAir()) continue;
            if (!section.maybeHas(CloudOreFx::ore)) continue;
            int baseY = level.getSectionYFromSectionIndex(s) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        if (!ore(section.getBlockState(x, y, z))) continue;
                        if (found == null) found = new LongArrayList();
                        found.add(BlockPos.asLong((cx << 4) + x, baseY + y, (cz << 4) + z));
                    }
        }
        // A chunk with no ore still gets an empty array, so it counts as scanned.
        CHUNKS.put(key, found == null ? new Vein[0] : veins(level, found));
        return true;
    }

    private static boolean ore(BlockState s) {
        return ORES.containsKey(s.getBlock());
    }

    /** Group loose ore positions inside a chunk into veins. */
    private static Vein[] veins(ClientLevel level, LongArrayList know) {
        // A flood fill over all 26 neighbours, diagonals included, joining only the same block. It
        // only sees positions in know, the ore of one chunk, so a vein crossing a chunk border
        // becomes one vein per chunk.
        LongOpenHashSet left = new LongOpenHashSet(know);
        List<Vein> out = new ArrayList<>();
        LongArrayList frontier = new LongArrayList();
        for (int i = 0; i < know.size(); i++) {
            long start = know.getLong(i);
            if (!left.remove(start)) continue;
            Block kind = level.getBlockState(BlockPos.of(start)).getBlock();
            frontier.clear();
            frontier.add(start);
            // frontier is read by index as a queue and only grows, so after the loop it holds the
            // whole vein.
            for (int f = 0; f < frontier.size(); f++) {
                long p = frontier.getLong(f);
                int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            long n = BlockPos.asLong(x + dx, y + dy, z + dz);
                            if (left.contains(n) && level.getBlockState(BlockPos.of(n)).getBlock() == kind) {
                                left.remove(n);
                                frontier.add(n);
                            }
                        }
            }
            Vein v = vein(level, ORES.getOrDefault(kind, PLAIN), frontier.toLongArray());
            if (v != null) out.add(v);
        }
        return out.toArray(new Vein[0]);
    }

    @org.jspecify.annotations.Nullable
    private static Vein vein(ClientLevel level, Look look, long[] blocks) {
        // Empty input gives null; the caller keeps an empty vein in its place.
        if (blocks.length == 0) return null;
        double cx = 0, cy = 0, cz = 0;
        // top is the highest ore; on equal height the first in the list wins.
        long top = blocks[0];
        int seed = 0;
        for (long p : blocks) {
            cx += BlockPos.getX(p) + 0.5;
            cy += BlockPos.getY(p) + 0.5;
            cz += BlockPos.getZ(p) + 0.5;
            if (BlockPos.getY(p) > BlockPos.getY(top)) top = p;
            // Depends on block order, so the same vein found in a different order gets a different
            // seed.
            seed = seed * 31 + Long.hashCode(p);
        }
        Vec3 centre = new Vec3(cx / blocks.length, cy / blocks.length, cz / blocks.length);
        // The face toward the sky from the top ore, and the shallowest
        // face found from the centre in the other directions.
        Edge up = edge(level, BlockPos.of(top), Direction.UP, DEPTH);
        Edge near = null;
        // The centre's block may not be ore; the walk starts from it anyway.
        BlockPos man = BlockPos.containing(centre);
        for (Direction d : new Direction[] {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.DOWN }) {
            // Each later direction only searches shallower than the best face so far: cap is
            // min(SIDE, best depth - 1). If NORTH finds air at depth 4, the rest reach 3 at most;
            // a best of depth 1 makes cap 0 and skips the walk. On a tie the earlier direction is
            // kept.
            int cap = Math.min(SIDE, (near == null ? SIDE + 1 : near.depth) - 1);
            Edge e = cap > 0 ? edge(level, man, d, cap) : null;
            if (e != null) near = e;
        }
        // A side face only counts when it is clearly shallower than
        // the sky face.
        if (near != null && up != null && near.depth > up.depth - 3)
            near = null;
        // At most two edges, the sky face first when there is one; chime relies on edges[0] being
        // the sky face when present.
        Edge[] edges = up != null && near != null ? new Edge[] { up, near }
            : up != null ? new Edge[] { up }
            : near != null ? new Edge[] { near } : new Edge[0];
        return new Vein(look, centre, blocks, edges, seed);
    }

    /**
     * Walk from an ore block in one direction until air. Cloud and ore
     * along the way are passed through, remembering the last cloud's
     * colour; anything else, an unloaded chunk or the build limit
     * hides the face.
     */
    @org.jspecify.annotations.Nullable
    private static Edge edge(ClientLevel level, BlockPos start, Direction dir, int reach) {
        // depth is the number of steps taken until air, starting at 1. The chunk must be loaded
        // before the build height and block state are read.
        BlockPos.MutableBlockPos at = start.mutable();
        int sawCloud = 0;
        for (int d = 1; d <= reach; d++) {
            at.move(dir);
            if (level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4) == null)
                return null;
            if (level.isOutsideBuildHeight(at)) return null;
            BlockState state = level.getBlockState(at);
            if (state.isAir()) {
                // Half a block back from the air block's centre: the face between the last solid
                // block and the air.
                Vec3 where = Vec3.atCenterOf(at)
                    .add(dir.getStepX() * -0.5, dir.getStepY() * -0.5, dir.getStepZ() * -0.5);
                return new Edge(where, dir, d,
                    sawCloud == 0 ? 0.6f : luma(sawCloud));
            }
            if (state.getBlock() instanceof CloudBlock) sawCloud = ((CloudBlock) state.getBlock()).color();
            else if (!ore(state)) return null;
        }
        return null;
    }

    /** Forget ore that has been mined, and collect what is in range. */
    private static void gather(ClientLevel level, double px, double py, double pz) {
        List<Vein> in = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Vein arrays are rewritten in place, so the cache itself loses mined ore.
        for (Vein[] chunk : CHUNKS.values()) for (int i = 0; i < chunk.length; i++) {
            Vein v = chunk[i];
            double d2 = v.centre.distanceToSqr(px, py, pz);
            // Veins past 112 blocks are skipped; the mined-ore check below costs a block lookup
            // per ore, so it only runs within 40.
            if (d2 > 112.0 * 112.0) continue;
            // Only check for mined ore when the player is close.
            if (d2 < 40.0 * 40.0) {
                int alive = 0;
                for (long p : v.blocks)
                    if (ore(level.getBlockState(at.set(p)))) alive++;
                if (alive < v.blocks.length) {
                    long[] left = new long[alive];
                    int n = 0;
                    for (long p : v.blocks)
                        if (ore(level.getBlockState(at.set(p)))) left[n++] = p;
                    // An emptied vein is kept as an empty one rather
                    // than dropped.
                    Vein re = alive == 0 ? null : vein(level, v.look, left);
                    chunk[i] = re == null
                        ? new Vein(v.look, v.centre, new long[0], new Edge[0], v.seed) : re;
                    v = chunk[i];
                    if (re == null) continue;
                }
            }
            if (v.blocks.length > 0) in.add(v);
        }
        in.sort((a, b) -> Double.compare(
            a.centre.distanceToSqr(px, py, pz), b.centre.distanceToSqr(px, py, pz)));
        // Nearest first: the draw budget cuts the farthest, chime tries the nearest, and nearest()
        // reports near[0].
        near = in.toArray(new Vein[0]);
    }

    // ──────────────────────────────────────────────────────────────
    // Sound
    // ──────────────────────────────────────────────────────────────

    /** Now and then, a chime from a vein close by. */
    private static void chime(ClientLevel level, long time) {
        Entity eye = Minecraft.getInstance().getCameraEntity();
        // At least 50 ticks between chimes, then a 1 in 60 chance each tick.
        if (!enabled || eye == null || near.length == 0 || time - lastChime < 50) return;
        RandomSource rng = level.getRandom();
        if (rng.nextInt(60) != 0) return;
        boolean inside = level.getBlockState(BlockPos.containing(eye.getEyePosition())).getBlock() instanceof CloudBlock;
        Vec3 e = eye.getEyePosition();
        for (Vein v : near) {
            Vec3 target = inside ? nearest(v, e)
                : v.edges.length > 0 ? v.edges[0].at : null;
            // Inside cloud the nearest ore block must be within 10; outside, the first edge within
            // 8. Veins with no edge never chime from outside.
            if (target == null || target.distanceTo(e) >= (inside ? 10 : 8)) continue;
            lastChime = time;
            // Volume 0.35–0.55, pitch 1.25–1.85.
            level.playLocalSound(target.x, target.y, target.z, ModSounds.of("act.giants.ore"), SoundSource.AMBIENT,
                0.35f + rng.nextFloat() * 0.2f, 1.25f + rng.nextFloat() * 0.6f, false);
            return;
        }
    }

    /**
     * Null only for a vein with no blocks.
     */
    private static @Nullable Vec3 nearest(Vein v, Vec3 at) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (long p : v.blocks) {
            double x = BlockPos.getX(p) + 0.5, y = BlockPos.getY(p) + 0.5, z = BlockPos.getZ(p) + 0.5;
            double d = at.distanceToSqr(x, y, z);
            if (d < bestD) {
                bestD = d;
                best = new Vec3(x, y, z);
            }
        }
        return best;
    }

    // ──────────────────────────────────────────────────────────────
    // Drawing
    // ──────────────────────────────────────────────────────────────

    private static void feed(Stage.Frame frame) {
        drawnInside = 0;
        drawnOutside = 0;
        // Only draws for the level the results were gathered in.
        if (!enabled || near.length == 0 || frame.level != known.get())
            return;
        Vec3 eye = frame.camera;
        CloudBlock inside = cloudAt(frame.level, eye);
        lastInCloud = inside != null;
        // Daylight, for the mist around the signs outside the cloud.
        float outside = Mth.clamp(1.0f - frame.level.getSkyDarken() / 11.0f, 0.0f, 1.0f);
        // The budget counts veins, not stars or puffs; a vein outside counts only if a face was
        // drawn.
        int budget = Quality.count(36);
        for (Vein v : near) {
            if (drawnInside + drawnOutside >= budget) break;
            if (inside != null) inside(frame, v, eye, luma(inside.color()));
            else outside(frame, v, eye, outside);
        }
    }

    @org.jspecify.annotations.Nullable
    private static CloudBlock cloudAt(ClientLevel level, Vec3 where) {
        // Checks the camera position first, then the camera entity's eyes, which can differ when
        // the camera is detached.
        if (level.getBlockState(BlockPos.containing(where)).getBlock() instanceof CloudBlock b) return b;
        Entity eye = Minecraft.getInstance().getCameraEntity();
        if (eye != null
                && level.getBlockState(BlockPos.containing(eye.getEyePosition())).getBlock() instanceof CloudBlock b)
            return b;
        return null;
    }

    /** In the cloud: the ore itself answers back from inside the fog. */
    private static void inside(Stage.Frame fx, Vein v, Vec3 eye, float band) {
        Vec3 at = nearest(v, eye);
        if (at == null) return;
        double d = at.distanceTo(eye);
        if (d > INSIDE) return;
        // Nothing is drawn right against the camera.
        if (d < 0.9) return;
        float near = (float) d;
        float fade = 1.0f - Num.rise((float) INSIDE_FULL, (float) INSIDE, near);

        // Pulled toward the camera, just off the ore's face.
        Vec3 in = at.add(eye.subtract(at).scale(1.0 / d).scale(0.95));

        // Wrapping keeps time small enough for float precision; the rhythms jump once per wrap.
        float t = (float) (fx.time % 100000.0);
        // Two rhythms laid over each other: a slow shimmer and a
        // short bloom every so often.
        float shimmer = twinkle(t, v.seed);
        // Bloom period between 34 and 56 time units, fixed per vein.
        float bloom = flash(t, v.seed, 34.0f + 22.0f * hash(v.seed, 1));
        // Bigger when there is more of it and when farther off, and
        // briefly more again when it blooms.
        float lit = (0.6f + 0.085f * near)
            * (0.9f + 0.25f * Mth.clamp(v.blocks.length / 6.0f, 0, 1))
            * (1.0f + 0.35f * bloom);

        float orb = Num.rise(4.5f, 9.0f, near) * (0.08f + 0.34f * band) * fade;
        if (orb > 0.01f)
            fx.puff(new Stage.Puff(in, "soft", v.look.shade, lit * 1.9f, orb));
        fx.star(new Stage.Star(in, v.look.glint, lit,
            Mth.clamp((0.55f + 0.25f * shimmer + 0.4f * bloom), 0, 1) * fade));

        // Motes drift from just below the vein's centre, in the ore's
        // colours.
        fx.embers(new Stage.Embers(v.centre.subtract(0, 1.0, 0), v.look.mote, v.look.glint, v.look.accent, 6,
            1.3f + 0.3f * (float) Math.sqrt(v.blocks.length), 2.4f, 0.015f, 0.15f + 0.006f * near, 0.9f * fade, v.seed));
        drawnInside++;

        if (near < 10.0f) {
            if (!Quality.low()) glitter(fx, v, eye, t);
        }
    }

    /**
     * A few brief specks over the first blocks of the vein, lifted
     * toward the camera.
     */
    private static void glitter(Stage.Frame fx, Vein v, Vec3 eye, float t) {
        float quality = Quality.particles();
        int blocks = Math.min(v.blocks.length, 12);
        for (int i = 0; i < blocks; i++) {
            // A block sparkles only if its hash is at or below Quality.particles(), so a lower
            // value leaves fewer specks.
            if (hash(v.seed + i, 2) > quality) continue;
            long p = v.blocks[i];
            float period = 38.0f + 52.0f * hash(v.seed + i, 3);
            float phase = ((t + hash(v.seed + i, 4) * period) % period) / period;
            // Visible only during the first tenth of each period, which is 38–90 time units long.
            if (phase > 0.10f) continue;
            Vec3 rock = Vec3.atCenterOf(BlockPos.of(p));
            Vec3 toward = eye.subtract(rock);
            double d = toward.length();
            if (d < 1.2 || d > 10) continue;
            Vec3 n = toward.scale(1.0 / d);
            Vec3 side = n.cross(new Vec3(0, 1, 0));
            // When the camera is almost straight above or below, the cross with up is near zero
            // and can't be normalized; any horizontal axis works then.
            if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
            side = side.normalize();
            Vec3 up = side.cross(n);
            // Lifted off the ore toward the camera and scattered across
            // the view.
            double sx = (hash(v.seed + i, 5) - 0.5) * 0.7;
            double sy = (hash(v.seed + i, 6) - 0.5) * 0.7;
            Vec3 at = rock.add(n.scale(0.9)).add(side.scale(sx)).add(up.scale(sy));
            // Rises from 0 and back to 0 over the visible tenth, so specks never pop.
            float envelope = Mth.sin(phase / 0.10f * Mth.PI);
            fx.star(new Stage.Star(at, i % 2 == 0 ? v.look.accent : v.look.glint,
                0.42f + 0.2f * hash(v.seed + i, 7), envelope));
        }
    }

    /** Out of the cloud: a small light on each open face. */
    private static void outside(Stage.Frame fx, Vein v, Vec3 eye, float dim) {
        // Counted once per vein, however many faces were drawn.
        boolean any = false;
        // |= rather than || so every edge is drawn, not just the first.
        for (Edge e : v.edges) any |= sign(fx, v, e, eye, dim);
        if (any) drawnOutside++;
    }

    /** One side. Returns whether anything was drawn. */
    private static boolean sign(Stage.Frame fx, Vein v, Edge e, Vec3 eye, float dim) {
        Vec3 lamp = e.at;
        double dd = lamp.distanceTo(eye);
        if (dd > FAR) return false;

        Vec3 out = new Vec3(e.normal.getStepX(), e.normal.getStepY(), e.normal.getStepZ());
        // Faces more than 2 blocks behind the camera's side of their plane are skipped.
        if (eye.subtract(lamp).dot(out) < -2) return false;

        float near = (float) dd;
        // Deeper faces show less; the cap counts depth over a longer
        // reach than the sides.
        boolean cap = e.normal == Direction.UP;
        // A sky face at depth 1 gives 0 and full light; at depth 14, 13/17 ≈ 0.76, clamped to
        // 0.35. A side at depth 6 gives 5/9 ≈ 0.56, so sunned ≈ 0.44.
        float depth = (float) (e.depth - 1) / ((cap ? DEPTH : SIDE) + 3);
        float sunned = Mth.clamp(1.0f - depth, 0.35f, 1.0f);
        float fade = 1.0f - Num.rise((float) FAR - 24, (float) FAR, near);

        float t = (float) (fx.time % 100000.0);
        float shimmer = twinkle(t, v.seed);
        // Sides flare in their own rhythm.
        float bloom = flash(t, v.seed + (cap ? 0 : 7), 30.0f + 26.0f * hash(v.seed, 1));
        // At least 1, growing by 0.05 per block beyond 20 blocks, so far lights keep a size on
        // screen.
        float size = Math.max(1.0f, 0.05f * near) * (0.85f + 0.6f * bloom) * (cap ? 1.0f : 0.8f);

        // Pulled off the face a touch so the light shows instead of
        // vanishing inside the very block it clings to.
        Vec3 mark = lamp.add(out.scale(0.25 + 0.3 * size));
        float alpha = Mth.clamp(0.42f + 0.22f * shimmer + 0.6f * bloom, 0, 1)
            * sunned * fade;

        // Mist around the mark, stronger where the cloud it came
        // through is bright and by day, and only beyond a few blocks.
        float puff = Mth.clamp((e.surface - 0.45f) * 1.1f, 0, 0.5f)
            * (0.35f + 0.65f * dim) * sunned * fade * Num.rise(3.0f, 8.0f, near);
        // Mist needs surface above 0.45: surface 0.6 gives 0.165 before the other factors.
        if (puff > 0.01f)
            fx.puff(new Stage.Puff(mark, "soft", v.look.shade, size * 2.1f, puff));

        fx.star(new Stage.Star(mark, v.look.glint, size, alpha));

        // The sky face also gets a ray coming down onto it.
        if (cap) {
            // Ray length 6 to 16 blocks above the face, longer on shallow faces.
            float length = 6.0f + 10.0f * sunned;
            fx.ray(new Stage.Ray(lamp.add(0, length, 0), lamp.add(0, 0.10, 0),
                v.look.glint, 0.2f * (1.6f + 0.6f * sunned) * Math.max(1.0f, near / 40.0f),
                (1.6f + 0.6f * sunned) * Math.max(1.0f, near / 40.0f),
                (0.3f + 0.15f * shimmer) * sunned * fade * (1.0f + 0.4f * dim)));
        }

        // Motes drift off the face; from a downward face they fall.
        if (near < 64)
            fx.embers(new Stage.Embers(lamp.add(out.scale(0.2)), v.look.mote, v.look.glint, v.look.accent, 5,
                1.0f, 0.4f, e.normal == Direction.DOWN ? -0.03f : 0.05f, 0.18f, 0.85f * sunned * fade, v.seed));
        return true;
    }

    // ──────────────────────────────────────────────────────────────

    private static float twinkle(float t, int seed) {
        float p = hash(seed, 8) * Mth.TWO_PI;
        // The second sine scales the first by 0.2–1.0, so the result stays within 0 and 1.
        return 0.5f + 0.5f * Mth.sin(t * 0.09f + p) * (0.6f + 0.4f * Mth.sin(t * 0.023f + p * 1.7f));
    }

    /**
     * An occasional short flare, deterministic from the vein. Each
     * flare rises from zero and falls back to zero, so the star never
     * pops.
     */
    private static float flash(float t, int seed, float period) {
        float phase = ((t + hash(seed, 9) * period) % period) / period;
        // Non-zero only over the first 9% of each period.
        return phase < 0.09f ? Mth.sin(phase / 0.09f * Mth.PI) : 0;
    }

    private static float hash(int seed, int i) {
        // Same (seed, i) always gives the same value, so every rhythm and scatter is stable from
        // frame to frame. The top 24 bits of the mixed value over 2^24 give a float in [0, 1).
        long z = seed * 0x9E3779B97F4A7C15L + i * 1609587929392839161L;
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        return (float) ((z ^ (z >>> 33)) >>> 40) / (1 << 24);
    }

    private static float luma(int rgb) {
        // Weighted brightness in 0..1: white 0xFFFFFF gives 1.0.
        return (((rgb >> 16) & 0xFF) * 0.299f + ((rgb >> 8) & 0xFF) * 0.587f + (rgb & 0xFF) * 0.114f) / 255.0f;
    }

    /** Packs chunk x/z into one long key. */
    private static final class LevelChunkKey {
        static long of(int x, int z) {
            // x goes in the low 32 bits and z in the high. The masks stop a negative x from
            // sign-extending over z: x=-1, z=2 gives 0x00000002FFFFFFFF, and x() truncates back to
            // -1.
            return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
        }
        static int x(long key) {
            return (int) key;
        }
        static int z(long key) {
            return (int) (key >>> 32);
        }
    }
}
