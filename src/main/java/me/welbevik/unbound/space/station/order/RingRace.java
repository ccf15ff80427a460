/*
 * Runs a per-player timed ring circuit for ships near a station. `track` builds the same course
 * for every call with the same station and day; `arm` stores a run per player UUID in a static
 * map, and each `tick` checks whether the ship's centre crossed the plane of the next ring between
 * the previous and current tick. The clock starts at the first ring, misses add penalty ticks, and
 * the last ring calls `finish`, which drops the run, updates the player's order log, offers the
 * time to the station records and grants progress. Each update reaches the player as a payload
 * whose kind is 1 armed, 2 ring passed, 3 finished or 4 reset.
 */
package me.welbevik.unbound.space.station.order;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.RacePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RingRace {

    /**
     * A crossing farther than this from the ring centre is ignored entirely; closer but outside
     * reach counts as a penalized miss once the run has started.
     */
    private static final double MISS = 160.0;
    /**
     * Distance from the station centre to the point the circuit is laid around.
     */
    private static final double AWAY = 300.0;

    /**
     * Each heading is the unit direction a ship must travel to pass the ring at the same index.
     */
    public record Track(Vec3[] rings, Vec3[] headings) {
        public int size() {
            return rings.length;
        }
    }

    private static final class Run {
        final String station;
        final long day;
        final ResourceKey<Level> space;
        final Track track;
        /**
         * Index of the ring to pass next; start is the game tick at the first ring, or -1 before
         * it; penalty is ticks added for misses; splits hold elapsed ticks per ring; last is the
         * ship centre from the previous tick.
         */
        int next;
        long start = -1;
        int penalty;
        final int[] splits;
        @org.jspecify.annotations.Nullable Vec3 last;

        Run(Station station, long day) {
            this.station = station.id();
            this.day = day;
            this.space = station.space();
            this.track = track(station, day);
            this.splits = new int[track.size()];
        }
    }

    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private RingRace() {
    }

    /**
     * Scrambles a 64-bit value through xor-shift and multiply rounds so that nearby inputs give
     * unrelated outputs.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 31)) * 0x7FB5D329728EA185L;
        x = (x ^ (x >>> 27)) * 0x81DADEF4BC2DD44DL;
        return x ^ (x >>> 33);
    }

    private static double roll(long seed, int salt) {
        // Takes the top 53 bits of the mixed value over 2^53, giving a double in [0, 1); each salt
        // draws an independent value from one seed.
        return (mix(seed + (long) salt * 0x9E3779B97F4A7C15L) >>> 11) / (double) (1L << 53);
    }

    /** Base height the circuit floats above; higher in the solar system than elsewhere. */
    private static double ceiling(ResourceKey<Level> space) {
        return SpaceMap.SOLAR_SYSTEM.equals(space) ? 192.0 : 128.0;
    }

    public static Track track(Station station, long day) {
        OrderCatalog.Numbers numbers = OrderCatalog.KINDS.get(OrderCatalog.Kind.RACE);
        // Without catalog numbers the course uses 12 rings and spacing 300 to 360; otherwise at
        // least 4 rings, and far is never below near.
        int count = numbers == null ? 12 : Math.max(4, numbers.plates());
        double near = numbers == null ? 300 : numbers.near();
        double far = numbers == null ? 360 : Math.max(near, numbers.far());

        // String hash codes are fixed, so one station and day always give one seed and every
        // player sees the same course that day.
        long seed = mix(((long) station.id().hashCode() * 7146057691288625177L) + day * -4417276706812531889L);

        // The circuit is anchored out from the station, on the side facing away from its home body.
        SpaceMap.Body home = SpaceMap.byId(station.home());
        Vec3 outward = home == null
                ? new Vec3(1, 0, 0)
                : new Vec3(station.center().x - home.center().x, 0, station.center().z - home.center().z);
        // A station horizontally on its home body's centre falls back to the +x direction.
        Vec3 direction = outward.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : outward.normalize();
        Vec3 anchor = station.center().add(direction.scale(AWAY));
        // Points from the anchor back toward the station, so the circuit begins on the station's
        // side.
        double angle = Math.atan2(-direction.z, -direction.x);

        // Rings sit on a rough circle around the anchor, spaced so neighbours are about the
        // average of the near and far distances apart.
        double step = 2.0 * Math.PI / (count + 1);
        // Neighbours on a circle are 2r·sin(step/2) apart; with 12 rings step is 2π/13 and
        // near+far averages 330, giving a radius near 690. Dividing by count+1 leaves one empty
        // step so the course does not close on itself.
        double radius = (near + far) * 0.5 / (2.0 * Math.sin(step * 0.5));
        // Picks whether rings advance clockwise or counter-clockwise.
        double sway = roll(seed, 1) < 0.5 ? 1 : -1;
        // Turns the start bearing up to 25 degrees either way.
        double bearing = angle + (roll(seed, 2) - 0.5) * Math.toRadians(50);
        double height = ceiling(station.space()) + 44.0;

        Vec3[] rings = new Vec3[count];
        for (int index = 0; index < count; index++) {
            double around = bearing + sway * step * index;
            // Jitters each ring's distance by up to 0.7·(far−near) either way, 42 blocks for 300
            // and 360.
            double distance = radius + (roll(seed, 10 + index) - 0.5) * (far - near) * 1.4;
            // Altitude lies between the base height and 90 above it.
            double altitude = height + roll(seed, 40 + index) * 90.0;
            rings[index] = new Vec3(anchor.x + Math.cos(around) * distance,
                    altitude,
                    anchor.z + Math.sin(around) * distance);
        }
        Vec3[] headings = new Vec3[count];
        for (int index = 0; index < count; index++) {
            // End rings use a one-sided difference: the first faces the second, the last continues
            // from the one before.
            Vec3 before = rings[Math.max(0, index - 1)];
            Vec3 after = rings[Math.min(count - 1, index + 1)];
            headings[index] = after.subtract(before).normalize();
        }
        return new Track(rings, headings);
    }

    /** Arms a run at the station for the day; a run already armed for the same station and day is kept. */
    public static void arm(ServerPlayer player, Station station, long day) {
        Run existing = RUNS.get(player.getUUID());
        // Re-arming the same station and day keeps progress and sends nothing.
        if (existing != null && existing.station.equals(station.id()) && existing.day == day) return;
        Run run = new Run(station, day);
        RUNS.put(player.getUUID(), run);
        // Integer.MIN_VALUE marks that no delta to the record is available.
        send(player, run, 1, 0, false, false, Integer.MIN_VALUE);
    }

    public static boolean armed(ServerPlayer player, String station) {
        Run run = RUNS.get(player.getUUID());
        return run != null && run.station.equals(station);
    }

    public static void clear(ServerPlayer player, boolean notify) {
        // The clearing payload is sent only when a run actually existed.
        if (RUNS.remove(player.getUUID()) != null && notify) {
            Services.NETWORK.sendToPlayer(player, RacePayload.none());
        }
    }

    /**
     * Drops a run by UUID alone, without sending any payload.
     */
    public static void forget(UUID uuid) {
        RUNS.remove(uuid);
    }

    /** Advances the player's run as the ship passes through the next ring. */
    public static void tick(ServerLevel level, ShipEntity ship, ServerPlayer player) {
        // Runs on every tick, before any of the early returns below.
        Gifts.aboard(level, ship, player);
        if (RUNS.isEmpty()) return;
        Run run = RUNS.get(player.getUUID());
        if (run == null || !level.dimension().equals(run.space)) return;
        OrderCatalog.Numbers numbers = OrderCatalog.KINDS.get(OrderCatalog.Kind.RACE);
        if (numbers == null) return;
        long now = level.getGameTime();

        // The ship's centre, this tick and the last.
        Vec3 position = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // On the first sampled tick before equals position, so no crossing can be seen until the
        // next tick.
        Vec3 before = run.last == null ? position : run.last;
        run.last = position;

        // Penalty ticks count toward the limit; the reset keeps the track and last position and
        // sends kind 4.
        if (run.start >= 0 && now - run.start + run.penalty > numbers.most()) { // over the time limit: reset
            run.next = 0;
            run.start = -1;
            run.penalty = 0;
            send(player, run, 4, numbers.most(), false, false, Integer.MIN_VALUE);
            return;
        }
        Vec3 ring = run.track.rings()[run.next];
        Vec3 heading = run.track.headings()[run.next];
        // Signed distances along the ring's heading; a pass needs behind to at-or-ahead, so flying
        // through backwards never counts.
        double before2 = before.subtract(ring).dot(heading);
        double after2 = position.subtract(ring).dot(heading);
        if (!(before2 < 0 && after2 >= 0)) return; // not through this plate yet
        // Where the keel crossed the plate is where it threaded — not where it happened to be sampled.
        double t = before2 / (before2 - after2);
        double miss = before.lerp(position, t).distanceTo(ring);
        // Reach is widened by half the ship's width.
        boolean threaded = miss <= numbers.reach() + ship.getBbWidth() * 0.5;
        if (!threaded && (miss > MISS || run.start < 0)) return; // a missed plate before the run has started is ignored

        // A run can only reach here with next at 0 after threading the first ring, so its split is
        // always 0.
        if (run.next == 0) { // the clock starts on the first plate, not before
            run.start = now;
            run.penalty = 0;
        }
        if (!threaded) run.penalty += numbers.per(); // a missed plate adds a penalty
        int elapsed = (int) (now - run.start) + run.penalty;
        // Splits store cumulative elapsed ticks, not per-sector times.
        run.splits[run.next] = elapsed;
        if (run.next < run.track.size() - 1) {
            // Difference to the record holder's split at this plate, when the splits are comparable.
            RaceRecords.Best best = RaceRecords.of(level.getServer()).best(run.station);
            // Ring 0 is skipped and the record must have as many splits as this track has rings;
            // elapsed 400 against a record split 380 sends +20.
            int sectorDelta = best != null && run.next > 0 && best.splits().size() == run.splits.length
                    ? elapsed - best.splits().get(run.next) : Integer.MIN_VALUE;
            run.next++;
            send(player, run, 2, elapsed, !threaded, false, sectorDelta);
        } else {
            // The finish time is clamped to at least 1 tick.
            finish(level, player, run, Math.max(1, elapsed));
        }
    }

    private static void finish(ServerLevel level, ServerPlayer player, Run run, int ticks) {
        // Removing the run first means no later tick can advance it.
        RUNS.remove(player.getUUID());
        OrderLog log = StationOrders.log(player);
        OrderLog.Taken order = log.find(run.station, OrderCatalog.Kind.RACE.id());
        Station station = Stations.byId(run.station);
        OrderCatalog.Numbers numbers = OrderCatalog.KINDS.get(OrderCatalog.Kind.RACE);
        boolean record = false;
        RaceRecords.Best holder = RaceRecords.of(level.getServer()).best(run.station);
        // Computed before `offer`, so it compares against the previous record; negative means
        // faster.
        int toHolder = holder == null ? Integer.MIN_VALUE : ticks - holder.ticks();
        // Without a taken race order for this station, the run is reported but not logged or
        // offered as a record.
        if (order != null && station != null && numbers != null) {
            // A positive stored state is a previous best, so the order keeps the lower of it and
            // this time.
            log.put(order.with(order.state() > 0 ? Math.min(order.state(), ticks) : ticks, false));
            record = RaceRecords.of(level.getServer()).offer(run.station, player.getGameProfile().name(), ticks, run.splits);
            // A new record also adds trust for this station's entry in its space.
            OrderCatalog.Space space = OrderCatalog.space(station);
            String guest = space == null ? null : space.stations().get(station.id());
            if (record && numbers.guest() > 0 && guest != null) log.addTrust(guest, numbers.guest());
            ProgressManager.grant(player, "race/finished");
            if (record) ProgressManager.grant(player, "race/record");
        }
        ModCommon.LOGGER.debug("Ring race: {} finished at {} in {} ticks{}",
                player.getGameProfile().name(), run.station, ticks, record ? " — station record" : "");
        send(player, run, 3, ticks, false, record, toHolder);
    }

    private static void send(ServerPlayer player, Run run, int kind, int value, boolean penalized,
                             boolean recorded, int toHolder) {
        // Every payload carries the current record time and holder, 0 and an empty name when none
        // exists.
        RaceRecords.Best best = RaceRecords.of(player.level().getServer()).best(run.station);
        Services.NETWORK.sendToPlayer(player, new RacePayload(run.station, run.day, kind, run.next, value,
                run.penalty, penalized, best == null ? 0 : best.ticks(), best == null ? "" : best.holder(),
                recorded, toHolder));
    }

    /** Formats a tick count as m:ss.d. */
    public static String clock(int ticks) {
        // Two ticks make one decisecond; 1234 ticks is 617 deciseconds, shown as 1:01.7, and
        // negative counts show 0:00.0.
        int deciseconds = Math.max(0, ticks) / 2;
        return (deciseconds / 600) + ":" + ((deciseconds / 10) % 60 < 10 ? "0" : "")
                + ((deciseconds / 10) % 60) + "." + (deciseconds % 10);
    }

    public static @org.jspecify.annotations.Nullable Vec3 nextRing(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        // Null when the player has no run.
        return run == null ? null : run.track.rings()[run.next];
    }

    public static int nextIndex(ServerPlayer player) {
        Run run = RUNS.get(player.getUUID());
        // -1 when the player has no run.
        return run == null ? -1 : run.next;
    }
}
