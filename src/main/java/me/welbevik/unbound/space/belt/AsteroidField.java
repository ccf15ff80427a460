package me.welbevik.unbound.space.belt;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.util.Num;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.jspecify.annotations.Nullable;

/// Asteroid belts as a pure function of coordinates: fields and rocks are rebuilt from
/// the seed and their cell whenever they are asked for, and nothing is stored.
///
/// - the MAIN belt between 20,840 and 27,680, thinned at the Kirkwood gaps.
/// - the TROJAN swarms around Jupiter's two Lagrange points, within ~13° of them.
/// - the KUIPER ring from 130,000 to 185,000, densest in the plutino band at 157,000.
/// - stray CLUSTERs out in the empty space between.
///
/// Rocks keep clear of every body and station. Small rocks reach at most 36 blocks and
/// live in 40-block cells, big ones reach at most 80 and live in 192-block cells, so a
/// query only looks at the cells whose rocks could touch it.
public final class AsteroidField {
    // ---- geometry (blocks) ----

    /// Vertical band the belts live in.
    public static final int BOTTOM = -192;
    public static final int TOP = 191;
    /// Side of a small-rock cell.
    public static final int CELL = 40;
    /// Side of a big-rock cell.
    public static final int BIG = 192;
    /// Side of a field cell: each holds at most one field.
    public static final int FIELD = 1536;

    public static final double MAIN_INNER = 20_840;
    public static final double MAIN_OUTER = 27_680;
    private static final double MAIN_EDGE = 700;
    /// Kirkwood gaps: radii where the main belt thins out.
    private static final double[] KIRKWOOD = {22_790, 24_816, 25_611, 27_512};
    private static final double GAP = 150;

    private static final double TROJAN_ARC = Math.toRadians(13);
    /// Radial half-width of the Trojan swarms.
    private static final double TROJAN_DEPTH = 2_400;

    public static final double KUIPER_INNER = 130_000;
    public static final double KUIPER_OUTER = 185_000;
    private static final double KUIPER_EDGE = 4_000;
    private static final double PLUTINO = 157_000;

    /// Largest reach of a small and of a big rock.
    private static final double SMALL_REACH = 36;
    private static final double BIG_REACH = 80;

    /// Clearance kept between rocks and every body's surface.
    private static final double CLEAR = 450;

    // ---- rock materials ----

    /// Core materials, as returned by [core].
    public static final int CHONDRITE = 1;
    public static final int NICKEL_IRON = 2;
    public static final int CARBONACEOUS = 3;
    public static final int PALLASITE = 4;
    public static final int TROJAN_CRUST = 5;
    public static final int COMET_ICE = 6;
    public static final int METHANE_ICE = 7;
    public static final int NITROGEN_ICE = 8;
    /// Skin materials, as returned by [skin].
    public static final int BARE = 0;
    public static final int REGOLITH = 1;
    public static final int RED_REGOLITH = 2;
    public static final int THOLIN = 3;

    public enum Zone { VOID, MAIN, TROJAN, KUIPER, CLUSTER }

    public enum Kind { STONY, METAL, CARBON, PALLASITE, TROJAN, ICE }

    /// A field of rocks centred in one field cell: its shape, rock density, composition
    /// and drift, and maybe a buried cache.
    public record Field(
        int cellX, int cellZ, Zone zone,
        double x, double y, double z,
        double radius, double thick,
        float density,
        Kind main, Kind second, float mix,
        double driftX, double driftY, double driftZ,
        @Nullable Cache cache) {
        /// (1 - s)² over the field's ellipsoid: 1 at the centre, 0 at the edge and beyond.
        public double weight(double px, double py, double pz) {
            // Example: half the radius out in the plane gives s = 0.25 and a weight of 0.5625.
            double a = (px - x) / radius;
            double b = (pz - z) / radius;
            double c = (py - y) / thick;
            double s = a * a + c * c + b * b;
            if (s >= 1) return 0;
            double q = 1 - s;
            return q * q;
        }

        /// The field cell packed into a long.
        public long key() {
            // Same packing as the key in `field`; both must match.
            return ((long) cellX << 32) | (cellZ & 0xffff_ffffL);
        }
    }

    /// A buried cache: its variant, block position, the first layer above its centre
    /// that lies outside its shell, and the shell itself.
    public record Cache(int variant, int x, int floor, int z, Rock rock) {}

    /// One rock in block coordinates: a rotated ellipsoid with bumps, craters, cleavage
    /// planes and maybe a second lobe. `depth` is the scaled distance from the centre:
    /// below 1 inside, 1 on the skin.
    public static final class Rock {
        final double x, y, z;
        double reach;
        final boolean big;
        final Kind kind;
        final boolean heart;
        final double ia, ib, ic;
        final double m00, m01, m02, m10, m11, m12, m20, m21, m22;
        /// {ux, uy, uz, frequency, amplitude, phase} — surface waves.
        final double[] bumps;
        /// {ux, uy, uz, cos of the rim's reach, angular radius, depth} — craters.
        final double[] craters;
        /// Flat cleavage planes: {nx, ny, nz, distance}.
        double[] facets = NO_FACETS;
        /// The second lobe's offset and scale; no lobe while the scale is 0.
        double lobeX, lobeY, lobeZ, lobeScale;

        Rock(double x, double y, double z, double reach, boolean big, Kind kind, boolean heart,
            double ax, double ay, double az, double[] rotation, double[] bumps, double[] craters) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.reach = reach;
            this.big = big;
            this.kind = kind;
            this.heart = heart;
            ia = 1 / ax;
            ib = 1 / ay;
            ic = 1 / az;
            m00 = rotation[0];
            m01 = rotation[1];
            m02 = rotation[2];
            m10 = rotation[3];
            m11 = rotation[4];
            m12 = rotation[5];
            m20 = rotation[6];
            m21 = rotation[7];
            m22 = rotation[8];
            this.bumps = bumps;
            this.craters = craters;
        }

