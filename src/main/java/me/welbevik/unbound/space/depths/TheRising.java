package me.welbevik.unbound.space.depths;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsFormations;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDepthsEnd;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModRealmSpace;
import me.welbevik.unbound.sky.MagmaAnomaly;
import me.welbevik.unbound.space.realm.RealmLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Rising: while the "the_rising" event runs, an ember island is built at a
 * site derived from the event start, a few blocks per tick once a player is
 * near and the surrounding chunks are loaded. Visitors standing on it get a
 * one-time reward and a warning shortly before the event ends.
 */
public final class TheRising {
    /**
     * Half-width of the island's height map.
     */
    private static final int RADIUS = 21;
    /**
     * Range in blocks within which a player wakes the build (see watched).
     */
    private static final double WAKE = 260.0;
    /**
     * Blocks placed per tick while building.
     */
    private static final int PER_TICK = 12;
    /**
     * Ticks before the event's end during which visitors are warned.
     */
    private static final int LEAVING = 1200;
    /**
     * Translation key prefix; "visited" and "sinking" are appended to it.
     */
    private static final String KEY = "message.unbound.rising.";
    /**
     * Granted once per player; holding it is also what stops the reward from being given again.
     */
    public static final String DEED = "anomaly/wandering_heat/rising";

    /**
     * One block of the island, relative to its origin; {@code kind} selects the block state.
     */
    private record Piece(int dx, int dy, int dz, int kind) {
    }

    /**
     * Build state for one level. next indexes the next unplaced piece of plan; announced is set
     * once the build has started or was found already finished.
     */
    private static final class Build {
        long start;
        BlockPos origin;
        List<Piece> plan;
        int next;
        boolean announced;
    }

    /**
     * The running build per level, weak so unloaded levels are not kept.
     */
    private static final Map<ServerLevel, Build> BUILDS = new WeakHashMap<>();
    /**
     * Piece kinds; state() maps any other value to crust.
     */
    private static final int CRUST = 0;
    private static final int MAGMA = 1;
    private static final int DRIP = 2;
    private static final int BED = 3;
    private static final int ROSE = 4;
    private static final int NEST = 5;

    private TheRising() {
    }

    /**
     * Where the rising for an event started at {@code start} lies: along the
     * wandering heat's bearing, moved to the first of 30 candidates that is
     * not blocked by the layout or by a nearby island; falls back to the
     * bearing itself.
     */
    public static BlockPos site(long start) {
        double az = Math.toRadians(MagmaAnomaly.WANDERING_HEAT.azimuth(start));
        // Same start, same site, so active() and tick() can recompute it freely. Distance is 3000
        // to 4299 and y is -30 to 19.
        Random r = new Random(start * -7046029254386353131L);
        double d = 3000 + r.nextInt(1300);
        int y = -30 + r.nextInt(50);
        double ox = -Math.sin(az) * d, oz = Math.cos(az) * d;
        // 30 candidates in five rows 80 apart (z offsets -160 to 160), spreading wider in x with
        // each row. For example k=7 gives x = ox-120, z = oz-80. All of row 0 shares x = ox.
        for (int k = 0; k < 30; k++) {
            double x = ox + (k % 6 - 2.5) * 80 * (k / 6);
            double z = oz + (k / 6 - 2.0) * 80;
            // A one-element array so the lambda below can set it.
            boolean[] hit = {RealmLayouts.DEPTHS.clearedAt(x, z)};
            /* any island whose reach overlaps the candidate closes it */
            if (!hit[0]) {
                // Searches ±44 horizontally and ±30 vertically. An island blocks the candidate
                // when it lies within 34 plus its reach on both the x and z axes.
                RealmLayouts.DEPTHS.forEach(x - 44, y - 30, z - 44, x + 44, y + 30, z + 44, island -> {
                    if (Math.abs(island.x() - x) < 34 + RealmLayouts.DEPTHS.reach(island)
                            && Math.abs(island.z() - z) < 34 + RealmLayouts.DEPTHS.reach(island)) hit[0] = true;
                });
            }
            if (!hit[0]) return BlockPos.containing(x, y, z);
        }
        // The fallback is not checked against the layout or islands.
        return BlockPos.containing(ox, y, oz);
    }

    /**
     * The site of the running rising, or null when none runs.
     */
    public static @Nullable BlockPos active(ServerLevel level) {
        Events.Active ev = Events.find(level, "the_rising");
        return ev == null ? null : site(ev.start());
    }

