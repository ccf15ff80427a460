package me.welbevik.unbound.space.anomaly;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsFormations;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.registry.ModAnomalyBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The supernova remnant in the solar-system dimension. While the overworld "supernova" event
 * runs, a "supernova_remnant" event is kept live here; it grows clumps of ore around the marked
 * site, sweeps a pulsar beam that damages passing ships, and lets light-jumps land at the remnant.
 */
public final class Supernova {

    /* ── Placement & geometry ──────────────────────────────────────────── */

    /** Marked site of the remnant. */
    public static final Vec3 CENTER = new Vec3(205_000 * Math.cos(Math.toRadians(48)), 0, 205_000 * Math.sin(Math.toRadians(48)));
    public static final double SHELL = 600;
    /** Players closer than this to the site count as visiting. */
    public static final double VISIT = 900;
    /** Radius of the neutron star; points inside it are not in the beam. */
    public static final double PULSAR = 1.5;
    /** Spin axis of the pulsar, the beam's tilt from it and its rotation period in ticks. */
    public static final Vec3 SPIN = new Vec3(0.25, 1, -0.15).normalize();
    public static final double TILT = Math.toRadians(52);
    public static final double PERIOD = 10.0;
    /** Reach of the beam and its radius around the beam axis. */
    public static final double BEAM_REACH = 420;
    public static final double BEAM_WIDTH = 7;

    private static final int CLUMPS = 18;

    private Supernova() {}

    /**
     * Returns the remnant event's start time only while its strength at the current game time is
     * above zero, and null otherwise. The start time also seeds the clump layout and the build
     * keys.
     */
    public static @Nullable Long start(Level level) {
        var active = Events.find(level, "supernova_remnant");
        return active == null || active.strength(level.getGameTime()) <= 0 ? null : active.start();
    }

    /* ── The cloud ─────────────────────────────────────────────────────── */

    public record Clump(int index, Vec3 center, double radius) {}

    /**
     * Depends only on start and index, so every call gives the same clump for one remnant. Arm
     * runs from 50 to 220; the square root spreads clumps evenly over the disc area, so hash 0.25
     * gives 50 + 170 * 0.5 = 135. Height stays within ±45 and radius within 2.5 to 4.5.
     */
    public static Clump clump(long start, int index) {
        double azimuth = PlanetNine.hash(start + index, 91) * Math.PI * 2;
        double arm = 50.0 + 170.0 * Math.sqrt(PlanetNine.hash(start + index, 92));
        double height = (PlanetNine.hash(start + index, 93) - 0.5) * 90.0;
        double radius = 2.5 + PlanetNine.hash(start + index, 94) * 2.0;
        var center = CENTER.add(Math.cos(azimuth) * arm, height, Math.sin(azimuth) * arm);
        return new Clump(index, center, radius);
    }

    public static int clumps() {
        return CLUMPS;
    }

    /* ── The pulsar's beam ─────────────────────────────────────────────── */

    /** Unit axis of the beam at a given game time (the pulse). */
    public static Vec3 beam(double gameTime) {
        // SPIN is not parallel to z, so this cross product is non-zero. East and north form an
        // orthonormal pair perpendicular to SPIN.
        var east = SPIN.cross(new Vec3(0, 0, 1)).normalize();
        var north = SPIN.cross(east).normalize();
        // One full turn every PERIOD ticks, so at game time 2.5 the beam has turned a quarter.
        double roll = Math.PI * 2 * gameTime / PERIOD;
        var axis = east.scale(Math.cos(roll)).add(north.scale(Math.sin(roll)));
        // The beam lies on a cone of half-angle TILT around the spin axis.
        return SPIN.scale(Math.cos(TILT)).add(axis.scale(Math.sin(TILT))).normalize();
    }

    /** Whether a point is inside the beam at that time. */
    public static boolean inBeam(Vec3 point, double gameTime) {
        var rel = point.subtract(CENTER);
        double distance = rel.length();
        if (distance > BEAM_REACH || distance < PULSAR) return false;
        // Along may be negative, so both halves of the line through the star count as beam.
        double along = rel.dot(beam(gameTime));
        // Clamped because rounding can push the difference slightly below zero.
        double across = Math.sqrt(Math.max(0, distance * distance - along * along));
        return across < BEAM_WIDTH;
    }

    /* ── Light-jump ────────────────────────────────────────────────────── */