        public double x() { return x; }

        public double y() { return y; }

        public double z() { return z; }

        public double reach() { return reach; }

        public Kind kind() { return kind; }

        public boolean big() { return big; }

        public double depth(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            double lx = m00 * dx + m01 * dy + m02 * dz;
            double ly = m10 * dx + m11 * dy + m12 * dz;
            double lz = m20 * dx + m21 * dy + m22 * dz;
            double d = shape(lx, ly, lz);
            if (lobeScale <= 0) return d;
            // Union of the body and the lobe.
            return Math.min(d, shape((lx - lobeX) / lobeScale,
                (ly - lobeY) / lobeScale, (lz - lobeZ) / lobeScale));
        }

        private double shape(double px, double py, double pz) {
            double r = Math.sqrt(px * px + py * py + pz * pz);
            // The centre has depth 0; this avoids dividing by zero below.
            if (r < 1e-6) return 0;
            double ux = px / r, uy = py / r, uz = pz / r;
            double q = Math.sqrt(ux * ux * ia * ia + uy * uy * ib * ib + uz * uz * ic * ic);
            double s = 1;
            for (int i = 0; i < bumps.length; i += 6) {
                double angle = bumps[i + 3] * (ux * bumps[i] + uy * bumps[i + 1] + uz * bumps[i + 2])
                    + bumps[i + 5];
                s += bumps[i + 4] * Math.sin(angle);
            }
            for (int i = 0; i < craters.length; i += 6) {
                double cos = ux * craters[i] + uy * craters[i + 1] + uz * craters[i + 2];
                if (cos <= craters[i + 3]) continue;
                // Clamping to 1 keeps `acos` from NaN when rounding pushes `cos` past 1. The rim
                // test admits directions within 1.3 angular radii: the bowl fills `from` < 1 and
                // the swell falls from 0.35 × depth to 0 at 1.3.
                double from = Math.acos(Math.min(1, cos)) / craters[i + 4];
                // A bowl inside its rim, a smooth swell outside it.
                s += from < 1
                    ? -craters[i + 5] * (1 - from * from)
                    : craters[i + 5] * 0.35 * (1 - (from - 1) / 0.3);
            }
            // `q` is the inverse of the unbumped ellipsoid's radius along this direction and `s`
            // scales that radius, so `d` is 1 exactly on the bumped skin.
            double d = r * q / s;
            for (int i = 0; i < facets.length; i += 4) {
                // Beyond a plane counts as outside: the plane cuts the shape back.
                double plane = (px * ia * facets[i] + py * ib * facets[i + 1]
                    + pz * ic * facets[i + 2]) / facets[i + 3];
                if (plane > d) d = plane;
            }
            return d;
        }

