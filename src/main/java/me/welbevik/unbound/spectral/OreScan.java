package me.welbevik.unbound.spectral;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.OreScanPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Server-side ore scan around a player.
 *
 * <p>The sweep is spread over ticks: each tick spends a shared budget, walks the cube in sections nearest first, and
 * the nearest marks are sent to the player once the walk is done or enough blocks are found.
 */
public final class OreScan {
    /** Budget spent per server tick, shared by every active scan. */
    private static final int BUDGET = 4096;
    /** Fixed cost charged per section consulted; an empty section is not free to look at. */
    private static final int GLANCE = 64;
    /** Found blocks per scan before the sweep stops outright. */
    private static final int CAP = 384;

    /** Finds within this distance of an already kept mark merge into it. */
    private static final int VEIN = 3;

    // The cube, and the pending sections inside it, kept by the server.
    private static final class Job {
        final String ref;
        final BlockPos origin;
        final int radius;
        final List<SectionPos> sections;
        final List<BlockPos> found = new ArrayList<>();
        int next;

        Job(String ref, BlockPos origin, int radius, List<SectionPos> sections) {
            this.ref = ref;
            this.origin = origin;
            this.radius = radius;
            this.sections = sections;
        }
    }

    /**
     * One scan per player; pulse() replaces any earlier job and its finds. Weak keys let an entry
     * go once nothing else holds the player.
     */
    private static final Map<ServerPlayer, Job> JOBS = new WeakHashMap<>();

    // Tick metering for the scans; reset each time stats() is read.
    private static long statTicks;
    private static long statNanos;
    private static long statWorst;

    private OreScan() {}

    /**
     * Start a scan, or replace the one in flight.
     */
    public static void pulse(ServerPlayer player, Spectra.Ref ref) {
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition();
        // 0 when the catalogue sets no radius.
        int radius = Uses.scanner("radius");
        int minY = Math.max(level.getMinY(), origin.getY() - radius);
        int maxY = Math.min(level.getMaxY(), origin.getY() + radius);

        List<SectionPos> sections = new ArrayList<>();
        // Covers every section the cube touches. For example, origin x 100 with radius 20 spans
        // blocks 80..120, which is sections 5..7.
        for (int x = SectionPos.blockToSectionCoord(origin.getX() - radius);
                x <= SectionPos.blockToSectionCoord(origin.getX() + radius);
                x++) {
            for (int z = SectionPos.blockToSectionCoord(origin.getZ() - radius);
                    z <= SectionPos.blockToSectionCoord(origin.getZ() + radius);
                    z++) {
                // Clamped to the level's height, so every section index asked for later exists.
                for (int sy = SectionPos.blockToSectionCoord(minY);
                        sy <= SectionPos.blockToSectionCoord(maxY);
                        sy++) {
                    sections.add(SectionPos.of(x, sy, z));
                }
            }
        }
        // Walk the sections nearest (by Manhattan distance) first.
        SectionPos player0 = SectionPos.of(origin);
        // Distance here is counted in sections, not blocks.
        sections.sort(Comparator.comparingInt(section -> section.distManhattan(player0)));
        JOBS.put(player, new Job(ref.id(), origin, radius, sections));
    }

    /** Advance the active scans in this level within the tick budget, and meter the time spent. */
    public static void tick(ServerLevel level) {
        // Returning here keeps idle calls out of the meter. A call is counted whenever any job
        // exists, even one in another level.
        if (JOBS.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        work(level);
        long spent = System.nanoTime() - start;
        statTicks++;
        statNanos += spent;
        statWorst = Math.max(statWorst, spent);
    }

    /** What scans have cost since they were last asked, and the jobs now active; resets the counters. */
    public static String stats() {
        // Nanoseconds become whole microseconds, truncated: 2,999 ns reads as 2 us.
        String line = "ticks with jobs " + statTicks
                + ", total " + statNanos / 1000 + " us"
                + ", worst " + statWorst / 1000 + " us"
                + ", jobs now " + JOBS.size();
        statTicks = 0;
        statNanos = 0;
        statWorst = 0;
        return line;
    }

    private static void work(ServerLevel level) {
        int remaining = BUDGET;
        Iterator<Map.Entry<ServerPlayer, Job>> it = JOBS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, Job> entry = it.next();
            ServerPlayer player = entry.getKey();
            // A removed player's job is dropped without sending anything.
            if (player == null || player.isRemoved() || player.level().isClientSide()) {
                it.remove();
                continue;
            }
            if (player.level() != level) {
                continue;
            }
            Job job = entry.getValue();
            // Moved too far from where the scan began: drop it rather than send stale marks.
            if (!player.blockPosition().closerThan(job.origin, job.radius * 2d)) {
                it.remove();
                continue;
            }
            // Once the budget is gone, later jobs this tick still get their removal checks but do
            // no work.
            if (remaining <= 0) {
                continue;
            }
            remaining = advance(level, job, remaining);
            // A finished job leaves the map before its marks are sent.
            if (job.next >= job.sections.size() || job.found.size() >= CAP) {
                it.remove();
                finish(player, job);
            }
        }
    }

