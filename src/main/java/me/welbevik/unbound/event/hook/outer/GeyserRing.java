package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsFormations;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Since;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>The Geyser Ring</b> event.
 *
 * <p>Rings of eight geyser jets sit at deterministic sites on a 64-block lattice. Most jets fire at once while a
 * quiet pair walks around the ring; anything standing over a firing jet is frozen a little, chilled and shoved up and
 * away. Every 30 seconds (staggered per site) the whole ring exhales, pushing everything near its centre outward.
 *
 * <p>Each site is seeded once per event run with a few captive ice ore blocks at its centre, if the ground there is
 * wild and untouched. Fully server-side.
 */
public final class GeyserRing {
    private GeyserRing() {
    }

    /** Event id. */
    public static final String ID = "geyser_ring";

    /** Lattice cell size in blocks. */
    public static final int CELL = 64;
    /** Number of geyser jets per ring. */
    public static final int JETS = 8;
    /** Distance of each jet from the ring centre. */
    public static final double RADIUS = 5.0;
    /** Ticks between steps of the quiet jet pair. */
    public static final int STEP = 10;
    /** Breath cycle length in ticks. */
    public static final int BREATH = 30 * 20;
    /** Ticks before a breath at which the hiss plays. */
    public static final int HISS = 3 * 20;
    /**
     * Steam pink.
     */
    private static final int PINK = 0xF4C8D0;

    /** One geyser site: its centre and hash id. */
    public record Site(double x, double z, long id) {
    }

    /**
     * A ring's centre: a deterministically jittered point inside its lattice cell, kept 14 blocks clear of the cell
     * edges.
     */
    public static Site site(long seed, int ridgeX, int ridgeZ) {
        // The site id is this hash. The same seed and cell always give the same site, and the id
        // also drives the jet rotation, the quiet-pair phase, the breath offset and the hum
        // timing.
        long h = Outer.mix(seed * 37L + ridgeX * 2654435761L + ridgeZ * 2135587861L + 11L);
        // The centre stays 14 blocks inside the cell edge. For example, unit(h) = 0.5 puts it 14 +
        // 0.5 * 36 = 32 blocks into the cell. The z axis uses h + 1 so it does not mirror x.
        double x = ridgeX * (double) CELL + (14.0 + Outer.unit(h) * (CELL - 28.0));
        double z = ridgeZ * (double) CELL + (14.0 + Outer.unit(h + 1L) * (CELL - 28.0));
        return new Site(x, z, h);
    }

    /**
     * The sites whose ring lies within reach of the point. Pure function: same answer anywhere, same seed.
     */
    public static List<Site> near(long seed, double x, double z, double reach) {
        List<Site> sites = new ArrayList<>();
        // The extra ring of cells covers sites in neighbouring cells. A reach of 48 gives 1 + 1 =
        // 2 (a 5x5 scan), and a reach of 90 gives 2 + 1 = 3 (a 7x7 scan).
        int rings = Mth.ceil(reach / CELL) + 1;
        // floor rather than a cast, so x = -10 falls in cell -1, not 0.
        int cx = Mth.floor(x / CELL);
        int cz = Mth.floor(z / CELL);
        for (int dx = -rings; dx <= rings; dx++) {
            for (int dz = -rings; dz <= rings; dz++) {
                Site s = site(seed, cx + dx, cz + dz);
                // Squared distances avoid a square root, and a site exactly at reach counts.
                if ((s.x - x) * (s.x - x) + (s.z - z) * (s.z - z) <= reach * reach) sites.add(s);
            }
        }
        return sites;
    }

    /**
     * Where geyser {@code i} of a ring sits: equal spokes around the centre, rotated by the site id. The y is 0.
     */
    public static Vec3 jet(Site site, int i) {
        // The site's low byte adds 0 to 1 radian to every spoke, turning the ring as one. With
        // byte 0 and i = 2, the angle is π/2.
        double angle = 2.0 * Math.PI * i / (double) JETS + (site.id & 0xFF) / 255.0;
        return new Vec3(site.x + Math.cos(angle) * RADIUS, 0.0, site.z + Math.sin(angle) * RADIUS);
    }

    /**
     * Whether jet {@code i} is firing now: all jets fire except two consecutive ones, and that quiet pair advances
     * one slot every {@link #STEP} ticks.
     */
    public static boolean firing(Site site, int i, long start, long time) {
        // floorMod keeps the slot in 0..7 even if time is before start. The id >>> 8 term is never
        // negative and puts each ring's quiet pair at a different place.
        long slot = Math.floorMod((time - start) / STEP + (site.id >>> 8), JETS);
        // The wrap makes slot 7 pair with jet 0, so six of the eight jets fire at any time.
        return i != slot && i != (slot + 1) % JETS;
    }