        public float density(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > reach) return -1;
            double depth = depth(px, py, pz);
            // Positive inside the skin, negative outside; the centre, where depth is zero,
            // gets the full reach instead of a division by zero.
            double d = depth < 1e-6 ? reach : dist / depth - dist;
            return (float) Math.max(-1, Math.min(1, 0.5 * d));
        }
    }

    private static final double[] NO_FACETS = new double[0];

    /**
     * One instance per seed, kept for the life of the process.
     */
    private static final Map<Long, AsteroidField> BY_SEED = new ConcurrentHashMap<>();

    public static AsteroidField forSeed(long seed) {
        return BY_SEED.computeIfAbsent(seed, AsteroidField::new);
    }

    /// The asteroid seed of a level: the first draw of a legacy random seeded with the
    /// level seed.
    public static long seedOf(long levelSeed) {
        return new LegacyRandomSource(levelSeed).nextLong();
    }

    public static AsteroidField of(ServerLevel level) {
        return forSeed(seedOf(level.getSeed()));
    }

    private final long seed;
    private final Map<Long, Field> fields = new ConcurrentHashMap<>();

    private AsteroidField(long seed) {
        this.seed = seed;
    }

    private static double smooth(double t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return t * t * (3 - 2 * t);
    }

    /// Main-belt density, 0-1 in the plane.
    public static double main(double x, double z) {
        double r = Math.sqrt(x * x + z * z);
        if (r < MAIN_INNER - 10 || r > MAIN_OUTER + 10) return 0;
        double w = smooth((r - MAIN_INNER) / MAIN_EDGE)
            * smooth((MAIN_OUTER - r) / MAIN_EDGE);
        for (double k : KIRKWOOD) {
            double d = Math.abs(r - k);
            // Multiplies only within 300 blocks of a gap: down to 0.12 closer than 52.5, fully
            // back at 247.5. Example: 150 away gives 0.12 + 0.88 × 0.5 = 0.56.
            if (d < GAP * 2) w *= 0.12 + 0.88 * smooth((d - 52.5) / (GAP * 1.3));
        }
        return w;
    }

    private static final double JUPITER_ANGLE = Math.atan2(
        SpaceMap.JUPITER.center().z, SpaceMap.JUPITER.center().x);
    private static final double JUPITER_ORBIT = Math.hypot(
        SpaceMap.JUPITER.center().x, SpaceMap.JUPITER.center().z);
    /// The two Lagrange points, measured from Jupiter's bearing.
    private static final double[] LAGRANGE = {
        JUPITER_ANGLE + Math.PI / 3, JUPITER_ANGLE - Math.PI / 3,
    };

    /// Trojan density 0-1 in the plane: Jupiter's two swarms, densest at the points
    /// themselves and fading away along and across the orbit.
    public static double trojans(double x, double z) {
        double r = Math.sqrt(x * x + z * z);
        double ring = Math.abs(r - JUPITER_ORBIT) / TROJAN_DEPTH;
        if (ring >= 1) return 0;
        double theta = Math.atan2(z, x);
        double best = 0;
        for (double point : LAGRANGE) {
            double dt = Math.abs(Num.wrapRadians(theta - point)) / TROJAN_ARC;
            // An elliptic distance: 1 at 13° along the orbit or 2,400 across it. Example: 6.5° off
            // on the orbit gives s = 0.25 and smooth(0.75) ≈ 0.84.
            double s = dt * dt + ring * ring;
            if (s < 1) best = Math.max(best, smooth(1 - s));
        }
        return best;
    }

    /// Kuiper density 0-1: a thick ring beyond the gas giants, with a denser band of
    /// plutinos at 157,000.
    public static double kuiper(double x, double z) {
        double r = Math.sqrt(x * x + z * z);
        if (r < KUIPER_INNER - 10 || r > KUIPER_OUTER + 10) return 0;
        double base = smooth((r - KUIPER_INNER) / KUIPER_EDGE)
            * smooth((KUIPER_OUTER - r) / KUIPER_EDGE);
        double comb = smooth(1 - Math.abs(r - PLUTINO) / 5_000);
        // At 157,000 base and comb are both 1, giving 1.
        return Math.min(1, base * 0.7 + comb * 0.3);
    }

    public static Zone belt(double x, double z) {
        double m = main(x, z), t = trojans(x, z), k = kuiper(x, z);
        double max = Math.max(m, Math.max(t, k));
        if (max < 0.05) return Zone.VOID;
        // Ties go to MAIN, then TROJAN.
        return max == m ? Zone.MAIN : max == t ? Zone.TROJAN : Zone.KUIPER;
    }

    private static double layer(double y) {
        // 1 for |y| ≤ 135, 0 for |y| ≥ 175.
        return smooth((175 - Math.abs(y)) / 40);
    }

    private static boolean nearBody(double x, double y, double z, double pad) {
        for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            double reach = body.radius() + CLEAR + pad;
            // The ring's outer edge is scaled by the body's radius.
            if (body.ring() != null) reach = Math.max(reach, body.radius() * body.ring().outer() + 200 + pad);
            double dx = x - body.center().x, dy = y - body.center().y, dz = z - body.center().z;
            if (dx * dx + dy * dy + dz * dz < reach * reach) return true;
        }
        // Keep rocks off the stations too.
        return Stations.near(SpaceMap.SOLAR_SYSTEM, x, y, z, 150 + pad) != null;
    }

    // ======== pockets ========

    private static final Field NO_FIELD = new Field(0, 0, Zone.VOID, 0, 0, 0, 1, 1, 0,
        Kind.STONY, Kind.STONY, 0, 0, 0, 0, null);

    /// The field in a field cell, maybe. A pure function of seed and cell index, cached
    /// including absences.
    public @Nullable Field field(int cx, int cz) {
        // Same packing as `Field.key`.
        long key = ((long) cx << 32) | (cz & 0xffff_ffffL);
        // An absence is cached as the singleton, not null: ConcurrentHashMap throws on
        // null values.
        Field field = fields.get(key);
        if (field == null) {
            Field made = makeField(cx, cz);
            field = made != null ? made : NO_FIELD;
            // The whole cache is dropped instead of evicting: every entry is recomputed
            // identically. Two threads may both build the same cell; they produce equal fields, so
            // either put is fine.
            if (fields.size() > 8192) fields.clear();
            fields.put(key, field);
        }
        return field == NO_FIELD ? null : field;
    }

    private @Nullable Field makeField(int cx, int cz) {
        // The seed is XORed with a salt so a field's draws differ from the small rock draws of
        // cell (cx, 0, cz), which hash `mix(seed, cx, 0, cz)`. Draws below come in a fixed order:
        // adding, dropping or moving one changes every field of every existing seed.
        Dice d = new Dice(mix(seed ^ 0x5f3759dfL, cx, 0, cz));
        // Centred-ish, so the pocket lives inside its cell and its neighbours don't
        // all sit in one corner.
        double px = cx * (double) FIELD + 300 + d.next() * (FIELD - 600);
        double pz = cz * (double) FIELD + 300 + d.next() * (FIELD - 600);

        double m = main(px, pz), t = trojans(px, pz), k = kuiper(px, pz);
        double chance = 0.72 * m + 0.85 * t + 0.42 * k;
        // Ties go to MAIN, then TROJAN.
        Zone zone = m >= t && m >= k ? Zone.MAIN : t >= k ? Zone.TROJAN : Zone.KUIPER;
        // Outside the belts, a rare stray cluster.
        if (m + t + k < 0.05) {
            chance = 0.022;
            zone = Zone.CLUSTER;
        }
        if (d.next() >= chance) return null;

        double radius;
        float density;
        switch (zone) {
            case TROJAN -> {
                radius = 160 + 200 * d.next();
                density = (float) (0.50 + 0.20 * d.next());
            }
            case KUIPER -> {
                radius = 140 + 220 * d.next();
                density = (float) (0.30 + 0.16 * d.next());
            }
            case CLUSTER -> {
                // Small, dense clusters.
                radius = 100 + 150 * d.next();
                density = (float) (0.50 + 0.20 * d.next());
            }
            default -> {
                double u = d.next();
                radius = 110 + 220 * u * u;
                density = (float) (0.42 + 0.22 * d.next());
            }
        }
        // Pockets are flat discs in the orbital plane.
        double thick = 45 + 55 * d.next();
        // thick is 45 to 100, so the centre sits within ±(170 − thick): ±70 for the thickest
        // pockets, ±125 for the thinnest.
        double py = (d.next() * 2 - 1) * (170 - thick);
        if (nearBody(px, py, pz, radius)) return null;

        // Composition: a main and a second kind, by zone.
        Kind main, second = Kind.STONY;
        double u = d.next();
        switch (zone) {
            case TROJAN -> {
                main = u < 0.72 ? Kind.TROJAN : Kind.CARBON;
                second = Kind.CARBON;
            }
            case KUIPER -> {
                main = Kind.ICE;
                second = Kind.CARBON;
            }
            case CLUSTER -> {
                main = u < 0.28 ? Kind.STONY : u < 0.48 ? Kind.METAL
                    : u < 0.66 ? Kind.CARBON : u < 0.8 ? Kind.PALLASITE : Kind.ICE;
                second = main == Kind.PALLASITE ? Kind.METAL : Kind.STONY;
            }
            default -> {
                double carbon = 0.08 + 0.7 * smooth((Math.hypot(px, pz) - 22_500) / 4_000);
                if (u < 0.06) {
                    main = Kind.PALLASITE;
                    second = Kind.METAL;
                } else if (u < 0.20) {
                    main = Kind.METAL;
                } else {
                    main = d.next() < carbon ? Kind.CARBON : Kind.STONY;
                    second = main == Kind.CARBON ? Kind.STONY : Kind.METAL;
                }
            }
        }
        float mix = (float) (0.62 + 0.28 * d.next());

        double speed, dx, dz;
        if (zone == Zone.CLUSTER) {
            // Clusters drift any way.
            double a = d.next() * Math.PI * 2;
            speed = 0.6 + 2.4 * d.next();
            dx = Math.cos(a);
            dz = Math.sin(a);
        } else {
            // Belt pockets drift roughly along their orbit, faster further in.
            double r = Math.hypot(px, pz);
            speed = 2.6 * Math.sqrt(MAIN_INNER / r) * (0.8 + 0.4 * d.next());
            dx = -pz / r;
            dz = px / r;
            double bend = (d.next() - 0.5) * 0.5;
            double nx = dx * Math.cos(bend) - dz * Math.sin(bend);
            dz = dx * Math.sin(bend) + dz * Math.cos(bend);
            dx = nx;
        }
        double dy = (d.next() - 0.5) * 0.3;

        Field base = new Field(cx, cz, zone, px, py, pz, radius, thick, density,
            main, second, mix, dx * speed, dy, dz * speed, null);
        // Some pockets carry a buried cache.
        double cacheChance = switch (zone) {
            case TROJAN -> 0.50;
            case KUIPER -> 0.45;
            case CLUSTER -> 0.70;
            default -> 0.40;
        };
        if (d.next() < cacheChance) base = withCache(base, d);
        return base;
    }

    /// Buries a cache somewhere inside the pocket: an ellipsoid shell, with `floor` the
    /// first layer above its centre that lies outside the shell.
    private Field withCache(Field p, Dice d) {
        double a = d.next() * Math.PI * 2;
        double off = p.radius() * (0.15 + 0.30 * d.next());
        double cx = Math.floor(p.x() + Math.cos(a) * off) + 0.5;
        double cz = Math.floor(p.z() + Math.sin(a) * off) + 0.5;
        double cy = Math.floor(p.y()) + 0.5;
        double hx = 11 + 3 * d.next(), hy = 7.5 + 1.5 * d.next(), hz = 10 + 3 * d.next();
        // Metal and pallasite pockets hold stony caches.
        Kind kind = p.main() == Kind.PALLASITE || p.main() == Kind.METAL ? Kind.STONY : p.main();
        double[] id = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        // The reach is 12% beyond the longest half-axis plus one block, covering the single 6%
        // bump.
        Rock shape = new Rock(cx, cy, cz, Math.max(hx, Math.max(hy, hz)) * 1.12 + 1,
            false, kind, false, hx, hy, hz, id, new double[]{0.6, -0.8, 0, 2, 0.06, d.next() * 6},
            new double[0]);
        // Walk up from the centre to the first layer outside the shell.
        int floor = (int) Math.floor(cy);
        while (floor < cy + hy + 3 && shape.depth(cx, floor + 0.5, cz) < 1) floor++;
        return new Field(p.cellX(), p.cellZ(), p.zone(), p.x(), p.y(), p.z(),
            p.radius(), p.thick(), p.density(), p.main(), p.second(), p.mix(),
            p.driftX(), p.driftY(), p.driftZ(),
            new Cache((int) (d.next() * 3), (int) Math.floor(cx), floor, (int) Math.floor(cz), shape));
    }

    /// Every pocket whose centre is within `radius` of a horizontal point.
    public List<Field> fieldsNear(double x, double z, double radius) {
        List<Field> out = new ArrayList<>();
        int cx0 = (int) Math.floor((x - radius - 400) / FIELD);
        int cx1 = (int) Math.floor((x + radius + 400) / FIELD);
        int cz0 = (int) Math.floor((z - radius - 400) / FIELD);
        int cz1 = (int) Math.floor((z + radius + 400) / FIELD);
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                Field f = field(cx, cz);
                if (f != null && Math.hypot(f.x() - x, f.z() - z) <= radius) out.add(f);
            }
        }
        return out;
    }

    /// Whether a rock of this reach at this point would come too close to a cache.
    private boolean nearCache(double x, double y, double z, double reach) {
        int cx = (int) Math.floor(x / FIELD), cz = (int) Math.floor(z / FIELD);
        for (int ix = -1; ix <= 1; ix++) {
            for (int iz = -1; iz <= 1; iz++) {
                Field f = field(cx + ix, cz + iz);
                Cache c = f == null ? null : f.cache();
                if (c == null) continue;
                double dx = x - (c.x() + 0.5), dy = y - (c.floor() + 6), dz = z - (c.z() + 0.5);
                double limit = reach + 11;
                if (dx * dx + dy * dy + dz * dz < limit * limit) return true;
            }
        }
        return false;
    }

    /// The pocket whose column a point lies in: among the 3×3 neighbouring cells, the one
    /// whose centre is nearest relative to its radius, if the point is within that radius.
    private @Nullable Field columnField(double x, double z) {
        int cx = (int) Math.floor(x / FIELD), cz = (int) Math.floor(z / FIELD);
        Field best = null;
        // Starts at 1 so only a pocket whose radius covers the point can win.
        double bestDist = 1;
        for (int ix = -1; ix <= 1; ix++) {
            for (int iz = -1; iz <= 1; iz++) {
                Field f = field(cx + ix, cz + iz);
                if (f == null) continue;
                double rel = Math.hypot(f.x() - x, f.z() - z) / f.radius();
                if (rel < bestDist) {
                    bestDist = rel;
                    best = f;
                }
            }
        }
        return best;
    }

    /// What the pockets near a point say: their density-weighted sum, and the strongest
    /// one with its weight. Rock existence is decided by the sum, rock kind by the
    /// strongest pocket.
    private record Influence(double sum, @Nullable Field strongest, double weight) {}

    private Influence influence(double x, double y, double z) {
        int cx = (int) Math.floor(x / FIELD), cz = (int) Math.floor(z / FIELD);
        double sum = 0;
        Field strongest = null;
        double w = 0;
        for (int ix = -1; ix <= 1; ix++) {
            for (int iz = -1; iz <= 1; iz++) {
                Field f = field(cx + ix, cz + iz);
                if (f == null) continue;
                double pw = f.weight(x, y, z);
                if (pw <= 0) continue;
                sum += f.density() * pw;
                if (pw > w) {
                    w = pw;
                    strongest = f;
                }
            }
        }
        return new Influence(sum, strongest, w);
    }

    /// The class of a point: a cluster if it lies in one of the 3×3 neighbouring cells'
    /// clusters, otherwise whatever belt it is in.
    public Zone zone(double x, double z) {
        int cx = (int) Math.floor(x / FIELD), cz = (int) Math.floor(z / FIELD);
        for (int ix = -1; ix <= 1; ix++) {
            for (int iz = -1; iz <= 1; iz++) {
                Field f = field(cx + ix, cz + iz);
                if (f != null && f.zone() == Zone.CLUSTER
                    && Math.hypot(f.x() - x, f.z() - z) < f.radius() * 1.15) return Zone.CLUSTER;
            }
        }
        return belt(x, z);
    }

    // ======== rocks ========

    /// One key per rock cell, small and big cells told apart by bit 0.
    private static long cellKey(int x, int y, int z, boolean big) {
        // Keeps the low 22 bits of x at bits 42–63, the low 22 bits of z at 20–41 and the low 19
        // bits of y at 1–19.
        return ((long) (x & 0x3f_ffff) << 42) | ((long) (z & 0x3f_ffff) << 20)
            | ((long) (y & 0x7_ffff) << 1) | (big ? 1 : 0);
    }

    /// Per-thread caches: worldgen asks from several threads at once.
    private final ThreadLocal<Long2ObjectOpenHashMap<Rock>> rocks =
        ThreadLocal.withInitial(Long2ObjectOpenHashMap::new);
    private final ThreadLocal<Probe> probes = ThreadLocal.withInitial(Probe::new);

    /// The rock living in a rock cell, maybe. Pure function of the cell index and the
    /// density the pockets report for somewhere inside it.
    public @Nullable Rock rock(int cx, int cy, int cz, boolean big) {
        Long2ObjectOpenHashMap<Rock> cache = rocks.get();
        long key = cellKey(cx, cy, cz, big);
        Rock found = cache.get(key);
        if (found == null) {
            Rock made = makeRock(cx, cy, cz, big);
            found = made != null ? made : NONE;
            // Cleared wholesale once past 6,000 cells; rocks are rebuilt identically on the next
            // ask.
            if (cache.size() > 6_000) cache.clear();
            cache.put(key, found);
        }
        return found == NONE ? null : found;
    }

    /// Marks a cell without a rock in the cache, so absences are cached too.
    private static final Rock NONE = new Rock(0, 0, 0, 0, false, Kind.STONY, false,
        1, 1, 1, new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, new double[0], new double[0]);

    private @Nullable Rock makeRock(int cx, int cy, int cz, boolean big) {
        int cell = big ? BIG : CELL;
        // Existence is decided from the cell's centre before the rock's own position is drawn.
        double px = (cx + 0.5) * cell, pz = (cz + 0.5) * cell;
        double py;
        @Nullable Field column = null;
        if (big) {
            // Big rocks only live in a pocket's column, at its height.
            column = columnField(px, pz);
            if (column == null) return null;
            py = column.y();
        } else {
            py = BOTTOM + (cy + 0.5) * cell;
            // Only reachable for layers `gather` never asks for; `rock` is public.
            if (py < BOTTOM || py > TOP) return null;
        }
        Influence at = influence(px, py, pz);
        double density;
        if (big) {
            density = 0.6 * at.weight();
        } else {
            // Thin scatter across the belts in the rock layer, plus what the pockets add.
            double ambient = 0.03 * main(px, pz) + 0.05 * trojans(px, pz) + 0.012 * kuiper(px, pz);
            // Example: the middle of the main belt alone gives 0.03, about 3% of cells; a pocket
            // of density 0.5 at full weight adds 0.675.
            density = Math.min(0.78, ambient * layer(py) + at.sum() * 1.35);
        }
        // The third index is even for small cells and odd for big ones, so a big and a small cell
        // with the same indices never share a hash.
        long h = mix(seed, cx, cy * 2 + (big ? 1 : 0), cz);
        Dice d = new Dice(h);
        if (density <= 0 || d.next() >= density) return null;
        if (nearBody(px, py, pz, cell)) return null;

        // Size: mostly small rocks in small cells, boulders in big ones.
        double r;
        // Big rocks 24 to 40; small ones 3 to 16, grown up to 1.35× deep in a pocket.
        if (big) r = 24 + 16 * d.next();
        else {
            double u = d.next();
            r = (3 + 13 * u * u) * (1 + 0.35 * at.weight());
        }
        double ax = r, ay = r * (0.5 + 0.5 * d.next()), az = r * (0.5 + 0.5 * d.next());
        double[] rotation = rotation(d);

        // Bumps: four broad ones, plus six fine ones on rocks big enough to carry them.
        int broad = 4, detail = r > 5 ? 6 : 0;
        double[] bumps = new double[(broad + detail) * 6];
        double budget = 0;
        for (int i = 0; i < broad + detail; i++) {
            boolean fine = i >= broad;
            double[] u = direction(d);
            bumps[i * 6] = u[0];
            bumps[i * 6 + 1] = u[1];
            bumps[i * 6 + 2] = u[2];
            bumps[i * 6 + 3] = (fine ? 5 + 6 * d.next() : 1.5 + 2.2 * d.next()) * Math.PI / 2;
            // Fine bumps stay shallow, and shallower still on bigger rocks.
            bumps[i * 6 + 4] = fine ? Math.min(0.045, 0.9 / r) * (0.5 + 0.5 * d.next())
                : big ? 0.04 + 0.06 * d.next() : 0.05 + 0.09 * d.next();
            bumps[i * 6 + 5] = d.next() * Math.PI * 2;
            budget += bumps[i * 6 + 4];
        }
        // Craters: several on a boulder, a few on a mid-sized rock, none on a pebble.
        int pockmarks = big ? 3 + (int) (d.next() * 3) : r > 6 ? 1 + (int) (d.next() * 3) : 0;
        double[] craters = new double[pockmarks * 6];
        for (int i = 0; i < pockmarks; i++) {
            double[] u = direction(d);
            double size = 0.22 + 0.33 * d.next();
            craters[i * 6] = u[0];
            craters[i * 6 + 1] = u[1];
            craters[i * 6 + 2] = u[2];
            craters[i * 6 + 3] = Math.cos(size * 1.3);
            craters[i * 6 + 4] = size;
            craters[i * 6 + 5] = 0.12 + 0.18 * d.next();
        }

        // `budget` sums the bump amplitudes, which bound how far bumps push `s` above 1, and ay
        // and az are at most r. Example: r = 10, budget 0.5 gives 10 × 1.56 + 1 = 16.6. The cap
        // must stay at the `gather` slack, or rocks reaching past it are missed.
        double reach = Math.min(big ? BIG_REACH : SMALL_REACH, r * (1 + budget + 0.06) + 1);
        // Keep the rock's reach inside its cell where it fits.
        double inCell = Math.min(reach, cell / 2.0);
        px = cx * (double) cell + inCell + d.next() * (cell - 2 * inCell);
        if (column != null) {
            // Big rocks scatter around their pocket's height, kept inside the band.
            py = Mth.clamp(column.y() + (d.next() - 0.5) * column.thick() * 0.8,
                BOTTOM + reach, TOP - reach);
        } else {
            py = BOTTOM + cy * (double) cell + inCell + d.next() * (cell - 2 * inCell);
        }
        pz = cz * (double) cell + inCell + d.next() * (cell - 2 * inCell);

        if (nearCache(px, py, pz, reach)) return null;
        Kind kind = kind(at, px, pz, d);
        // Some stony and carbon rocks get a heart of another material.
        boolean heart = !big && r > 7
            && d.next() < (kind == Kind.STONY ? 0.22 : kind == Kind.CARBON ? 0.30 : 0);
        Rock rock = new Rock(px, py, pz, reach, big, kind, heart, ax, ay, az,
            rotation, bumps, craters);
        // Cleavage planes: they can only cut the shape back, never grow it.
        int planes = big ? 3 + (int) (d.next() * 4) : r > 6 ? 2 + (int) (d.next() * 3)
            : 1 + (int) (d.next() * 3);
        rock.facets = new double[planes * 4];
        for (int i = 0; i < planes; i++) {
            double[] u = direction(d);
            rock.facets[i * 4] = u[0];
            rock.facets[i * 4 + 1] = u[1];
            rock.facets[i * 4 + 2] = u[2];
            rock.facets[i * 4 + 3] = 0.70 + 0.25 * d.next();
        }
        // Some mid-sized rocks get a second lobe, and a reach that covers it.
        if (!big && r > 5 && r < 14 && d.next() < 0.24) {
            double[] u = direction(d);
            double off = r * (0.8 + 0.25 * d.next());
            rock.lobeX = u[0] * off;
            // Lobe offsets are in the rock's rotated frame, flattened vertically; the lobe is
            // scaled 0.45 to 0.75.
            rock.lobeY = u[1] * off * 0.6;
            rock.lobeZ = u[2] * off;
            rock.lobeScale = 0.45 + 0.3 * d.next();
            // Still capped at SMALL_REACH so the small-cell slack in `gather` covers the lobe.
            rock.reach = Math.min(SMALL_REACH,
                Math.max(rock.reach, off + r * rock.lobeScale * (1 + budget + 0.06) + 1));
        }
        return rock;
    }

    private static Kind kind(Influence at, double x, double z, Dice d) {
        if (at.strongest() != null) {
            double u = d.next();
            // Example: mix 0.8 at full weight gives the main kind 80% of the time, the second 10%,
            // and the rest falls through to the background with a fresh draw.
            if (u < at.strongest().mix() * (0.55 + 0.45 * at.weight())) return at.strongest().main();
            if (u < 0.9) return at.strongest().second();
        }
        double t = trojans(x, z), k = kuiper(x, z);
        double u = d.next();
        // Background composition by what the belt holds.
        if (k > 0.05) return u < 0.85 ? Kind.ICE : Kind.CARBON;
        if (t > 0.05) return u < 0.65 ? Kind.TROJAN : u < 0.95 ? Kind.CARBON : Kind.METAL;
        double carbon = 0.08 + 0.7 * smooth((Math.hypot(x, z) - 22_500) / 4_000);
        return u < 0.10 ? Kind.METAL : u < 0.10 + carbon ? Kind.CARBON : Kind.STONY;
    }

    /// Every rock whose reach box touches a world-AABB. Small rocks come from the small
    /// cells the range touches; big rocks and caches only where a pocket is near.
    public void rocksIn(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
        Consumer<Rock> out) {
        // 80 is BIG_REACH: nothing, not even a clamped big rock, reaches further outside the band.
        if (maxY < BOTTOM - 80 || minY > TOP + 80) return;
        // Whether the range's centre or corners touch any belt.
        double cx0 = (minX + maxX) / 2, cz0 = (minZ + maxZ) / 2;
        // Any nonzero density counts, and only the centre and two opposite corners are sampled.
        boolean belt = main(cx0, cz0) + trojans(cx0, cz0) + kuiper(cx0, cz0) > 0;
        if (!belt) {
            belt = main(minX, minZ) + main(maxX, maxZ)
                + trojans(minX, minZ) + trojans(maxX, maxZ)
                + kuiper(minX, minZ) + kuiper(maxX, maxZ) > 0;
        }
        // Whether any pocket, grown by a big rock's reach, overlaps the range.
        boolean column = false;
        int rx0 = (int) Math.floor((minX - 400) / FIELD), rx1 = (int) Math.floor((maxX + 400) / FIELD);
        int rz0 = (int) Math.floor((minZ - 400) / FIELD), rz1 = (int) Math.floor((maxZ + 400) / FIELD);
        // The `!column` test ends the outer loop once the inner `break` has found a pocket.
        for (int cx = rx0; cx <= rx1 && !column; cx++) {
            for (int cz = rz0; cz <= rz1; cz++) {
                Field f = field(cx, cz);
                if (f != null && minX - BIG_REACH < f.x() + f.radius()
                    && maxX + BIG_REACH > f.x() - f.radius()
                    && minZ - BIG_REACH < f.z() + f.radius()
                    && maxZ + BIG_REACH > f.z() - f.radius()) {
                    column = true;
                    break;
                }
            }
        }
        if (!belt && !column) return;
        gather(CELL, false, SMALL_REACH, minX, minY, minZ, maxX, maxY, maxZ, out);
        if (column) {
            gather(BIG, true, BIG_REACH, minX, minY, minZ, maxX, maxY, maxZ, out);
            // Caches are stored with their pockets, not in rock cells.
            for (int cx = rx0; cx <= rx1; cx++) {
                for (int cz = rz0; cz <= rz1; cz++) {
                    Field f = field(cx, cz);
                    if (f == null || f.cache() == null) continue;
                    Rock r = f.cache().rock();
                    if (r.x + r.reach >= minX && r.x - r.reach <= maxX
                        && r.y + r.reach >= minY && r.y - r.reach <= maxY
                        && r.z + r.reach >= minZ && r.z - r.reach <= maxZ) out.accept(r);
                }
            }
        }
    }

    private void gather(int cell, boolean big, double slack, double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ, Consumer<Rock> out) {
        int x0 = (int) Math.floor((minX - slack) / cell), x1 = (int) Math.floor((maxX + slack) / cell);
        // Small cells are clamped to the band; big cells have a single layer.
        int y0 = big ? 0 : Math.max(0, (int) Math.floor((minY - slack - BOTTOM) / cell));
        // (TOP − BOTTOM) / 40 = 9, so small layers are 0 to 9; layer 9's centre, 188, still lies
        // in the band.
        int y1 = big ? 0 : Math.min((TOP - BOTTOM) / cell, (int) Math.floor((maxY + slack - BOTTOM) / cell));
        int z0 = (int) Math.floor((minZ - slack) / cell), z1 = (int) Math.floor((maxZ + slack) / cell);
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                for (int cy = y0; cy <= y1; cy++) {
                    Rock r = rock(cx, cy, cz, big);
                    if (r == null) continue;
                    if (r.x + r.reach < minX || r.x - r.reach > maxX
                        || r.y + r.reach < minY || r.y - r.reach > maxY
                        || r.z + r.reach < minZ || r.z - r.reach > maxZ) continue;
                    out.accept(r);
                }
            }
        }
    }

    /// Fills a density buffer with the highest rock density at each sample of a volume.
    public void fill(DensityBuffer slice, DensityVolume volume) {
        // Empty by default; rocks only raise it.
        slice.fill(-1);
        int originX = volume.minBlockX(), originY = volume.minBlockY(), originZ = volume.minBlockZ();
        int stepX = volume.stepBlockX(), stepY = volume.stepBlockY(), stepZ = volume.stepBlockZ();
        rocksIn(originX, originY, originZ, volume.maxBlockX(), volume.maxBlockY(), volume.maxBlockZ(), r -> {
            // Only sample the points inside the rock's reach box.
            int ix0 = Math.max(0, ceilDiv((int) Math.floor(r.x - r.reach) - originX, stepX));
            int ix1 = Math.min(volume.sizeX() - 1, Math.floorDiv((int) Math.ceil(r.x + r.reach) - originX, stepX));
            int iy0 = Math.max(0, ceilDiv((int) Math.floor(r.y - r.reach) - originY, stepY));
            int iy1 = Math.min(volume.sizeY() - 1, Math.floorDiv((int) Math.ceil(r.y + r.reach) - originY, stepY));
            int iz0 = Math.max(0, ceilDiv((int) Math.floor(r.z - r.reach) - originZ, stepZ));
            int iz1 = Math.min(volume.sizeZ() - 1, Math.floorDiv((int) Math.ceil(r.z + r.reach) - originZ, stepZ));
            for (int ix = ix0; ix <= ix1; ix++) {
                double bx = originX + ix * stepX + 0.5;
                for (int iz = iz0; iz <= iz1; iz++) {
                    double bz = originZ + iz * stepZ + 0.5;
                    // Adds `iy` to the index of (ix, 0, iz), so this relies on consecutive y
                    // samples being adjacent in the buffer.
                    int base = volume.indexUnchecked(ix, 0, iz);
                    for (int iy = iy0; iy <= iy1; iy++) {
                        float density = r.density(bx, originY + iy * stepY + 0.5, bz);
                        // −1 means untouched, so only a real rock value can raise a sample; the
                        // highest rock wins where rocks overlap.
                        if (density > -1 && density > slice.get(base + iy)) slice.set(base + iy, density);
                    }
                }
            }
        });
    }

    private static int ceilDiv(int value, int step) {
        // Ceiling division for negative values too: −7 / 4 gives −1, 7 / 4 gives 2.
        return -Math.floorDiv(-value, step);
    }

    /// The highest rock density at one block.
    public float densityAt(int x, int y, int z) {
        double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
        float[] best = {-1};
        rocksIn(px, py, pz, px, py, pz, r -> best[0] = Math.max(best[0], r.density(px, py, pz)));
        return best[0];
    }

    /// The zone as a float code.
    public static float zoneCode(Zone zone) {
        // Codes are evenly spaced 0.8 apart around 0.
        return switch (zone) {
            case VOID -> -1.6f;
            case MAIN -> -0.8f;
            case TROJAN -> 0;
            case KUIPER -> 0.8f;
            case CLUSTER -> 1.6f;
        };
    }

    // ======== per-block probes ========

    /// The rock with the lowest depth at a block, and that depth; 2 with no rock. Each
    /// thread keeps the answer for the last block it asked about.
    public static final class Probe {
        int x = Integer.MIN_VALUE, y, z;
        @Nullable Rock rock;
        double depth;

        public @Nullable Rock rock() { return rock; }

        public double depth() { return depth; }
    }

    public Probe probe(int x, int y, int z) {
        Probe p = probes.get();
        // `x` starts at Integer.MIN_VALUE so the first call on a thread always misses. The
        // returned probe is shared and mutable: the next probe on the same thread overwrites it,
        // so `core` and `skin` for one block evaluate the rocks once.
        if (p.x == x && p.y == y && p.z == z) return p;
        p.x = x;
        p.y = y;
        p.z = z;
        p.rock = null;
        p.depth = 2;
        double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
        rocksIn(px, py, pz, px, py, pz, r -> {
            double depth = r.depth(px, py, pz);
            if (depth < p.depth) {
                p.depth = depth;
                p.rock = r;
            }
        });
        return p;
    }

    /// The core material at a block inside a rock, or 0 where there is no rock.
    public int core(int x, int y, int z) {
        Probe p = probe(x, y, z);
        // Depth 1 and beyond is outside every rock.
        if (p.rock == null || p.depth >= 1) return 0;
        double depth = p.depth;
        Rock r = p.rock;
        if (r.big)
            return switch (r.kind) {
                case CARBON -> depth < 0.3 ? COMET_ICE : CARBONACEOUS;
                case TROJAN -> depth > 0.82 ? TROJAN_CRUST : CARBONACEOUS;
                case ICE -> depth < 0.4 ? COMET_ICE : depth < 0.7 ? METHANE_ICE : NITROGEN_ICE;
                default -> depth < 0.38 ? NICKEL_IRON : depth < 0.52 ? PALLASITE : CHONDRITE;
            };
        return switch (r.kind) {
            case STONY -> r.heart && depth < 0.3 ? NICKEL_IRON : CHONDRITE;
            case METAL -> NICKEL_IRON;
            case CARBON -> r.heart && depth < 0.32 ? COMET_ICE : CARBONACEOUS;
            case PALLASITE -> depth < 0.3 ? NICKEL_IRON : PALLASITE;
            case TROJAN -> depth > 0.78 ? TROJAN_CRUST : CARBONACEOUS;
            case ICE -> depth < 0.42 ? COMET_ICE : depth < 0.72 ? METHANE_ICE : NITROGEN_ICE;
        };
    }

    /// The skin material of the rock nearest a block, or BARE where there is none.
    public int skin(int x, int y, int z) {
        // Takes the lowest-depth rock even where that depth is 1 or more.
        Rock r = probe(x, y, z).rock;
        if (r == null) return BARE;
        return switch (r.kind) {
            case STONY, METAL, PALLASITE -> REGOLITH;
            case CARBON -> BARE;
            case TROJAN -> RED_REGOLITH;
            case ICE -> THOLIN;
        };
    }

    // ======== determinism ========

    /// SplitMix64 draws in [0, 1).
    static final class Dice {
        private long state;

        Dice(long seed) {
            this.state = seed;
        }

        double next() {
            state += 0x9e3779b97f4a7c15L;
            long z = state;
            z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
            z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
            z ^= z >>> 31;
            // The top 53 bits scaled by 2⁻⁵³, so never 1.
            return (z >>> 11) * 0x1.0p-53;
        }
    }

    static long mix(long a, long b, long c, long d) {
        // Java binds `*` before `^`, so each index is multiplied by its own constant before the
        // three are XORed into `a`; swapping the index order changes every hash.
        long h = a ^ b * 0x9e3779b97f4a7c15L ^ c * 0xc2b2ae3d27d4eb4fL ^ d * 0x165667b19e3779f9L;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    private static double[] direction(Dice d) {
        // A uniform z with a uniform angle gives a direction uniform on the sphere.
        double z = d.next() * 2 - 1, t = d.next() * Math.PI * 2, s = Math.sqrt(1 - z * z);
        return new double[]{s * Math.cos(t), s * Math.sin(t), z};
    }

    /// Shoemake: a uniform unit quaternion, as a rotation matrix.
    private static double[] rotation(Dice d) {
        double u = d.next(), v = d.next() * Math.PI * 2, w = d.next() * Math.PI * 2;
        double a = Math.sqrt(1 - u), b = Math.sqrt(u);
        double x = a * Math.sin(v), y = a * Math.cos(v);
        double z = b * Math.sin(w), wq = b * Math.cos(w);
        // Row-major; `depth` applies the rows to a world offset to get local coordinates.
        return new double[]{
            1 - 2 * (y * y + z * z), 2 * (x * y - z * wq), 2 * (x * z + y * wq),
            2 * (x * y + z * wq), 1 - 2 * (x * x + z * z), 2 * (y * z - x * wq),
            2 * (x * z - y * wq), 2 * (y * z + x * wq), 1 - 2 * (x * x + y * y),
        };
    }
}