    /** Whether a light-jump toward this body should land at the remnant while it is live. */
    public static boolean lightJump(Level level, Vec3 from, SpaceMap.Body jumpPoint) {
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return false;
        if (start(level) == null) return false;
        // Squared comparison: the mark must lie within 4 blocks of CENTER.
        if (SpaceMap.isMark(jumpPoint) && jumpPoint.center().distanceToSqr(CENTER) < 4 * 4) return true;
        // A jump to the sun from within 3000 blocks of the remnant also lands here.
        return jumpPoint == SpaceMap.SUN && from.distanceTo(CENTER) < 3000;
    }

    /* ── Per-tick work ─────────────────────────────────────────────────── */

    static void tick(ServerLevel level, long tick) {
        // Runs before start() so the event can be started or stopped in the same tick.
        link(level);
        var start = start(level);
        if (start == null) {
            // Without a live remnant, old hit stamps are dropped so they do not carry into the
            // next one.
            if (!BEAM_HITS.isEmpty()) BEAM_HITS.clear();
            return;
        }
        boolean near = false;
        for (var player : level.players()) {
            double distance = player.position().distanceTo(CENTER);
            if (distance < VISIT) {
                Anomalies.visit(player, Anomaly.SUPERNOVA);
            }
            // Growth begins at 1000 blocks, a little before the 900-block visit radius. It runs at
            // most once per tick, however many players are near.
            if (distance < 1000) near = true;
            // Only ships whose pilot is this player, so each ship is checked once.
            if (player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) {
                beams(level, ship, player, tick);
            }
        }
        if (near) build(level, start, tick);
    }

    /** Keeps the remnant event in step with the overworld supernova: starts it unless the
     *  supernova ends within a minute, and stops it once the supernova is gone. */
    private static void link(ServerLevel level) {
        // Runs once every 20 ticks.
        if (level.getGameTime() % 20 != 0) return;
        var weather = Events.find(level.getServer().overworld(), "supernova");
        var arm = Events.find(level, "supernova_remnant");
        // The remnant is not forced when the supernova ends within 1200 ticks, one minute.
        if (weather != null && arm == null && level.getGameTime() < weather.end() - 1200) {
            EventSchedule.force(level, "supernova_remnant");
        } else if (weather == null && arm != null) {
            EventSchedule.stop(level, "supernova_remnant");
        }
    }

    private static final class Build {
        /**
         * MIN_VALUE never matches a real start, so the first build always resets the arrays.
         */
        long start = Long.MIN_VALUE;
        final int[] cell = new int[CLUMPS];
        final boolean[] done = new boolean[CLUMPS];
    }

    private static final Map<UUID, Long> BEAM_HITS = new HashMap<>();
    /**
     * Weak keys, so an unloaded level's build state is not held here.
     */
    private static final Map<ServerLevel, Build> BUILDS = new WeakHashMap<>();

    private static String site(long start, int index) {
        return "supernova_remnant/" + start + "/" + index;
    }

    /* ── Grow: clump by clump, budgeted per tick ───────────────────────── */

    private static final int BUILD_PER_TICK = 16;