    private static int advance(ServerLevel level, Job job, int remaining) {
        Spectra.Ref ref = Spectra.ref(job.ref);
        // A ref missing from the catalogue scans as one with no blocks.
        Set<Block> blocks = ref == null ? Set.of() : Uses.blocks(ref.id());
        // Nothing catalogues this line, so nothing can be found: there is no walk to spend.
        if (blocks.isEmpty()) {
            // The walk then counts as done, and finish() sends an empty list.
            job.next = job.sections.size();
            return remaining;
        }

        BlockPos origin = job.origin;
        int radius = job.radius;
        int minY = Math.max(level.getMinY(), origin.getY() - radius);
        int maxY = Math.min(level.getMaxY(), origin.getY() + radius);
        // Long, so the square cannot overflow int for a large radius.
        long radiusSq = (long) radius * radius;

        // The budget is checked only before each section, so a tick can overshoot. A full section
        // costs 64 + 16 * 16 * 16 = 4160, more than the 4096 budget, yet at least one section is
        // always scanned.
        while (remaining > 0 && job.next < job.sections.size() && job.found.size() < CAP) {
            SectionPos pos = job.sections.get(job.next++);
            // Charged even when the chunk is not loaded or the section is skipped.
            remaining -= GLANCE;
            // Never force a chunk to load; an unloaded one is skipped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null) {
                continue;
            }
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(pos.y()));
            // maybeHas() looks at the palette, so it can let through a section with no match but
            // never turns away one that has a match.
            if (section.hasOnlyAir() || !section.maybeHas(state -> blocks.contains(state.getBlock()))) {
                continue;
            }

            // Clip the section to the cube and charge the clipped volume. For example, x 85..95
            // inside section 80..95 is 11 wide.
            int x0 = Math.max(pos.minBlockX(), origin.getX() - radius);
            int x1 = Math.min(pos.maxBlockX(), origin.getX() + radius);
            int y0 = Math.max(pos.minBlockY(), minY);
            int y1 = Math.min(pos.maxBlockY(), maxY);
            int z0 = Math.max(pos.minBlockZ(), origin.getZ() - radius);
            int z1 = Math.min(pos.maxBlockZ(), origin.getZ() + radius);
            remaining -= Math.max(0, x1 - x0 + 1) * Math.max(0, y1 - y0 + 1) * Math.max(0, z1 - z0 + 1);

            // The cap is checked per layer, so found can end up to one 16 x 16 layer past CAP.
            for (int y = y0; y <= y1 && job.found.size() < CAP; y++) {
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        // Masking gives the local coordinate for negative blocks too: -1 & 15 is
                        // 15.
                        if (!blocks.contains(section.getBlockState(x & 15, y & 15, z & 15).getBlock())) {
                            continue;
                        }
                        long dx = x - origin.getX(), dy = y - origin.getY(), dz = z - origin.getZ();
                        // Only the sphere inside the cube counts; the cube's corners are scanned
                        // but never kept.
                        if (dx * dx + dy * dy + dz * dz <= radiusSq) {
                            job.found.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
        }
        return remaining;
    }

    private static void finish(ServerPlayer player, Job job) {
        BlockPos origin = job.origin;
        // Nearest first, so clustering keeps the nearest find of each vein.
        job.found.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));

        List<BlockPos> marks = new ArrayList<>();
        // At most 16 marks. With the setting at 0 or below, the first find still becomes one mark
        // before the size check stops the loop.
        int max = Math.min(OreScanPayload.LIMIT, Uses.scanner("marks"));
        for (BlockPos pos : job.found) {
            boolean clustered = false;
            for (BlockPos mark : marks) {
                // VEIN squared is 9, so a find within 3 blocks of a kept mark is folded into it.
                if (mark.distSqr(pos) <= VEIN * VEIN) {
                    clustered = true;
                    break;
                }
            }
            if (!clustered) {
                marks.add(pos);
                if (marks.size() >= max) {
                    break;
                }
            }
        }
        // Sent even when no mark was kept.
        Services.NETWORK.sendToPlayer(player, new OreScanPayload(job.ref, origin, marks));
    }
}
