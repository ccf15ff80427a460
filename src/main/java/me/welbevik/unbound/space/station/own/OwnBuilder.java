package me.welbevik.unbound.space.station.own;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Places part templates onto station hulls, one job at a time: it waits for
 * the hull's chunks and paces the placement in slices of a few floors across
 * ticks. The harbour job instead burns the islands around the station away.
 */
public final class OwnBuilder {

    /** Floors laid per step. */
    private static int SLICE = 2;

    /** Game ticks between two steps: the builder does not eat the server. */
    private static int PACE = 1;

    private static final int STRIPS = 4;

    /** Nanoseconds of placing per tick before we yield to the next tick. */
    private static final long BUDGET = 1_500_000;

    /** Ticks we give chunks to load. */
    private static final int PATIENCE = 120;

    /** One placement job: one part template on one hull. */
    private static final class Job {
        final String station;
        final String part;
        int step;
        int waited;
        /** Cleared chunks around the station, for the harbour sweep. */
        @Nullable List<ChunkPos> chunks;
        /** Section index inside the current chunk of the harbour sweep. */
        int section;
        /** Blocks burnt so far, for the log line. */
        int burnt;
        /**
         * Nanoseconds this job used so far, and how long the worst single
         * placement step took.
         */
        long spent;
        long worst;
        /** Worst time any single tick spent on this job. */
        long worstTick;
        /** Box of the slowest placement step, for chasing a bad template. */
        @Nullable BoundingBox worstBox;
        /** Warming the templates on the worker thread before the first cut. */
        @Nullable CompletableFuture<Void> warm;
        /** Boxes the harbour burn must leave alone. */
        List<double[]> kept = List.of();
        /** Sections left alone because a build or a kept box touches them. */
        int spared;
        /**
         * Lit sections: chunk x and z, section index, and the clock tick
         * from which it may burn.
         */
        final ArrayDeque<int[]> hot = new ArrayDeque<>();
        /** Next layer of the section for the gradual takedown. */
        int layer;
        int hotWaited;
        /** Cells an island was already announced for: one tone per island. */
        final LongOpenHashSet announced = new LongOpenHashSet();
        /** Islands found so far, for the summary the owner gets told. */
        int islands;

        Job(String station, String part) {
            this.station = station;
            this.part = part;
        }
    }

    private static final Deque<Job> JOBS = new ArrayDeque<>();
    /**
     * Read without the lock as a cheap idle check. It is only written under the lock.
     */
    private static volatile boolean busy;
    private static int clock;

    /** Pseudo-part of the job that clears the islands around the station, not a template. */
    public static final String HARBOUR = "harbour";

    /** Blocks a harbour tick burns at most. */
    private static final int BURN = 400;

    /** Ticks a lit section waits before it burns. */
    private static final int HEAT = 24;

    /** Lit sections queued at most: no more are lit beyond this. */
    private static final int HOT = 96;

    private OwnBuilder() {}

    /** Queues a part of a station, once. */
    public static synchronized void enqueue(String stationId, String part) {
        // Queuing the same station and part twice keeps only the first job.
        for (Job job : JOBS) {
            if (job.station.equals(stationId) && job.part.equals(part)) return;
        }
        JOBS.add(new Job(stationId, part));
        busy = true;
    }

    /** Whether any job of the station is queued. */
    public static synchronized boolean building(String stationId) {
        for (Job job : JOBS) if (job.station.equals(stationId)) return true;
        return false;
    }

    /** 0..1 of a part's job; 1 when no such job is queued. */
    public static synchronized float progress(String stationId, String part) {
        for (Job job : JOBS) {
            if (job.station.equals(stationId) && job.part.equals(part)) {
                int steps = steps(job);
                // An unknown layout reads as 0, not as done.
                return steps <= 0 ? 0F : Mth.clamp((float) job.step / steps, 0F, 1F);
            }
        }
        return 1F;
    }

    /** Cells per axis a tile is cut into horizontally. */
    private static int grid(String part) {
        // Core, tier and ring tiles are cut 2 by 2 per slice. Every other part is cut 8 by 8.
        return part.equals("core") || part.equals("tier") || part.equals("ring") ? 2 : 8;
    }

