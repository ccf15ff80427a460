package me.welbevik.unbound.space.wreck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.belt.DriftRocks;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Derelict ships: a wreck in some grid cells of the field and one drifting near
 * every planet and the moon, kept clear of stations and bodies. All
 * deterministic on the field seed, none stored.
 */
public final class Wrecks {
    /** Wreck grid cell size in blocks. */
    public static final int CELL = 4096;

    /** Structure ids, by wreck variant. Index is the variant. */
    public static final String[] VARIANTS = {
            "wreck_swift", "wreck_bumblebee", "wreck_probe", "wreck_tender",
    };

    /** The map name for a variant is {@code space.unbound.wreck.name.<variant>.<0..NAMES-1>}. */
    public static final int NAMES = 3;

    /** How far from a wreck a ship shows it by name. Past this it's "an unknown wreck". */
    public static final double SURVEY = 420.0;

    /**
     * Progress key granted on every survey within SURVEY, whether or not that survey paid
     * stardust.
     */
    public static final String SCANNED = "wreck/scanned";

    private static final int SURVEY_REWARD = 3;
    private static final String KEY = "space.unbound.wreck.";

    /**
     * Caches the orbit wrecks for a single seed; a call with another seed rebuilds the list and
     * replaces it.
     */
    private record Orbits(long seed, List<Site> sites) {}

    private static volatile @Nullable Orbits orbits;

    /**
     * Radius of the per-player site cue and debris pass.
     */
    private static final double ALIVE = 150.0;
    private static final int FRAGMENTS = 5;

    /**
     * Key is the site's progress identity. x and z are always the centre block of a chunk column,
     * so x >> 4 and z >> 4 name the chunk holding the hull origin.
     */
    public record Site(long key, int variant, int name, int x, int y, int z) {
        public String nameKey() {
            return KEY + "name." + variant + "." + name;
        }

        /** The hull centre, in blocks — where a survey pins its ping. */
        public Vec3 center() {
            // The centre sits 6, 4, 6 blocks off the origin. x + 6 stays in the origin's chunk,
            // because the origin is block 8 of it.
            return new Vec3(x + 6.0, y + 4.0, z + 6.0);
        }
    }

    private Wrecks() {}

    /** The wreck whose cell this is, or null — most cells stay quiet. */
    public static @Nullable Site cell(long seed, int i, int k) {
        // Each (seed, i, k) gives one hash, so a cell always gets the same answer, and nothing
        // needs storing.
        long h = Hashing.splitMix(seed ^ i * 0x9E3779B97F4A7C15L ^ k * 0xC2B2AE3D27D4EB4FL);

        // Keeps the point in the middle 60% of the cell. For i = 1 that is 4915.2 to 7372.8, so a
        // wreck never lands in a neighbouring cell.
        double x = (i + 0.2 + 0.6 * unit(h, 1)) * CELL;
        double z = (k + 0.2 + 0.6 * unit(h, 2)) * CELL;
        double r = Math.sqrt(x * x + z * z);

        double chance;
        if (AsteroidField.main(x, z) > 0.0 || AsteroidField.trojans(x, z) > 0.0) {
            chance = 0.5;
        } else if (AsteroidField.kuiper(x, z) > 0.0) {
            chance = 0.1;
        } else {
            // None near the centre, fewer far out.
            chance = r < 4000.0 ? 0.0 : r < 30000.0 ? 0.15 : 0.04;
        }
        // unit() is below 1, so a chance of 0 never places a wreck and 0.5 places one in about
        // half the cells.
        if (unit(h, 3) >= chance) return null;

        // y falls in [-120, 120).
        return clear(place(h, x, (int) Math.round((unit(h, 4) * 2.0 - 1.0) * 120.0), z,
                Hashing.splitMix(h ^ 0x51ED_27A1L)));
    }