    /**
     * Ticks until this ring's next breath: the cycle is {@link #BREATH} long, offset per site.
     */
    public static long untilBreath(Site site, long start, long time) {
        // This ranges over 1..BREATH and never reaches 0. It equals BREATH exactly on the breath
        // tick, which is why exhale tests for BREATH.
        return BREATH - Math.floorMod(time - start + (site.id >>> 16), BREATH);
    }

    /**
     * The surface height at the given column.
     */
    public static int ground(Level level, double x, double z) {
        return Outer.top(level, Mth.floor(x), Mth.floor(z));
    }

    // ---- server tick -----------------------------------------------------------------------------------------------

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private static final class State {
        final Set<Long> seeded = new HashSet<>();
        /**
         * Weak keys, so removed entities do not stay in the cooldown map.
         */
        final Map<LivingEntity, Long> struck = new WeakHashMap<>();
        /**
         * MIN_VALUE never matches a real start, so the first tick always resets the state.
         */
        long run = Long.MIN_VALUE;
    }

    public static void tick(ServerLevel level, float strength, List<ServerPlayer> within) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return;
        State state = STATES.computeIfAbsent(level, l -> new State());
        // A new run (new start) clears the seeded set, so each site seeds once per run.
        if (state.run != active.start()) {
            state.run = active.start();
            state.seeded.clear();
        }

        // The run start is also the lattice seed, so ring positions change between runs.
        long start = active.start();
        long time = level.getGameTime();

        // Every site near anyone (deduplicated: two players share a ring).
        Map<Long, Site> sites = new HashMap<>();
        for (ServerPlayer player : within)
            for (Site site : near(start, player.getX(), player.getZ(), 48.0))
                sites.put(site.id, site);