    /**
     * Runs every tick. It drops the build when the event ends, restarts it when a new event start
     * is seen, and places up to PER_TICK blocks.
     */
    public static void tick(ServerLevel level) {
        Events.Active ev = Events.find(level, "the_rising");
        if (ev == null) {
            // Build records are removed only when no event runs.
            if (!BUILDS.isEmpty()) BUILDS.remove(level);
            return;
        }
        long now = level.getGameTime();
        Build b = BUILDS.get(level);
        // A different start means a new event. Its plan replaces the old build, and any unplaced
        // pieces of the old one are abandoned.
        if (b == null || b.start != ev.start()) {
            b = new Build();
            b.start = ev.start();
            b.origin = site(ev.start());
            b.plan = plan(ev.start());
            /* an already finished build is not placed again */
            if (GasGiantsFormations.of(level).base(mark(ev.start())) != null) {
                // The base marker survives this map being lost, so a finished island is not
                // rebuilt.
                b.next = b.plan.size();
                b.announced = true;
            }
            BUILDS.put(level, b);
        }
        // Visitors are checked once a second, whether or not the build is done.
        if (now % 20 == 0) visitors(level, b, ev, now);
        if (b.next >= b.plan.size()) return;
        if (!b.announced) {
            /* wait for a player in range and loaded chunks around the site */
            if (now % 20 != 0 || !watched(level, b.origin)) return;
            if (!ready(level, b.origin)) return;
            b.announced = true;
            Moments.play(level, "depths/rising", Vec3.atCenterOf(b.origin),
                    0xFFB040, 0, null, null, 0);
        }
        GasGiantsFormations gg = GasGiantsFormations.of(level);
        int done = 0;
        // Only successful placements count toward PER_TICK. Skipped or refused pieces still
        // advance next, so one tick can consume many pieces.
        while (done < PER_TICK && b.next < b.plan.size()) {
            Piece p = b.plan.get(b.next++);
            BlockPos pos = b.origin.offset(p.dx, p.dy, p.dz);
            /* pieces over unloaded chunks are skipped */
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) continue;
            if (gg.place(level, pos, state(p.kind), ev.end(), "the_rising")) ++done;
        }
        // Reached once, on the tick the plan runs out; later ticks return at the size check.
        if (b.next >= b.plan.size()) gg.setBase(mark(ev.start()), 1);
    }

    private static String mark(long start) { return "rising:" + start; }

    /**
     * Uses full 3D distance to the site, within 260 blocks.
     */
    private static boolean watched(ServerLevel level, BlockPos pos) {
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < WAKE * WAKE) return true;
        return false;
    }

    private static boolean ready(ServerLevel level, BlockPos pos) {
        // Checks every chunk touching offsets -23 to 23 on each axis. Returns false at the first
        // unloaded chunk.
        for (int cx = (pos.getX() - 23) >> 4; cx <= (pos.getX() + 23) >> 4; cx++)
            for (int cz = (pos.getZ() - 23) >> 4; cz <= (pos.getZ() + 23) >> 4; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null)
                    return false;
        return true;
    }

    /**
     * Players on the island: a one-time grant and reward for standing on it,
     * and a repeated warning during the event's last minute.
     */
    private static void visitors(ServerLevel level, Build b, Events.Active ev, long now) {
        long left = ev.end() - now;
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - b.origin.getX(), dz = p.getZ() - b.origin.getZ();
            // A cylinder of radius 25 around the origin, within 14 blocks above or below it.
            if (dx * dx + dz * dz > 25 * 25 || Math.abs(p.getY() - b.origin.getY()) > 14) continue;
            // Called on whole-second ticks, exactly one call in each 200-tick span lands in the
            // 20-tick window. That gives a warning every 10 seconds during the last 60.
            boolean ok = left <= LEAVING && left > 0 && left % 200 < 20;
            // The player must stand on a block, not ride. The deed check makes this once per
            // player ever.
            if (p.onGround() && !p.isPassenger() && !ProgressManager.of(p).has(DEED)) {
                ProgressManager.grant(p, DEED);
                ProgressManager.grant(p, "anomaly/wandering_heat/visited");
                p.getInventory().placeItemBackInInventory(
                        new ItemStack(ModItems.DEEP_EMBER.get(), 12), Prediction.SERVER_ONLY);
                p.sendSystemMessage(Component.translatable(KEY + "visited"));
            }
            if (ok) Notice.hold(p, Notice.Kind.WARN,
                    Component.translatable(KEY + "sinking", (left + 19) / 20));
        }
    }

    private static BlockState state(int k) {
        return switch (k) {
            case MAGMA -> ModRealmSpace.DEEP_MAGMA.get().defaultBlockState();
            case DRIP -> ModRealmSpace.EMBER_DRIP.get().defaultBlockState();
            case BED -> ModRealmSpace.FIRE_ROSE_BED.get().defaultBlockState();
            case ROSE -> ModRealmSpace.FIRE_ROSE_CLUSTER.get().defaultBlockState();
            case NEST -> ModDepthsEnd.EMBER_NEST.get().defaultBlockState();
            default -> ModRealmSpace.EMBER_CRUST.get().defaultBlockState();
        };
    }

    /**
     * The island's pieces: a low round crust with a ragged coast and magma
     * patches, drips under its rim, three nests near the centre and up to
     * four rose beds with bowls; roses are placed last, the rest from the
     * centre outwards.
     */
    private static List<Piece> plan(long start) {
        // The seed differs from site's, but is equally fixed by start, so size() and every rebuild
        // in tick() get the same list.
        Random r = new Random(start ^ 0x51a7e11dL);
        List<Piece> plan = new ArrayList<>();
        float[] ph = new float[5];
        for (int i = 0; i < ph.length; i++) ph[i] = r.nextFloat() * (float) (2.0 * Math.PI);
        // A 43 by 43 height map. MIN_VALUE marks columns beyond the coast.
        int[][] h = new int[2 * RADIUS + 1][2 * RADIUS + 1];
        for (int x = -RADIUS; x <= RADIUS; x++)
            for (int z = -RADIUS; z <= RADIUS; z++) {
                double d = Math.sqrt((double) x * x + z * z), a = Math.atan2(z, x);
                /* harmonics roughen the coast */
                double coast = (RADIUS - 1.5) + 1.6 * Math.sin(a * 3 + ph[0]) + 1.1 * Math.sin(a * 5 + ph[1]) + 0.7 * Math.sin(a * 9 + ph[2]);
                h[x + RADIUS][z + RADIUS] = Integer.MIN_VALUE;
                if (d > coast) continue;
                double t = d / coast;
                // Height 3 at the centre, falling to 0 at the coast.
                int hh = (int) Math.round(3.2 * (1 - t * t));
                h[x + RADIUS][z + RADIUS] = hh;
                // The centre column gets a height but no piece.
                if (d < 0.8) continue;
                boolean magma = Math.sin(x * 0.9 + ph[3]) * Math.sin(z * 0.8 + ph[4]) > 0.72 || d < 2.3;
                plan.add(new Piece(x, hh, z, magma ? MAGMA : CRUST));
                if (d < 6.5) plan.add(new Piece(x, hh - 1, z, CRUST));
                // Random draws happen only for rim columns, so they shift every later draw.
                if (t > 0.8 && r.nextFloat() < 0.4) {
                    plan.add(new Piece(x, hh - 1, z, DRIP));
                    if (r.nextFloat() < 0.35) plan.add(new Piece(x, hh - 2, z, DRIP));
                }
            }
        for (int i = 0; i < 3; i++) {
            // Three nests 120° apart at radius 3, always inside the coast.
            double a = ph[0] + i * Mth.TWO_PI / 3.0;
            int nx = (int) Math.round(Math.cos(a) * 3.0);
            int nz = (int) Math.round(Math.sin(a) * 3.0);
            plan.add(new Piece(nx, h[nx + RADIUS][nz + RADIUS] + 1, nz, NEST));
        }
        for (int i = 0; i < 4; i++) {
            // Four beds 90° apart at radius 11.5, jittered by ±0.25 rad.
            double a = ph[1] + i * Mth.HALF_PI + (r.nextFloat() - 0.5) * 0.5;
            int ax = (int) Math.round(Math.cos(a) * 11.5);
            int az = (int) Math.round(Math.sin(a) * 11.5);
            int ay = h[ax + RADIUS][az + RADIUS];
            if (ay == Integer.MIN_VALUE) continue;
            // Shell radius 3.2 to 4.0 and 1.15 thick. dy is weighted by 1.3, which flattens the
            // shell.
            float bowl = 3.2F + r.nextFloat() * 0.8F;
            /* a hollow shell around the bed, open low on the outward side */
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++)
                    for (int dy = 1; dy <= 4; dy++) {
                        double s = Math.sqrt(dx * dx + dy * dy * 1.3 + dz * dz);
                        if (s <= bowl && s >= bowl - 1.15
                                && (dy > 2 || dx * Math.cos(a) + dz * Math.sin(a) <= bowl - 1.6))
                            plan.add(new Piece(ax + dx, ay + dy, az + dz, BED));
                    }
            // List.sort is stable, so this bed sorts after the crust piece at the same spot.
            plan.add(new Piece(ax, ay, az, BED));
            plan.add(new Piece(ax, ay + 1, az, ROSE));
            // One block toward the centre on each axis; the offset is 0 where cos or sin is 0.
            plan.add(new Piece(ax - (int) Math.signum(Math.cos(a)), ay + 1, az - (int) Math.signum(Math.sin(a)), NEST));
        }
        // Roses go last; everything else goes by horizontal distance, then bottom up.
        plan.sort(Comparator.comparingInt((Piece p) -> p.kind == ROSE ? 1 : 0)
                .thenComparingInt(p -> p.dx * p.dx + p.dz * p.dz)
                .thenComparingInt(Piece::dy));
        return plan;
    }

    public static int size(long start) {
        // Rebuilds the whole plan on each call.
        return plan(start).size();
    }
}