    /** One hulk drifting off a planet or the moon, placed deterministically from the seed. */
    private static @Nullable Site orbit(long seed, SpaceMap.Body body) {
        if (body.kind() != SpaceMap.Kind.PLANET && body != SpaceMap.MOON) return null;
        // Keyed on the body's id string, so each body keeps its own hulk for a given seed.
        long h = Hashing.splitMix(seed ^ body.id().hashCode() * -3335678366873096957L);

        // Between 650 and 1100 blocks beyond the body's surface.
        double range = body.radius() + 650.0 + 450.0 * unit(h, 1);
        // A body at the origin has no outward direction to normalize, so it uses +x.
        Vec3 out = body.center().lengthSqr() < 1.0 ? new Vec3(1.0, 0.0, 0.0) : body.center().normalize();
        // Turns the outward direction by up to ±1.2 rad in the x/z plane, so the hulk sits roughly
        // on the far side from the origin.
        double yaw = (unit(h, 2) * 2.0 - 1.0) * 1.2;
        double x = out.x * Math.cos(yaw) - out.z * Math.sin(yaw);
        double z = out.x * Math.sin(yaw) + out.z * Math.cos(yaw);
        // The body's height, clamped to ±60, plus up to ±70, so y always lies within [-130, 130].
        int y = (int) Math.round(Mth.clamp(body.center().y, -60.0, 60.0) + (unit(h, 3) * 2.0 - 1.0) * 70.0);

        return clear(place(h, body.center().x + x * range, y, body.center().z + z * range,
                Hashing.splitMix(h ^ body.id().hashCode())));
    }