        for (Site site : sites.values()) {
            // add returns true only the first time an id is seen in this run.
            if (state.seeded.add(site.id)) seed(level, site, active.end());

            // Strikes are checked on even ticks only, and not at all while strength is 0.2 or
            // below.
            if (time % 2L == 0 && strength > 0.2f) jets(level, state, site, start, time);

            long toBreath = untilBreath(site, start, time);
            // The hiss lands HISS ticks before the exhale: 60 ticks = 3 seconds.
            if (toBreath == HISS)
                Outer.sound(level, new Vec3(site.x, ground(level, site.x, site.z), site.z),
                        ModSounds.of("act.event.geyser_ring.hiss"), 1.2f, 0.9f);
            if (toBreath == BREATH) exhale(level, site);

            if (time % 60L == Math.floorMod(site.id, 60L))
                Outer.sound(level, new Vec3(site.x, ground(level, site.x, site.z) + 2.0, site.z),
                        ModSounds.of("act.event.geyser_ring"), 1.6f, 0.7f + (site.id & 7L) * 0.03f);
        }
    }

    /**
     * Places three captive ice ore blocks at the ring centre, lasting until the event ends, if the ground below is
     * wild and untouched.
     */
    private static void seed(ServerLevel level, Site site, long end) {
        int x = Mth.floor(site.x), z = Mth.floor(site.z);
        int top = ground(level, x, z);
        BlockPos vent = new BlockPos(x, top, z);
        BlockState floor = level.getBlockState(vent.below());
        if (Outer.wild(floor) && Outer.untouched(level, vent.below(), 1, 1, 2)) {
            BlockState ore = Outer.block("captive_ice_ore").defaultBlockState();
            var heal = GasGiantsFormations.of(level);
            heal.place(level, vent, ore, end, ID);
            heal.place(level, vent.offset(1, 0, 0), ore, end, ID);
            heal.place(level, vent.offset(0, 0, -1), ore, end, ID);
            return;
        }
    }

    /**
     * Live strike: whoever stands over a firing jet right now gets hit, at most once every 20 ticks.
     */
    private static void jets(ServerLevel level, State state, Site site, long start, long time) {
        // One entity query per ring covers all eight jets (radius plus 1.5 blocks, 3 below to 8
        // above the centre ground). Each jet then filters by distance.
        AABB box = new AABB(
                site.x - RADIUS - 1.5, ground(level, site.x, site.z) - 3, site.z - RADIUS - 1.5,
                site.x + RADIUS + 1.5, ground(level, site.x, site.z) + 8, site.z + RADIUS + 1.5);
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator());
        if (nearby.isEmpty()) return;
        for (int i = 0; i < JETS; i++) {
            if (!firing(site, i, start, time)) continue;
            Vec3 vent = jet(site, i);
            int rimY = ground(level, vent.x, vent.z);
            for (LivingEntity e : nearby) {
                double dx = e.getX() - vent.x, dz = e.getZ() - vent.z;
                // The entity must be within 1.1 blocks of the jet horizontally.
                if (dx * dx + dz * dz > 1.1 * 1.1) continue;
                if (e.getY() < rimY - 0.5 || e.getY() > rimY + 6) continue;
                // An entity with no entry counts as last struck at Long.MIN_VALUE.
                long last = state.struck.getOrDefault(e, Long.MIN_VALUE);
                if (!Since.passed(time, last, 20L)) continue;
                state.struck.put(e, time);
                strike(level, e, vent, rimY);
            }
        }
    }

    private static void strike(ServerLevel level, LivingEntity e, Vec3 vent, int rimY) {
        // Subtracting the entity's own y leaves a purely horizontal vector.
        Vec3 away = e.position().subtract(vent.x, e.getY(), vent.z);
        // The 0.2 floor avoids dividing by almost zero at the jet's centre. For example, an offset
        // of 0.1 gives 0.1 / 0.2 * 0.25 = 0.125 of push instead of 0.25.
        double base = Math.max(0.2, away.horizontalDistance());
        // Pushed up and horizontally away from the jet.
        Outer.velocity(e, new Vec3(away.x / base * 0.25, 0.55, away.z / base * 0.25));
        // Fall distance built up before the launch is dropped.
        e.resetFallDistance();

        e.hurtServer(level, level.damageSources().freeze(), 1.5f);
        if (e instanceof ServerPlayer player) Outer.chill(player, 60, 0.12f);
        Outer.emit(level, Outer.fx(BossParticle.Kind.FROST, 0xFFF0F6, 1.4f),
                vent.x, rimY + 1.0, vent.z, 12, 0.3, 0.8, 0.3, 0.15);
        Outer.sound(level, e.position(), ModSounds.of("act.event.geyser_ring.hit"), 1.0f, 1.1f);
    }

    /**
     * The whole ring breathing together: everything near the centre is chilled and shoved outward and up, with a pink
     * mist cloud and a ring effect over the basin.
     */
    private static void exhale(ServerLevel level, Site site) {
        int ground = ground(level, site.x, site.z);
        Vec3 basin = new Vec3(site.x, ground, site.z);

        // Everybody near the centre gets pushed outward.
        AABB box = new AABB(basin, basin).inflate(2.2, 4, 2.2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator())) {
            Vec3 out = e.position().subtract(basin);
            // The same floor as in strike: an entity 0.15 from the centre gets 0.15 / 0.3 * 0.45 =
            // 0.225 of outward push.
            double h = Math.max(0.3, out.horizontalDistance());
            Outer.velocity(e, new Vec3(out.x / h * 0.45, 0.75, out.z / h * 0.45));
            e.resetFallDistance();
            if (e instanceof ServerPlayer player) Outer.chill(player, 80, 0.15f);
        }
        // The breath itself: a mist cloud over the basin...
        Outer.emit(level, Outer.fx(BossParticle.Kind.MIST, PINK, 3.5f),
                basin.x, basin.y + 2, basin.z, 10, 0.8, 2.0, 0.8, 0.12);
        // ...and a ring effect at the ground.
        Outer.emit(level, Outer.fx(BossParticle.Kind.RING, 0xFF9AC8, 2.6f),
                basin.x, basin.y + 0.2, basin.z, 1, 0, 0, 0, 0);
        Outer.sound(level, basin, ModSounds.of("act.event.geyser_ring.mother"), 2.0f, 0.6f);
    }

    // ---- scan seam -------------------------------------------------------------------------------------------------

    /**
     * The nearest ring's centre at ground height (its chunk is loaded first), or {@code null} if the event is not
     * running or no ring is within 90 blocks.
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return null;
        Site best = null;
        for (Site site : near(active.start(), player.getX(), player.getZ(), 90.0)) {
            if (best == null || Math.hypot(site.x - player.getX(), site.z - player.getZ())
                    < Math.hypot(best.x - player.getX(),
                    best.z - player.getZ())) best = site;
        }
        if (best == null) return null;
        // A shift by 4 turns a block coordinate into a chunk coordinate. Flooring first keeps
        // negative coordinates in the right chunk.
        int cx = Mth.floor(best.x) >> 4;
        int cz = Mth.floor(best.z) >> 4;
        // The chunk is loaded so the ground height below is read from real terrain.
        level.getChunk(cx, cz);
        return new Vec3(best.x, ground(level, best.x, best.z), best.z);
    }

    /**
     * One line for the playtest probe: what the nearest rings are doing.
     */
    static String describe(ServerLevel level, ServerPlayer player) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return "no rings";
        // A reach of CELL * 0.75 is 48 blocks.
        List<Site> near = near(active.start(), player.getX(), player.getZ(), CELL * 0.75);
        StringBuilder line = new StringBuilder("rings " + near.size());
        for (Site site : near)
            line.append(String.format(Locale.ROOT, " [%.0f %.0f breath in %d]",
                    site.x, site.z, untilBreath(site, active.start(), level.getGameTime())));
        return line.toString();
    }
}