    private static void build(ServerLevel level, long start, long tick) {
        var bases = GasGiantsFormations.of(level);
        var build = BUILDS.computeIfAbsent(level, l -> new Build());
        // A new remnant start restarts every clump's cursor. Clumps already saved as bases count
        // as grown.
        if (build.start != start) {
            build.start = start;
            for (int i = 0; i < CLUMPS; i++) {
                build.cell[i] = 0;
                build.done[i] = bases.base(site(start, i)) != null; // saved = grown, before the restart
            }
        }
        var active = Events.find(level, "supernova_remnant");
        // Placed blocks expire when the event ends. Without an event they are given one minute.
        long end = active != null ? active.end() : tick + 1200;

        // Budget counts placed blocks; scans caps cells visited per tick at 18 * 16 = 288.
        int budget = BUILD_PER_TICK, scans = CLUMPS * BUILD_PER_TICK;
        for (int i = 0; i < CLUMPS && budget > 0 && scans > 0; i++) {
            if (build.done[i]) continue;
            var clump = clump(start, i);
            var corner = BlockPos.containing(clump.center());
            int r = (int) Math.ceil(clump.radius());
            // Radius is at most 5, so a clump spans at most 11 blocks, two chunks per axis, and
            // its four corners cover every chunk it touches. If one is not loaded, the clump is
            // skipped this tick without moving its cursor.
            if (!ready(level, corner.getX() - r, corner.getZ() - r) || !ready(level, corner.getX() + r, corner.getZ() - r)
                    || !ready(level, corner.getX() - r, corner.getZ() + r) || !ready(level, corner.getX() + r, corner.getZ() + r)) {
                continue;
            }
            // With r = 4, side is 9 and volume is 729 cells.
            int side = 2 * r + 1, volume = side * side * side;
            // 1 at 50 blocks from the pulsar, 0 at 220 or more. At 135 it is 1 - 85/170 = 0.5.
            double outward = 1 - Mth.clamp((clump.center().distanceTo(CENTER) - 50.0) / 170.0, 0, 1);
            while (build.cell[i] < volume && budget > 0 && scans > 0) {
                // The cursor advances even when nothing is placed, so the next tick resumes where
                // this one stopped.
                int cell = build.cell[i]++;
                scans--;
                // The cell index runs x fastest, then y, then z.
                var pos = corner.offset(cell % side - r, cell / side % side - r, cell / (side * side) - r);
                double distance = Math.sqrt(pos.distSqr(corner));
                double shape = PlanetNine.hash(pos.asLong() ^ start, 95);
                // Shape jitters the edge by ±0.225 of the radius, roughening the surface.
                if (distance / clump.radius() + (shape - 0.5) * 0.45 > 1) continue;
                if (shape < 0.18) continue; // rind open to space
                var feature = PlanetNine.hash(pos.asLong() ^ start, 96);
                // Only a successful placement spends budget.
                if (bases.place(level, pos, material(shape, outward, feature), end, "supernova_remnant")) budget--;
            }
            // A clump is marked done only after every cell is scanned. Saving it as a base stops
            // it regrowing after a restart.
            if (build.cell[i] >= volume) {
                build.done[i] = true;
                bases.setBase(site(start, i), 1);
            }
        }
    }

    private static boolean ready(ServerLevel level, int blockX, int blockZ) {
        return level.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4) != null;
    }

    /**
     * Ore mix of a remnant block: clumps nearer the pulsar carry more metal,
     * everything else is neutron slag.
     */
    private static BlockState material(double shape, double outward, double feature) {
        // Metal ranges from 0.04 to 0.09. With outward 0.5 it is 0.065: gold below 0.065, platinum
        // below 0.1105, uranium below 0.143, slag otherwise.
        double metal = 0.04 + 0.05 * outward;
        if (feature < metal) return ModAnomalyBlocks.R_GOLD_ORE.get().defaultBlockState();
        if (feature < metal * 1.7) return ModAnomalyBlocks.R_PLATINUM_ORE.get().defaultBlockState();
        if (feature < metal * 2.2) return ModAnomalyBlocks.R_URANIUM_ORE.get().defaultBlockState();
        return ModAnomalyBlocks.NEUTRON_SLAG.get().defaultBlockState();
    }

    /* ── The beam on a ship passing through ────────────────────────────── */

    private static void beams(ServerLevel level, ShipEntity ship, ServerPlayer pilot, long tick) {
        var nose = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double distance = nose.distanceTo(CENTER);
        if (distance > BEAM_REACH) return;
        // Stardust is given only when the pulsar deed call returns true.
        if (distance < 30 && Anomalies.deed(pilot, Anomaly.SUPERNOVA, "pulsar")) {
            Anomalies.give(pilot, ModItems.STARDUST.get(), 6);
        }
        var stamp = BEAM_HITS.get(ship.getUUID());
        // At most one hit per ship every 10 ticks, equal to PERIOD.
        if (stamp != null && tick - stamp < 10) return;
        if (!inBeam(nose, tick)) return;
        BEAM_HITS.put(ship.getUUID(), tick);

        // Damage scale runs from 8 at the pulsar down to 3 at full reach. At 210 blocks it is 5.5.
        float scale = 3f + 5f * (float) (1 - distance / BEAM_REACH);
        ShipUpkeep.damage(level, ship, scale * ResearchModules.beam(level, ship));
        // Knock the ship straight away from the pulsar.
        var away = nose.subtract(CENTER).normalize().scale(1.5 * ResearchModules.kick(ship));
        Anomalies.send(pilot, new AnomalyCuePayload(AnomalyCuePayload.Kind.STRUCK, Anomaly.SUPERNOVA.id(),
                nose.x, nose.y, nose.z, (float) away.x, (float) away.y, (float) away.z, 0.4f, ItemStack.EMPTY));
    }

    /* ── Deeds ─────────────────────────────────────────────────────────── */

    /** Credits the light_jump deed. */
    public static void arrived(ServerPlayer player) {
        Anomalies.deed(player, Anomaly.SUPERNOVA, "light_jump");
    }
}