    /**
     * Tunes the pace: floors per step and game ticks between steps.
     */
    public static void pace(int slice, int perTick) {
        // Values below 1 are raised to 1, because SLICE is a divisor in the step counts and PACE
        // is a modulus in tick.
        SLICE = Math.max(1, slice);
        PACE = Math.max(1, perTick);
    }

    /** Steps a job takes with the configured pace. */
    private static int steps(Job job) {
        OwnStation station = OwnStations.known(job.station);
        StationLayout layout = station == null ? null : layoutOf(station, job.part);
        if (layout == null) return 0;
        int grid = grid(job.part.equals("core") ? "core"
                : !job.part.equals("ring") && OwnLayouts.tierOf(job.part) <= 0 ? "module" : "tier");
        // This must count steps the same way tick does, or progress will not reach 1 when the job
        // ends. A step whose cell or slice falls outside the tile still counts.
        return layout.tiles().size() * ((layout.size()[1] + SLICE - 1) / SLICE) * grid * grid;
    }

    /** The module whose template a part uses. */
    private static @Nullable String moduleOf(OwnStation station, String part) {
        if (part.equals("core")) return "core";
        if (part.equals("ring")) return "ring";
        if (OwnLayouts.tierOf(part) > 0) return "tier";
        return station.modules().get(part);
    }

    private static @Nullable StationLayout layoutOf(OwnStation station, String part) {
        String module = moduleOf(station, part);
        return module == null ? null : StationLayout.of(OwnLayouts.part(module));
    }

    /** Forgets all jobs and quiets the pump. */
    static synchronized void forget() {
        JOBS.clear();
        busy = false;
    }