    /**
     * Runs the same way for the same seed. Two threads racing here build equal lists, so either
     * write to the cache is fine.
     */
    private static List<Site> orbits(long seed) {
        Orbits cached = orbits;
        if (cached != null && cached.seed() == seed) return cached.sites();
        List<Site> out = new ArrayList<>();
        for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            Site site = orbit(seed, body);
            if (site != null) out.add(site);
        }
        orbits = new Orbits(seed, List.copyOf(out));
        return out;
    }

    private static Site place(long h, double x, int y, double z, long key) {
        // unit() is in [0, 1), so this is a valid index into VARIANTS. The same holds for name and
        // NAMES.
        int variant = (int) (unit(h, 5) * VARIANTS.length) % VARIANTS.length;
        int name = (int) (unit(h, 6) * NAMES) % NAMES;
        // Snaps each axis to block 8 of its chunk. For example, 5000.7 gives 312 << 4 = 4992, and
        // | 8 gives 5000; -3.2 gives -16 | 8 = -8.
        return new Site(key, variant, name,
                (Mth.floor(x) >> 4) << 4 | 8, y,
                (Mth.floor(z) >> 4) << 4 | 8);
    }

    /** Drop a site that sits on a station or too close to a body or its rings. */
    private static @Nullable Site clear(Site site) {
        Vec3 c = site.center();
        if (Stations.near(SpaceMap.SOLAR_SYSTEM, c, 200.0) != null) return null;
        for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            // Ring outer is read as a multiple of the body radius. The hull must keep 400 blocks
            // beyond the ring, or beyond the surface if there is no ring.
            double gap = body.radius() * (body.ring() != null ? body.ring().outer() : 1.0) + 400.0;
            if (body.center().distanceToSqr(c) < gap * gap) return null;
        }
        return site;
    }

    /** The wrecks whose hull origin lands in this chunk. */
    public static List<Site> inChunk(long seed, int cx, int cz) {
        List<Site> out = new ArrayList<>(1);
        // A grid wreck stays inside its own cell and on a chunk centre, so the cell holding this
        // chunk's centre is the only one that can place a wreck here.
        Site c = cell(seed, Math.floorDiv((cx << 4) + 8, CELL), Math.floorDiv((cz << 4) + 8, CELL));
        if (c != null && c.x() >> 4 == cx && c.z() >> 4 == cz) out.add(c);
        for (Site site : orbits(seed)) {
            if (site.x() >> 4 == cx && site.z() >> 4 == cz) out.add(site);
        }
        return out;
    }

    /** Wreck sites within {@code radius} of a point in the solar system. */
    public static List<Site> near(long seed, Vec3 pos, double radius) {
        List<Site> out = new ArrayList<>();
        int minI = Math.floorDiv(Mth.floor(pos.x - radius), CELL);
        int maxI = Math.floorDiv(Mth.floor(pos.x + radius), CELL);
        int minK = Math.floorDiv(Mth.floor(pos.z - radius), CELL);
        int maxK = Math.floorDiv(Mth.floor(pos.z + radius), CELL);
        // Grid cells are scanned only if the box covers at most 400 cells; a wider radius finds
        // orbit wrecks only. The long product keeps a huge radius from overflowing int.
        if ((long) (maxI - minI + 1) * (maxK - minK + 1) <= 400) {
            for (int i = minI; i <= maxI; i++) {
                for (int k = minK; k <= maxK; k++) {
                    Site c = cell(seed, i, k);
                    if (c != null && c.center().distanceToSqr(pos) <= radius * radius) out.add(c);
                }
            }
        }
        for (Site site : orbits(seed)) {
            if (site.center().distanceToSqr(pos) <= radius * radius) out.add(site);
        }
        return out;
    }

    /**
     * Throw a pulse: every site in range goes on the ship's scan read, named if
     * within {@link #SURVEY} or already surveyed, and a survey grants stardust once.
     */
    public static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double range,
            Consumer<ScanMark> into) {
        for (Site site : near(AsteroidField.seedOf(level.getSeed()), from, range)) {
            Vec3 pos = site.center();
            boolean nearby = pos.distanceToSqr(from) < SURVEY * SURVEY;
            // An earlier survey keeps the name shown from any distance.
            boolean known = ProgressManager.of(player).has(siteKey(site));
            String label = nearby || known ? site.nameKey() : "space.unbound.wreck.unknown";
            into.accept(new ScanMark(ScanMark.Kind.OTHER, pos.x, pos.y, pos.z,
                    label, KEY + "kind." + site.variant(), 16.0F));

            if (nearby) {
                // Stardust is paid only when grant reports the key as newly added. A repeat survey
                // pays 0.
                int reward = ProgressManager.grant(player, siteKey(site)) ? SURVEY_REWARD : 0;
                if (reward > 0) {
                    player.getInventory().placeItemBackInInventory(
                            new ItemStack(ModItems.STARDUST.get(), reward), Prediction.SERVER_ONLY);
                }
                ProgressManager.grant(player, SCANNED);

                SpaceCuePayload cue = SpaceCuePayload.of(SpaceCuePayload.Kind.WRECK_SURVEY,
                        pos.x, pos.y, pos.z, reward, site.nameKey());
                // The cue goes out only on a paying survey, and only to a connected player whose
                // client accepts the payload type.
                if (reward > 0 && player.connection != null && Services.NETWORK.canSend(player, cue.type())) {
                    Services.NETWORK.sendToPlayer(player, cue);
                }
            }
        }
    }

    /**
     * Every wreck within {@link #ALIVE} of a player: a site cue goes to the
     * client and debris fragments drift off each hull.
     */
    public static void near(ServerLevel level, ServerPlayer player) {
        for (Site site : near(AsteroidField.seedOf(level.getSeed()), player.position(), ALIVE)) {
            Vec3 pos = site.center();
            // Sends the hull origin, not the centre, with the variant as the payload number.
            SpaceCuePayload cue = SpaceCuePayload.of(SpaceCuePayload.Kind.WRECK_SITE,
                    site.x(), site.y(), site.z(), site.variant(), "");
            if (player.connection != null && Services.NETWORK.canSend(player, cue.type())) {
                Services.NETWORK.sendToPlayer(player, cue);
            }
            // Variant 1, "wreck_bumblebee", drifts hot fragments.
            boolean hot = site.variant() == 1;
            DriftRocks.fragments(level, pos, FRAGMENTS, hot);
        }
    }

    private static String siteKey(Site site) {
        // The key comes from the seed hash, so the same wreck maps to the same progress entry
        // every time it is rebuilt.
        return "wreck/site/" + Long.toHexString(site.key());
    }

    /** A uniform double in [0, 1) from one hash stream. */
    private static double unit(long h, int salt) {
        // The top 53 bits scaled by 2^-53 give a double that is always below 1. Each salt gives a
        // separate value from the same h.
        return (Hashing.splitMix(h + salt * -3335678366873096957L) >>> 11) * (1.0 / (1L << 53));
    }
}