    static void tick(MinecraftServer server) {
        // Returning before clock++ means the clock only advances while jobs are queued.
        if (!busy) return;
        clock++;
        Job job;
        synchronized (OwnBuilder.class) {
            job = JOBS.peek();
            if (job == null) { busy = false; return; }
        }
        OwnStations stations = OwnStations.of(server);
        OwnStation station = stations.get(job.station);
        Station worldStation = Stations.byId(job.station);
        SpaceMap.Body body = station == null ? null : SpaceMap.byId(station.body());
        ServerLevel level = body == null ? null : server.getLevel(SpaceMap.spaceOf(body));
        if (job.part.equals(HARBOUR)) {
            // The harbour job does not wait for hull chunks. It only keeps the pace.
            if (clock % PACE == 0) {
                long t0 = System.nanoTime();
                harbour(stations, job, station, level, body);
                long d = System.nanoTime() - t0;
                job.spent += d;
                job.worst = Math.max(job.worst, d);
            }
            return;
        }
        StationLayout layout = station == null ? null : layoutOf(station, job.part);
        OwnLayouts.Mount mount = job.part.equals("core") ? OwnLayouts.Mount.CORE
                : job.part.equals("ring") ? OwnLayouts.RING_MOUNT
                : OwnLayouts.tierOf(job.part) > 0 ? OwnLayouts.tier(OwnLayouts.tierOf(job.part))
                : OwnLayouts.mount(job.part);
        // Any missing piece drops the job through finish with no level. The part still leaves
        // pending, but no shaft or socket is opened.
        if (station == null || worldStation == null || level == null || layout == null
                || mount == null || layout.tiles().isEmpty()) {
            finish(stations, job, station, null, null, null);
            return;
        }
        ChunkPos cp = new ChunkPos(
                Mth.floor(worldStation.center().x) >> 4, Mth.floor(worldStation.center().z) >> 4);
        // re-tickets the hull's chunks every 10 ticks
        if (clock % 10 == 0 || job.waited == 0) {
            level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, cp, 4);
        }
        // Once a job has waited PATIENCE ticks for its chunks, it places anyway, loaded or not.
        // The counter only runs while chunks are missing.
        if (!ready(level, worldStation) && job.waited++ < PATIENCE) return;
        if (clock % PACE != 0) return; // the pace: lay only every few ticks
        List<int[]> tiles = layout.tiles();
        int slices = (layout.size()[1] + SLICE - 1) / SLICE;
        int grid = grid(job.part.equals("core") ? "core"
                : !job.part.equals("ring") && OwnLayouts.tierOf(job.part) <= 0 ? "module" : "tier");
        int cells = grid * grid;
        // Total steps are tiles times ceil(height / SLICE) times grid squared. For 3 tiles, 9
        // floors, SLICE 2 and an 8 by 8 grid, that is 3 * 5 * 64 = 960 steps.
        int total = tiles.size() * slices * cells;
        int size = layout.tiles().size();
        // The first pass loads the tile templates into the manager off the server thread and
        // returns. Placing starts only once that load is done.
        if (job.warm == null) {
            List<Identifier> ids = new ArrayList<>();
            // If no module is found, the templates fall back to "core".
            String module = Objects.requireNonNullElse(moduleOf(station, job.part), "core");
            for (int[] t : tiles) {
                ids.add(ModCommon.id("space/station_" + OwnLayouts.part(module) + "/" + t[0] + "_" + t[1]));
            }
            StructureTemplateManager mgr = level.getServer().getStructureTemplateManager();
            job.warm = CompletableFuture.runAsync(
                    () -> ids.forEach(mgr::get), Util.backgroundExecutor());
            return;
        }
        if (!job.warm.isDone()) return;
        if (job.step < total) {
            String module = Objects.requireNonNullElse(moduleOf(station, job.part), "core");
            long laps = System.nanoTime();
            long t0 = laps;
            // At least one step is placed every tick. Steps continue until BUDGET, 1.5 ms, is
            // used, so one slow step can overrun it.
            while (job.step < total) {
                long p0 = t0;
                BoundingBox box = place(level, worldStation, layout, mount, module,
                        job.step / (size * cells), tiles.get(job.step / cells % size), job.step % cells);
                job.step++;
                t0 = System.nanoTime();
                if (t0 - p0 > job.worst) { job.worst = t0 - p0; job.worstBox = box; }
                // yield once this tick's budget is spent
                if (t0 - laps > BUDGET) break;
            }
            job.spent += t0 - laps;
            job.worstTick = Math.max(job.worstTick, t0 - laps);
            return;
        }
        // Reached on the tick after the last step, so the log and finish come one paced tick
        // later.
        ModCommon.LOGGER.debug("Part {} of {}: {} steps (slice {}, {} cells, pace {}), {} ms in all, worst step {} ms (box {}), worst tick {} ms", job.part, job.station, total,
                SLICE, cells, PACE, String.format(Locale.ROOT, "%.1f", job.spent / 1e6),
                String.format(Locale.ROOT, "%.2f", job.worst / 1e6), job.worstBox,
                String.format(Locale.ROOT, "%.2f", job.worstTick / 1e6));
        finish(stations, job, station, level, worldStation, mount);
    }

    /**
     * The harbour sweep: lights the sections of the cleared chunks around
     * the station and burns them away layer by layer after a delay, sparing
     * builds and kept boxes.
     */
    private static void harbour(OwnStations stations, Job job,
            @Nullable OwnStation station, @Nullable ServerLevel level, SpaceMap.@Nullable Body body) {
        DriftLayout layout = level == null ? null : RealmLayouts.of(level.dimension());
        if (station == null || level == null || layout == null) {
            finish(stations, job, station, null, null, null);
            return;
        }
        if (job.chunks == null) {
            List<ChunkPos> list = new ArrayList<>();
            // Radius in chunks around the station: ceil((112 + cell) / 16). With a cell of 48 that
            // is 10, so a 21 by 21 chunk square is scanned. Only chunks whose centre is cleared
            // are kept.
            int r = (int) Math.ceil((112.0 + layout.cell()) / 16.0);
            int cx0 = Mth.floor(station.center().x) >> 4, cz0 = Mth.floor(station.center().z) >> 4;
            for (int cx = cx0 - r; cx <= cx0 + r; cx++) {
                for (int cz = cz0 - r; cz <= cz0 + r; cz++) {
                    if (layout.clearedAt(cx * 16 + 8.0, cz * 16 + 8.0)) list.add(new ChunkPos(cx, cz));
                }
            }
            // Nearest chunks come first, by squared chunk distance, so the burn spreads outward
            // from the station.
            list.sort(Comparator.comparingInt(p -> (p.x() - cx0) * (p.x() - cx0) + (p.z() - cz0) * (p.z() - cz0)));
            job.chunks = list;
            // boxes of builds and kept islands the burn leaves alone
            job.kept = HarbourSurvey.keptBoxes(layout, station);
        }
        // all chunks swept and nothing left burning: done
        if (job.step >= job.chunks.size() && job.hot.isEmpty()) {
            ModCommon.LOGGER.debug("Harbour of {}: {} island blocks of {} islands burnt away in {} chunks ({} sections spared: builds and kept islands), {} ms in all, worst step {} ms",
                    job.station, job.burnt, job.islands, job.chunks.size(), job.spared,
                    String.format(Locale.ROOT, "%.1f", job.spent / 1e6),
                    String.format(Locale.ROOT, "%.2f", job.worst / 1e6));
            progress(level, station, job, true);
            finish(stations, job, station, null, null, null);
            return;
        }
        // burn the due sections layer by layer, up to BURN blocks a tick
        int burned = 0;
        int biggest = 0;
        BlockPos fire = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Sections are queued with clock + HEAT in rising clock order, so the queue stays sorted
        // by due tick. Stopping at the first section not yet due skips none that are due.
        while (burned < BURN && !job.hot.isEmpty() && job.hot.peekFirst()[3] <= clock) {
            int[] g = job.hot.peekFirst();
            LevelChunk ch = level.getChunkSource().getChunkNow(g[0], g[1]);
            if (ch == null) {
                if (job.hotWaited % 10 == 0) {
                    level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, new ChunkPos(g[0], g[1]), 1);
                }
                // give up on a section whose chunk does not load in time
                if (job.hotWaited++ > PATIENCE) { job.hotWaited = 0; job.layer = 0; job.hot.pollFirst(); }
                // Break rather than skip, so the sections behind this one wait, and burn order
                // stays in queue order.
                break;
            }
            LevelChunkSection sec = ch.getSections()[g[2]];
            int base = ch.getSectionYFromSectionIndex(g[2]) << 4;
            // Checked again at burn time because a build may have reached the section during the
            // HEAT ticks since it was lit.
            if (HarbourSurvey.touched(sec)) {
                // a build touched the section since it was lit: spare it
                job.spared++;
                job.layer = 0;
                job.hot.pollFirst();
                continue;
            }
            int before = burned;
            // The layer survives across ticks, so one section can burn over several ticks. BURN is
            // only checked between whole layers, so a tick can remove up to BURN + 255 blocks.
            while (job.layer < 16 && burned < BURN) {
                int y = job.layer++;
                for (int bz = 0; bz < 16; bz++) {
                    for (int bx = 0; bx < 16; bx++) {
                        if (!sec.getBlockState(bx, y, bz).isAir()) {
                            p.set((g[0] << 4) + bx, base + y, (g[1] << 4) + bz);
                            // Flags 50 are UPDATE_CLIENTS, UPDATE_KNOWN_SHAPE and
                            // UPDATE_SUPPRESS_DROPS. Blocks vanish without drops and without
                            // neighbour updates.
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 50);
                            burned++;
                        }
                    }
                }
            }
            if (burned - before > biggest) {
                biggest = burned - before;
                // The cue goes to the section that burnt the most this tick, at the last layer it
                // reached.
                fire = new BlockPos((g[0] << 4) + 8, base + Math.max(0, job.layer - 1), (g[1] << 4) + 8);
            }
            if (job.layer >= 16) { job.layer = 0; job.hotWaited = 0; job.hot.pollFirst(); }
        }
        // At most 16 chunks are fed per tick, and none while HOT sections are already lit. In this
        // sweep job.step is the index of the next chunk to feed, not a placement step.
        for (int fed = 0; fed < 16 && job.hot.size() < HOT && job.step < job.chunks.size(); fed++) {
            ChunkPos cp = job.chunks.get(job.step);
            LevelChunk ch = level.getChunkSource().getChunkNow(cp.x(), cp.z());
            if (ch == null) {
                if (job.waited % 10 == 0) {
                    level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, cp, 2);
                }
                // a chunk that takes too long to load is skipped
                if (job.waited++ > PATIENCE) { job.waited = 0; job.section = 0; job.step++; }
                break;
            }
            LevelChunkSection[] sections = ch.getSections();
            boolean lit = false;
            // Lighting can stop in the middle of a chunk once HOT is reached. job.section keeps
            // the place, and the break below resumes this chunk on a later tick.
            while (job.section < sections.length && job.hot.size() < HOT) {
                LevelChunkSection sec = sections[job.section];
                int base = ch.getSectionYFromSectionIndex(job.section) << 4;
                if (!sec.hasOnlyAir() && !spared(job, sec, cp, base)) {
                    // light the section: it burns HEAT ticks later
                    job.hot.addLast(new int[]{cp.x(), cp.z(), job.section, clock + HEAT});
                    announce(level, layout, station, job, cp, base);
                    lit = true;
                }
                job.section++;
            }
            // A chunk with lit sections is ticketed so it stays loaded until its sections burn.
            if (lit) level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, cp, 1);
            if (job.section < sections.length) break;
            job.section = 0;
            job.waited = 0;
            job.step++;
        }
        job.burnt += burned;
        // show the burn to the players within 480 blocks
        if (fire != null && clock % 2 == 0) {
            var cue = new EmitterCuePayload(6, fire, station.body(), station.slot(),
                    level.getGameTime(), station.center());
            for (ServerPlayer p2 : level.players()) {
                if (p2.distanceToSqr(Vec3.atCenterOf(fire)) < 480.0 * 480) {
                    Services.NETWORK.sendToPlayer(p2, cue);
                }
            }
            // the crackle only every 8 ticks
            if (clock % 8 == 0) {
                level.playSound(null, fire, ModSounds.of("act.station.harbor"),
                        SoundSource.BLOCKS, 3.0F, 0.6F);
            }
        }
        if (clock % 20 == 0) progress(level, station, job, false);
    }

    /**
     * Announces a newly found island to the players around, once per cell.
     */
    private static void announce(ServerLevel level, DriftLayout layout, OwnStation station,
            Job job, ChunkPos cp, int base) {
        long cell = layout.cellKey(cp.getMinBlockX() + 8, base + 8, cp.getMinBlockZ() + 8);
        // The cell is marked before the island check, so a cell with no island born in it is not
        // looked up again.
        if (!job.announced.add(cell)) return;
        DriftLayout.Island isle = layout.bornOf(cell);
        if (isle == null) return;
        job.islands++;
        BlockPos at = BlockPos.containing(isle.x(), isle.y(), isle.z());
        var cue = new EmitterCuePayload(7, at, station.body(), station.slot(),
                level.getGameTime(),
                new Vec3(layout.reach(isle), layout.top(isle) - isle.y(), isle.y() - layout.bottom(isle)));
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(isle.x(), isle.y(), isle.z()) < 480.0 * 480) {
                Services.NETWORK.sendToPlayer(p, cue);
            }
        }
    }

    /** Sends the owner the island and spared counts; when done, also a notice. */
    private static void progress(@Nullable ServerLevel level, OwnStation station, Job job, boolean done) {
        if (level == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(station.owner());
        // With no islands and nothing spared, the owner gets neither the counts nor the done
        // notice.
        if (owner == null || (job.islands == 0 && job.spared == 0)) return;
        Services.NETWORK.sendToPlayer(owner, new EmitterCuePayload(8,
                station.emitter().map(GlobalPos::pos).orElse(BlockPos.ZERO),
                station.body(), station.slot(), level.getGameTime(),
                new Vec3(job.islands, job.spared, done ? 1 : 0)));
        if (done) {
            Notice.send(owner, Notice.Kind.DONE, Component.translatable(
                    "emitter.unbound.msg.harbour_done", job.islands, job.spared));
        }
    }

    /** A section a build touched or a kept box overlaps is spared. */
    private static boolean spared(Job job, LevelChunkSection sec, ChunkPos cp, int base) {
        if (HarbourSurvey.touched(sec)) { job.spared++; return true; }
        double wx = cp.getMinBlockX(), wz = cp.getMinBlockZ();
        for (double[] b : job.kept) {
            // the box overlaps the section
            if (b[3] > wx && b[0] < wx + 16 && b[5] > wz && b[2] < wz + 16
                    && b[4] > base && b[1] < base + 16) { job.spared++; return true; }
        }
        return false;
    }

    private static boolean ready(ServerLevel level, Station station) {
        // The hull's chunk square reaches radius + 8 blocks out. For centre x 100 and radius 20, x
        // runs from 72 to 128, which is chunks 4 to 8.
        int reach = (int) Math.ceil(station.radius()) + 8;
        int mx = Mth.floor(station.center().x - reach) >> 4, Mx = Mth.floor(station.center().x + reach) >> 4;
        int mz = Mth.floor(station.center().z - reach) >> 4, Mz = Mth.floor(station.center().z + reach) >> 4;
        for (int x = mx; x <= Mx; x++) {
            for (int z = mz; z <= Mz; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /** One slice of one tile of the part, into its horizontal cell. */
    private static @Nullable BoundingBox place(ServerLevel level, Station station, StationLayout layout,
            OwnLayouts.Mount mount, String module, int slice, int[] tile, int cell) {
        int[] anchor = layout.anchor();
        Identifier id = ModCommon.id("space/station_" + OwnLayouts.part(module) + "/" + tile[0] + "_" + tile[1]);
        Optional<StructureTemplate> template = level.getServer().getStructureTemplateManager().get(id);
        if (template.isEmpty()) {
            // a missing tile is logged and skipped
            ModCommon.LOGGER.warn("Own station part {} has no template tile {}_{}", module, tile[0], tile[1]);
            return null;
        }
        // mount block of the tile relative to the station, and turned with it
        BlockPos local = mount.block(tile[0] * layout.tile() - anchor[0], -anchor[1],
                tile[1] * layout.tile() - anchor[2]);
        BlockPos origin = station.toWorldBlock(local.getX(), local.getY(), local.getZ());
        Rotation rotation = station.rotation().getRotated(mount.rotation());
        // The bottom floor of this slice, SLICE floors per slice above the mount's height.
        int y = station.centerPos().getY() + mount.block().getY() - anchor[1] + slice * SLICE;
        BoundingBox tb = template.get().getBoundingBox(
                new StructurePlaceSettings().setRotation(rotation), origin);
        int cols = grid(module);
        // Cell size is the span divided by cols, rounded up, so the last cells can land past the
        // tile. For a span of 20 and 8 cols, cells are 3 wide, and column 7 would start at offset
        // 21, past the maximum of 19, so it is skipped.
        int cx = (tb.getXSpan() + cols - 1) / cols, cz = (tb.getZSpan() + cols - 1) / cols;
        // Cells are numbered row by row: cell % cols picks the x column and cell / cols picks the
        // z row.
        int minX = tb.minX() + (cell % cols) * cx, minZ = tb.minZ() + (cell / cols) * cz;
        if (minX > tb.maxX() || minZ > tb.maxZ()) return null; // this tile has no such cell
        // Each slice covers floors y to y + SLICE - 1 above the mount. A slice wholly above or
        // below the tile places nothing but still uses up its step.
        if (y > tb.maxY() || y + SLICE - 1 < tb.minY()) return null; // tile not this tall
        BoundingBox box = new BoundingBox(minX, y, minZ,
                Math.min(tb.maxX(), minX + cx - 1), y + SLICE - 1, Math.min(tb.maxZ(), minZ + cz - 1));
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setBoundingBox(box)
                .setIgnoreEntities(false)
                .setKnownShape(true);
        // The bounding box in the settings limits this call to the one cell and slice, so a tile
        // is written piece by piece over many calls.
        template.get().placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_CLIENTS);
        return box;
    }

    /** Done: off the queue, off the busy flag, and the station's pending too. */
    private static void finish(OwnStations stations, Job job, @Nullable OwnStation station,
            @Nullable ServerLevel level, @Nullable Station worldStation, OwnLayouts.@Nullable Mount mount) {
        synchronized (OwnBuilder.class) {
            // Removed under the lock, and busy is recomputed so the pump stops once the queue is
            // empty.
            JOBS.remove(job);
            busy = !JOBS.isEmpty();
        }
        if (station == null) return;
        if (level != null && worldStation != null && mount != null
                && OwnLayouts.tierOf(job.part) > 0) {
            // the shaft opens in the layout below the tier
            openShaft(level, worldStation, OwnLayouts.tierOf(job.part) - 1);
        } else if (level != null && worldStation != null && mount != null
                && !job.part.equals("core") && !job.part.equals("ring")) {
            // open the module's socket into the hull
            openSocket(level, worldStation, mount);
            OwnModules.built(level, worldStation, station, job.part);
        }
        // The record is read again so that the part is taken out of the current pending list, not
        // out of the copy read at the start of the tick.
        OwnStation fresh = stations.get(station.id());
        if (fresh != null) {
            List<String> pending = new ArrayList<>(fresh.pending());
            pending.remove(job.part);
            stations.put(fresh.withPending(pending));
        }
    }

    /**
     * Turns the socket blocks at the shaft spots of the layout below a tier
     * into ladders.
     */
    private static void openShaft(ServerLevel level, Station worldStation, int gap) {
        // A gap of 0 means the layout below is the core. Tier n opens its shaft in tier n - 1.
        StationLayout core = StationLayout.of(OwnLayouts.part(gap == 0 ? "core" : "tier"));
        OwnLayouts.Mount mount = gap == 0 ? OwnLayouts.Mount.CORE : OwnLayouts.tier(gap);
        if (core == null || !core.spots().containsKey("shaft_top") || !core.spots().containsKey("shaft_bottom")) return;
        for (String rail : List.of("shaft_top", "shaft_bottom")) {
            Vec3 spot = core.spot(rail);
            BlockPos local = mount.block(Mth.floor(spot.x), Mth.floor(spot.y), Mth.floor(spot.z));
            BlockPos world = worldStation.toWorldBlock(local.getX(), local.getY(), local.getZ());
            if (!(level.getBlockState(world).getBlock() instanceof StationSocketBlock)) continue;
            // reuse the neighbouring ladder's state towards the shaft, if there is one
            BlockState keep = level.getBlockState(rail.equals("shaft_top") ? world.below() : world.above());
            level.setBlock(world, keep.getBlock() instanceof StationLadderBlock ? keep
                    : ModOrbital.LADDER.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Clears the socket blocks in the 3 wide, 3 tall opening behind the part's mount. */
    private static void openSocket(ServerLevel level, Station worldStation, OwnLayouts.Mount mount) {
        Vec3i outward = mount.outward();
        // Side is the outward direction turned a quarter turn in the horizontal plane: outward (1,
        // 0, 0) gives side (0, 0, 1).
        Vec3i side = new Vec3i(-outward.getZ(), 0, outward.getX());
        for (int w = -1; w <= 1; w++) {
            for (int dh = 0; dh <= 2; dh++) {
                // One block inward from the mount, spanning -1 to 1 sideways and 0 to 2 up from
                // the mount's height.
                Vec3i local = mount.block().offset(-outward.getX() + side.getX() * w,
                        dh, -outward.getZ() + side.getZ() * w);
                BlockPos world = worldStation.toWorldBlock(local.getX(), local.getY(), local.getZ());
                if (level.getBlockState(world).getBlock() instanceof StationSocketBlock) {
                    level.setBlock(world, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
