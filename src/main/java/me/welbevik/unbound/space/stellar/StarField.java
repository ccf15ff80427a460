/*
 * Builds one set of procedural bodies per star place and answers density, solidity and matter-id
 * queries for world points against them. The first call to of for a place id runs the constructor.
 * The constructor lays out bodies itself for two places and through the layout helpers for the
 * rest. It then buckets every body into a square grid of 64-block columns by its reach. The point
 * queries find the place for a column, take that grid cell's bodies, and keep the highest density,
 * or the highest matter id among bodies with positive density. fill does the same over a sampled
 * volume, visiting only samples within each body's reach, and wind scans every body for one that
 * shadows the point from the wind source.
 */
package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Instances are only created through of, which caches one per place id and shares it across
 * callers.
 */
public final class StarField {

    /**
     * Matter ids returned by Body.matter. Callers start from 0 and keep the maximum, so where
     * bodies overlap the higher id wins; CASKET, at 9, overrides everything.
     */
    public static final int HAZE = 1;
    public static final int VEIL = 2;
    public static final int ICE = 3;
    public static final int FROST = 4;
    public static final int EMBER = 5;
    public static final int DUST = 6;
    public static final int GLOW = 7;
    public static final int SEED = 8;
    public static final int CASKET = 9;
    /** Matter ids for the eroded rim of haze and veil wisps. */
    public static final float HAZE_RIM = 0.3F;
    /**
     * Both rim ids lie between 0 and 1, so any whole-numbered id from another overlapping body
     * outranks a rim, while a rim still beats the empty value 0.
     */
    public static final float VEIL_RIM = 0.15F;
    /**
     * Used twice in Body.matter: as an inner ellipsoid bound on q for haze frost spots, and as the
     * density level below which a haze or veil sample counts as eroded rim.
     */
    private static final double RIM = 0.3;
    /** Coarse grid so a column only tests the handful of bodies near it. */
    private static final int CELL = 64;

    /**
     * Chooses the shape and matter rules in Body.density and Body.matter. TORUS, KNOT, PULSAR and
     * DWARF are handed to DeepBodies, PANEL to Swarm, and SHARD and MAGNETAR to Magnetar.
     */
    public enum Kind {
        WISP,
        ROCK,
        SISTER,
        RING,
        PROPLYD,
        COCOON,
        ORB,
        KNOT,
        DWARF,
        PULSAR,
        TORUS,
        PANEL,
        MAGNETAR,
        SHARD
    }

    /**
     * One body. Gas bodies are rotated ellipsoids eroded by noise. Axes {@code a}, {@code b},
     * {@code c} are mutually orthogonal; {@link #density} projects onto them.
     */
    public static final class Body {
        public final Kind kind;
        public final double x;
        public final double y;
        public final double z;
        /** World-space bounding radius; samples beyond it are never tested. */
        public final double reach;
        /** Radius; for rings the outer radius. */
        public final double size;
        /**
         * Unit axis a, the normalized constructor vector; the b and c fields below complete an
         * orthonormal frame built from it.
         */
        public final double ax;
        public final double ay;
        public final double az;
        final double bx;
        final double by;
        final double bz;
        final double cx;
        final double cy;
        final double cz;
        /** Gas: semi-axis b. */
        public final double second;
        /** Gas: semi-axis c. */
        final double third;
        /** Base matter id. */
        final int matter;
        final long seed;
        /**
         * Per-body offsets in [0, 512) added to noise coordinates, so two bodies of the same shape
         * get different noise; the same seed always gives the same offsets.
         */
        final double sx;
        final double sy;
        final double sz;

        /**
         * Builds the frame by crossing a with a helper vector to get b, then a with b to get c.
         * For a = (0,1,0) the helper is (1,0,0), giving b = (0,0,-1) and c = (-1,0,0).
         */
        Body(Kind kind, Vec3 at, double reach, double size, Vec3 a, double second, double third,
             int matter, long seed) {
            this.kind = kind;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            this.reach = reach;
            this.size = size;
            Vec3 aa = a.normalize();
            // A nearly vertical axis switches the helper to X, because crossing with a
            // near-parallel Y vector would give a near-zero vector to normalize.
            Vec3 aux = Math.abs(aa.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 bb = aa.cross(aux).normalize();
            Vec3 cc = aa.cross(bb).normalize();
            this.ax = aa.x;
            this.ay = aa.y;
            this.az = aa.z;
            this.bx = bb.x;
            this.by = bb.y;
            this.bz = bb.z;
            this.cx = cc.x;
            this.cy = cc.y;
            this.cz = cc.z;
            this.second = second;
            this.third = third;
            this.matter = matter;
            this.seed = seed;
            // Seeded from the body's own seed, so the offsets are reproducible and do not depend
            // on how many other bodies came first.
            java.util.Random r = new java.util.Random(seed);
            this.sx = r.nextDouble() * 512.0;
            this.sy = r.nextDouble() * 512.0;
            this.sz = r.nextDouble() * 512.0;
        }

        public Vec3 center() {
            return new Vec3(x, y, z);
        }

        public Vec3 axis() {
            return new Vec3(ax, ay, az);
        }

        /** Y of the casket block above the Sister. */
        public int casketY() {
            // The casket sits two blocks above the block holding the sphere's top. For y = 100.4
            // and size 34 that is floor(134.4) + 2 = 136; pedestal builds its column and posts
            // below this layer.
            return Mth.floor(y + size) + 2;
        }

        /** Density above iso-value for one sample. */
        float density(double px, double py, double pz) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Shared early reject for every kind. Callers read -1 as outside, so any part of a
            // shape beyond reach is clipped.
            if (d2 > reach * reach) {
                return -1;
            }
            switch (kind) {
                case WISP -> {
                    // Projects the offset onto the body frame. q is the normalized ellipsoid
                    // distance, 1 on the surface with semi-axes size, second and third.
                    double a = dx * ax + dy * ay + dz * az;
                    double b = dx * bx + dy * by + dz * bz;
                    double c = dx * cx + dy * cy + dz * cz;
                    double q = (a * a) / (size * size) + (b * b) / (second * second) + (c * c) / (third * third);
                    // The shell slightly over-reaches the cores; erosion then carves it open.
                    if (q > 1.35) {
                        return -1;
                    }
                    // The low frequency along a and higher ones across it stretch the erosion into
                    // streaks along the strand's length.
                    double n = Hashing.noise(a * 0.045 + sx, b * 0.13 + sy, c * 0.17 + sz);
                    // On the surface q = 1, so only noise above 0.55 keeps a sample solid there.
                    // Deeper inside, 1 - q leaves room for lower noise.
                    return (float) (1.0 - q + (n - 0.55) * 1.25);
                }
                case ROCK -> {
                    // rel is the squared distance over size squared. Samples beyond 1.5, about
                    // 1.22 radii, are dropped before any noise is computed.
                    double rel = d2 / (size * size);
                    if (rel > 1.5) {
                        return -1;
                    }
                    // Noise frequency scales inversely with size, so small and large rocks get
                    // lumps of similar relative size.
                    double scale = 2.3 / size;
                    double n = Hashing.noise(dx * scale + sx, dy * scale + sy, dz * scale + sz);
                    double v = (1.0 - rel) + (n - 0.5) * 0.95;
                    // Cut flat along axis a.
                    double dome = ax * dx + ay * dy + az * dz;
                    // second acts as a fraction of size. With size 20 and second 0.5, points more
                    // than 10 blocks along a are capped at minus their overshoot, giving a flat
                    // cap.
                    if (dome > second * size) {
                        v = Math.min(v, -(dome - second * size));
                    }
                    // A flattened face opposite axis b.
                    double flat = -(bx * dx + by * dy + bz * dz);
                    // third works the same way against the negative b direction. rock passes
                    // fractions of 0.35 to 0.9 here.
                    if (flat > third * size) {
                        v = Math.min(v, -(flat - third * size));
                    }
                    return (float) v;
                }
                case SISTER -> {
                    // The pedestal blocks are solid regardless of the sphere.
                    if (pedestal(px, py, pz) != 0) {
                        // Returning 1 here makes the casket and pedestal blocks solid even though
                        // they stand above or beside the sphere.
                        return 1;
                    }
                    return (float) (1.0 - d2 / (size * size));
                }
                case RING -> {
                    double a = dx * ax + dy * ay + dz * az;
                    // third is the band's half-thickness along the ring axis. The lost sister's
                    // ring uses 1.7, about 3.4 blocks thick.
                    if (Math.abs(a) > third) {
                        return -1;
                    }
                    // perp is the squared distance from the axis. The band keeps the annulus
                    // between second and size, so 54 to 78 blocks for the lost sister's ring.
                    double perp = d2 - a * a;
                    if (perp < second * second || perp > size * size) {
                        return -1;
                    }
                    // Noisy lumps along the band.
                    double n = Hashing.noise(dx * 0.15 + sx, dy * 0.15 + sy, dz * 0.15 + sz);
                    // Only samples where the noise exceeds 0.54 become solid, which breaks the
                    // band into lumps.
                    return (float) (n - 0.54);
                }
                case PROPLYD -> {
                    double r = Math.sqrt(d2);
                    // A solid core of radius 1.8 is returned before the hollow-core test, so it
                    // survives inside the hollow.
                    if (r < 1.8) {
                        return 1;
                    }
                    double along = dx * ax + dy * ay + dz * az;
                    double perp = d2 - along * along;
                    // A thin disc across axis b, outside the hollow core.
                    double midAxis = Math.abs(bx * dx + by * dy + bz * dz);
                    // The disc lies within 1.2 blocks of the plane normal to b. It reaches out to
                    // about 1.45 times size within that plane and starts at half the size, just
                    // outside the 0.45 hollow.
                    boolean midplane = midAxis < 1.2 && d2 - midAxis * midAxis < size * size * 2.1 && r > size * 0.5;
                    double r2;
                    if (along < 0) {
                        r2 = 1.0 - d2 / (size * size);
                    } else if (along < second) {
                        // The envelope tapers into a tail along the axis.
                        double s = size * Math.pow(1.0 - along / second, 0.75);
                        r2 = 1.0 - perp / (s * s);
                    } else {
                        r2 = -1;
                    }
                    if (r2 <= 0) {
                        // Outside the envelope only the midplane disc remains, at a fixed 0.5.
                        return midplane ? 0.5F : -1;
                    }
                    // Hollow core.
                    if (r < size * 0.45) {
                        return -1;
                    }
                    // A narrow channel cut open toward one side.
                    double side = dx * (ax * 0.6 + cx * 0.8) + dy * (ay * 0.6 + cy * 0.8) + dz * (az * 0.6 + cz * 0.8);
                    if (side > 0 && d2 - side * side < 2.7 * 2.7) {
                        return -1;
                    }
                    // Samples inside the envelope keep at least 0.05, so the shell stays solid
                    // right up to its boundary.
                    return (float) Math.max(r2, 0.05);
                }
                case COCOON -> {
                    double rel = d2 / (size * size);
                    // sqrt(1.4) is about 1.18 radii. For the size-19 cocoons that is about 22.5
                    // blocks, which fits within their reach of 24.
                    if (rel > 1.4) {
                        return -1;
                    }
                    // A shaft along the axis, hollowed outside the core.
                    double along = dx * ax + dy * ay + dz * az;
                    double rho2 = d2 - along * along;
                    // The shaft is a 2.6-block-radius cylinder along the axis. It is cut only
                    // beyond 3.4 blocks from the centre, so a small solid core remains.
                    if (rho2 < 2.6 * 2.6 && d2 > 3.4 * 3.4) {
                        return -1;
                    }
                    double scale = 2.4 / size;
                    double n = Hashing.noise(dx * scale + sx, dy * scale + sy, dz * scale + sz);
                    return (float) (1.0 - rel + (n - 0.5) * 0.7);
                }
                case TORUS, KNOT, PULSAR, DWARF -> {
                    return DeepBodies.density(this, dx, dy, dz, d2);
                }
                case PANEL -> {
                    return Swarm.density(this, px, py, pz, dx, dy, dz);
                }
                case SHARD, MAGNETAR -> {
                    return Magnetar.density(this, dx, dy, dz, d2);
                }
                case ORB -> {
                    return (float) (1.0 - d2 / (size * size));
                }
            }
            return (float) (1.0 - d2 / (size * size));
        }

        /** Matter id at one sample inside the body. */
        float matter(double px, double py, double pz) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            switch (kind) {
                case WISP -> {
                    // Only haze and veil wisps get frost spots and rims; other wisp matter is
                    // returned unchanged.
                    if (matter == HAZE || matter == VEIL) {
                        double a = dx * ax + dy * ay + dz * az;
                        double b = dx * bx + dy * by + dz * bz;
                        double c = dx * cx + dy * cy + dz * cz;
                        double q = (a * a) / (size * size) + (b * b) / (second * second) + (c * c) / (third * third);
                        // Frost spots appear only in the inner ellipsoid (q < 0.3) of haze. The
                        // swapped offsets decorrelate this noise from the erosion noise.
                        if (matter == HAZE && q < RIM && Hashing.noise(dx * 0.33 + sz, dy * 0.33 + sx, dz * 0.33 + sy) > 0.76) {
                            return FROST;
                        }
                        // Repeats the density formula exactly, so the rim tracks the eroded
                        // surface. Callers only ask where density > 0, so the rim covers densities
                        // in (0, 0.3); a value of 0.2 yields HAZE_RIM.
                        double body = 1.0 - q + (Hashing.noise(a * 0.045 + sx, b * 0.13 + sy, c * 0.17 + sz) - 0.55) * 1.25;
                        if (body < RIM) {
                            return matter == HAZE ? HAZE_RIM : VEIL_RIM;
                        }
                    }
                    return matter;
                }
                case ROCK -> {
                    if (matter == ICE) {
                        // Patches of frost over the ice.
                        return Hashing.noise(dx * 0.21 + sz, dy * 0.21 + sx, dz * 0.21 + sy) > 0.70 ? FROST : ICE;
                    }
                    return matter;
                }
                case SISTER -> {
                    int part = pedestal(px, py, pz);
                    // Casket on the top block, frost on the pedestal and posts, and ember for the
                    // sphere itself.
                    return part == 2 ? CASKET : part == 1 ? FROST : EMBER;
                }
                case RING -> {
                    // The ring uses a finer noise than its density, so frost and ice mottle the
                    // lumps.
                    return Hashing.noise(dx * 0.4 + sz, dy * 0.4 + sx, dz * 0.4 + sy) > 0.62 ? FROST : ICE;
                }
                case PROPLYD -> {
                    // One block at the center is the seed; the core, the back rim and noisy patches
                    // around the hollow glow; everything else is dust.
                    if (Mth.floor(px) == Mth.floor(x) && Mth.floor(py) == Mth.floor(y) && Mth.floor(pz) == Mth.floor(z)) {
                        return SEED;
                    }
                    double r = Math.sqrt(d2);
                    if (r < 1.8) {
                        return GLOW;
                    }
                    double along = dx * ax + dy * ay + dz * az;
                    // Glow marks the back rim, facing away from the tail, inside a 2.4-block shell
                    // under the envelope's outer radius.
                    if (along < -size * 0.12 && size - r < 2.4) {
                        return GLOW;
                    }
                    // Glow patches sit on the inner wall, within 1.3 blocks outside the 0.45 ×
                    // size hollow.
                    if (r - size * 0.45 < 1.3 && Hashing.noise(dx * 0.5 + sx, dy * 0.5 + sy, dz * 0.5 + sz) > 0.62) {
                        return GLOW;
                    }
                    return DUST;
                }
                case COCOON -> {
                    // The 3.4-block core that density leaves intact glows.
                    if (d2 < 3.4 * 3.4) {
                        return GLOW;
                    }
                    double along = dx * ax + dy * ay + dz * az;
                    // 16.81 is 4.1 squared, so the 1.5-block wall around the 2.6-block shaft glows
                    // as well.
                    if (d2 - along * along < 16.81) {
                        return GLOW;
                    }
                    return DUST;
                }
                case TORUS, KNOT, PULSAR, DWARF -> {
                    return DeepBodies.matter(this, dx, dy, dz, d2);
                }
                case PANEL -> {
                    return Swarm.matter(this, px, py, pz, dx, dy, dz);
                }
                case SHARD, MAGNETAR -> {
                    return Magnetar.matter(this, dx, dy, dz, d2);
                }
                default -> {
                    // Only ORB reaches this branch. Frost caps cover points more than 0.72 × size
                    // above or below the centre: 7.2 blocks for size 10.
                    return Math.abs(dy) > size * 0.72 ? FROST : DUST;
                }
            }
        }

        /** 0 = none, 1 = pedestal, 2 = casket. */
        private int pedestal(double px, double py, double pz) {
            // Whole-block offsets from the centre block; anything outside the 7×7 footprint is not
            // pedestal.
            int bx2 = Mth.floor(px) - Mth.floor(x);
            int bz2 = Mth.floor(pz) - Mth.floor(z);
            if (Math.abs(bx2) > 3 || Math.abs(bz2) > 3) {
                return 0;
            }
            int top = casketY();
            int y2 = Mth.floor(py);
            if (bx2 == 0 && bz2 == 0 && y2 == top) {
                return 2;
            }
            // A 3×3 column filling the four layers directly under the casket.
            if (Math.abs(bx2) <= 1 && Math.abs(bz2) <= 1 && y2 < top && y2 >= top - 4) {
                return 1;
            }
            // Low corner posts.
            if (Math.abs(bx2) == 3 && Math.abs(bz2) == 3 && y2 <= top - 1 && y2 >= top - 5) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * One field per place id. computeIfAbsent builds each field once even under concurrent world
     * generation, and nothing in this class removes entries.
     */
    private static final Map<String, StarField> FIELDS = new ConcurrentHashMap<>();
    /**
     * Shared by every empty grid cell and out-of-grid lookup, and used as the type argument for
     * toArray.
     */
    private static final Body[] NOTHING = new Body[0];

    private final StarPlace place;
    private final List<Body> bodies = new ArrayList<>();
    /**
     * A flattened cells × cells array indexed cz * cells + cx. Each entry lists the bodies whose
     * reach square touches that column.
     */
    private final Body[][] grid;
    private final int cells;
    private final int originX;
    private final int originZ;
    /** Where the wind blows from, or null where there is none. */
    @org.jspecify.annotations.Nullable
    private final Vec3 wind;

    /**
     * The bodies must all be laid out before the grid is built below. The grid is a one-time
     * snapshot, so later additions to bodies are invisible to the queries.
     */
    private StarField(StarPlace place) {
        this.place = place;
        Vec3 at = place.center();
        // Orion's wind comes from the Trapezium offset and Helix's from the place centre; every
        // other place has no wind.
        this.wind = place == StarPlaces.ORION ? at.add(TRAPEZIUM)
                : place == StarPlaces.HELIX ? at
                : null;
        if (place == StarPlaces.PLEIADES) {
            pleiades(at);
        } else if (place == StarPlaces.ORION) {
            orion(at);
        } else if (place == StarPlaces.TABBY) {
            Swarm.layout(at, this.bodies);
        } else if (place == StarPlaces.MAGNETAR) {
            Magnetar.layout(at, this.bodies);
        } else {
            DeepBodies.layout(this, place, at);
        }

        // Bucket bodies into a square grid of CELL-wide columns around the center.
        int span = (int) Math.ceil((place.radius() + 256.0) / CELL);
        cells = span * 2;
        originX = Mth.floor(at.x) - span * CELL;
        originZ = Mth.floor(at.z) - span * CELL;
        // The lists are created lazily, so empty cells allocate nothing before they collapse to
        // NOTHING.
        List<List<Body>> staging = new ArrayList<>(cells * cells);
        for (int i = 0; i < cells * cells; i++) {
            staging.add(null);
        }
        for (Body body : bodies) {
            // These are the cells touched by the body's reach square on X and Z, clamped to the
            // grid. A body lying wholly outside the grid leaves cx0 > cx1 or cz0 > cz1, so it
            // lands in no cell.
            int cx0 = Math.max(0, Mth.floor((body.x - body.reach - originX) / (double) CELL));
            int cx1 = Math.min(cells - 1, Mth.floor((body.x + body.reach - originX) / (double) CELL));
            int cz0 = Math.max(0, Mth.floor((body.z - body.reach - originZ) / (double) CELL));
            int cz1 = Math.min(cells - 1, Mth.floor((body.z + body.reach - originZ) / (double) CELL));
            for (int cz = cz0; cz <= cz1; cz++) {
                for (int cx = cx0; cx <= cx1; cx++) {
                    List<Body> list = staging.get(cz * cells + cx);
                    if (list == null) {
                        list = new ArrayList<>(4);
                        staging.set(cz * cells + cx, list);
                    }
                    list.add(body);
                }
            }
        }
        grid = new Body[cells * cells][];
        for (int i = 0; i < grid.length; i++) {
            // Arrays replace the lists so the hot query loops iterate without an iterator.
            grid[i] = staging.get(i) == null ? NOTHING : staging.get(i).toArray(NOTHING);
        }
    }

    public static StarField of(StarPlace place) {
        // The key is place.id(), so the first place seen for an id decides what that id's field
        // holds.
        return FIELDS.computeIfAbsent(place.id(), k -> new StarField(place));
    }

    public StarPlace place() {
        return place;
    }

    public List<Body> bodies() {
        // This is the internal list itself. Adding to it after construction changes wind but not
        // the grid-based queries.
        return bodies;
    }

    /** The wind source's world position, or null where there is none. */
    public @Nullable Vec3 windSource() {
        return wind;
    }

    // Offset of the Trapezium from Orion's center.
    public static final Vec3 TRAPEZIUM = new Vec3(0, 520, -5600);

    // -------------------------------------------------------------------------- Pleiades (M45)

    // Offset of the lost sister from the Pleiades center.
    public static final Vec3 LOST_SISTER = new Vec3(-780, -70, -660);

    private void pleiades(Vec3 at) {
        // The seed is fixed, so the layout is identical on every run. Every later value depends on
        // the order of draws, so adding or moving a draw shifts all later bodies.
        java.util.Random r = new java.util.Random(85294629L);
        // The lost sister and its ring.
        Vec3 sist = at.add(LOST_SISTER);
        // The landmarks go in first, so crowded keeps the later wisps and rocks away from them.
        // The ring spans radii 54 to 78 around the sphere of size 34.
        bodies.add(new Body(Kind.SISTER, sist, 44, 34, new Vec3(0, 1, 0), 0, 0, EMBER, 11));
        bodies.add(new Body(Kind.RING, sist, 80, 78, new Vec3(0.25, 0.95, 0.18), 54, 1.7, ICE, 12));

        // Streams of haze strands along one drift axis.
        Vec3 dir = new Vec3(0.8, 0.12, -0.58).normalize();
        // Eight cluster centres for the haze strands, as offsets from the place centre.
        Vec3[] lumps = {
                new Vec3(70, 20, 330), new Vec3(-260, 70, 60), new Vec3(340, -50, -180),
                new Vec3(-120, -110, -520), new Vec3(620, 90, 420), new Vec3(-640, 40, -380),
                new Vec3(180, 130, -820), new Vec3(-420, -60, 640),
        };
        for (int i = 0; i < lumps.length; i++) {
            Vec3 spine = jitter(dir, r, 0.28);
            // A horizontal direction across the spine, used to spread strands sideways.
            Vec3 across = spine.cross(new Vec3(0, 1, 0)).normalize();
            // The first cluster always gets exactly seven strands and skips a draw; the others get
            // 8 to 11.
            int puffs = i == 0 ? 7 : 8 + r.nextInt(4);
            for (int k = 0; k < puffs; k++) {
                // Strands scatter ±210 blocks along the spine, ±85 across it and ±28 vertically.
                Vec3 pos = at.add(lumps[i])
                        .add(spine.scale((r.nextDouble() - 0.5) * 420))
                        .add(across.scale((r.nextDouble() - 0.5) * 170))
                        .add(0, (r.nextDouble() - 0.5) * 56, 0);
                // Length is 26 to 66 and girth 9 to 20, so girth never exceeds length.
                double length = 26 + r.nextDouble() * 40;
                double girth = 9 + r.nextDouble() * 11;
                double thin = 5 + r.nextDouble() * 5;
                // A little bend so no two strands lie identically.
                wisp(pos, jitter(spine, r, 0.12), length, girth, thin, HAZE, r.nextLong());
            }
        }
        // A few large ice rocks.
        Vec3[] globules = {new Vec3(-170, -30, 250), new Vec3(260, 60, -90), new Vec3(-60, 110, -420)};
        for (Vec3 o : globules) {
            // Each large rock has a radius of 24 to 33 blocks.
            rock(at.add(o), 24 + r.nextDouble() * 9, ICE, r);
        }
        // Scattered small ice rocks, kept clear of the arrival point.
        for (int i = 0; i < 46; i++) {
            // Taking the square root of the uniform draw spreads rocks evenly by area across the
            // 90 to 1140-block annulus.
            double a = r.nextDouble() * Math.PI * 2;
            double range = 90 + Math.sqrt(r.nextDouble()) * 1050;
            Vec3 sky = at.add(Math.cos(a) * range, (r.nextDouble() - 0.5) * 260, Math.sin(a) * range);
            // Multiplying two uniform draws biases sizes toward the small end of 5 to 20.
            double size = 5 + r.nextDouble() * r.nextDouble() * 15;
            // A rock closer than 70 blocks plus its size to the arrival point is dropped.
            if (sky.distanceTo(at.add(place.arrival())) > 70 + size) {
                rock(sky, size, ICE, r);
            }
        }
    }

    // ------------------------------------------------- Theta1 Orionis C (the Trapezium)

    private void orion(Vec3 at) {
        // A fixed seed again, so the Orion layout depends only on the order of draws below.
        java.util.Random r = new java.util.Random(8458L);
        Vec3 c = at.add(TRAPEZIUM);
        // Proplyds, each with its axis pointing away from the Trapezium.
        for (double[] spec : new double[][]{
                {-420, 60, -260, 19},
                {380, -40, -520, 22},
                {120, 150, -900, 17},
                {-700, -90, -820, 23},
                {640, 110, 80, 16},
                {-180, -140, 330, 15},
        }) {
            Vec3 knot = at.add(spec[0], spec[1], spec[2]);
            double size = spec[3];
            // Tail length is 3.2 to 4.2 times size. It is passed as second, and reach adds 1.6 ×
            // size. For size 19 and a factor of 3.5 that gives a 66.5-block tail and a reach of
            // about 96.9.
            double reach = size * (3.2 + r.nextDouble());
            // The axis points from the Trapezium to the knot, so each tail trails away from the
            // wind source.
            bodies.add(new Body(Kind.PROPLYD, knot, reach + size * 1.6, size, knot.subtract(c),
                    reach, 0, DUST, r.nextLong()));
        }
        // Each cocoon's reach sits just above the sqrt(1.4) × size cutoff in density.
        bodies.add(new Body(Kind.COCOON, at.add(880, -70, -640), 24, 19, new Vec3(0.3, 0.9, 0.2), 0, 0, DUST, r.nextLong()));
        bodies.add(new Body(Kind.COCOON, at.add(-920, 130, 300), 22, 17, new Vec3(-0.5, 0.7, 0.5), 0, 0, DUST, r.nextLong()));
        // Two close pairs of orbs.
        for (double[] spec : new double[][]{
                {310, 190, 480, 10}, {338, 197, 468, 8}, {-520, -180, -40, 9}, {-549, -171, -62, 9},
        }) {
            Vec3 pmo = at.add(spec[0], spec[1], spec[2]);
            // Reach is one block more than the sphere radius.
            bodies.add(new Body(Kind.ORB, pmo, spec[3] + 1.0, spec[3], new Vec3(0, 1, 0), 0, 0, DUST, r.nextLong()));
        }
        // The line from Orion's centre toward the Trapezium; lift is horizontal and perpendicular
        // to it.
        Vec3 los = TRAPEZIUM.normalize();
        // Veil strands laid out across the line toward the Trapezium.
        Vec3 lift = los.cross(new Vec3(0, 1, 0)).normalize();
        Vec3[] spurs = {
                new Vec3(-120, 40, 240), new Vec3(300, 100, -300), new Vec3(-460, -80, -560),
                new Vec3(60, -120, -700), new Vec3(700, 20, -260),
        };
        for (Vec3 s : spurs) {
            Vec3 spur = jitter(lift, r, 0.30);
            // Each spur gets five to seven veil strands.
            int r2 = 5 + r.nextInt(3);
            for (int k = 0; k < r2; k++) {
                // Strands scatter ±230 blocks along the spur and ±60 along the line of sight and
                // vertically.
                Vec3 o = at.add(s)
                        .add(spur.scale((r.nextDouble() - 0.5) * 460))
                        .add(los.scale((r.nextDouble() - 0.5) * 120))
                        .add(0, (r.nextDouble() - 0.5) * 120, 0);
                // Lengths of at least 34 with girths of at most 24 keep girth below length here
                // too.
                wisp(o, jitter(spur, r, 0.20), 34 + r.nextDouble() * 46, 12 + r.nextDouble() * 12, 6 + r.nextDouble() * 6, VEIL, r.nextLong());
            }
        }
        // Scattered dust rocks, kept clear of the arrival point.
        for (int i = 0; i < 22; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The same area-even scatter as in pleiades, here over 120 to 1270 blocks, with sizes
            // of 6 to 17.
            double range = 120 + Math.sqrt(r.nextDouble()) * 1150;
            Vec3 sky = at.add(Math.cos(a) * range, (r.nextDouble() - 0.5) * 300, Math.sin(a) * range);
            double size = 6 + r.nextDouble() * 11;
            if (sky.distanceTo(at.add(place.arrival())) > 80 + size) {
                rock(sky, size, DUST, r);
            }
        }
    }

    // ------------------------------------------------------------ helpers

    /** True if a point lies too close to a landmark body placed so far. */
    private boolean crowded(Vec3 p, double margin) {
        for (Body b : bodies) {
            // Only landmark kinds count, so wisps and rocks may overlap one another freely.
            if (b.kind == Kind.PROPLYD || b.kind == Kind.COCOON || b.kind == Kind.SISTER
                    || b.kind == Kind.RING || b.kind == Kind.ORB) {
                // Compares against each landmark's reach plus the margin plus 6 blocks. Only
                // landmarks already in the list are seen, so landmarks must be added first.
                if (b.center().distanceTo(p) < b.reach + margin + 6) {
                    return true;
                }
            }
        }
        return false;
    }

    private void wisp(Vec3 at, Vec3 along, double length, double girth, double thin, int matter, long seed) {
        if (!crowded(at, length)) {
            // reach is 1.2 × length. That covers the sqrt(1.35) shell limit along the long axis,
            // and also across it because both layouts keep girth and thin below length.
            bodies.add(new Body(Kind.WISP, at, length * 1.2, length, along, girth, thin, matter, seed));
        }
    }

    private void rock(Vec3 at, double radius, int matter, java.util.Random r) {
        // All random draws happen before the crowding check, so the sequence advances the same
        // whether or not the rock is kept and later bodies stay where they are.
        Vec3 up = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
        // flatA (0.35 to 0.85) and flatB (0.4 to 0.9) become the cap and face fractions of size in
        // density.
        double flatA = 0.35 + r.nextDouble() * 0.5;
        double flatB = 0.4 + r.nextDouble() * 0.5;
        long s = r.nextLong();
        if (!crowded(at, radius * 1.25)) {
            bodies.add(new Body(Kind.ROCK, at, radius * 1.25, radius, up, flatA, flatB, matter, s));
        }
    }

    private static Vec3 jitter(Vec3 dir, java.util.Random r, double amount) {
        // Perturbs x and z by up to ±amount and y by up to ±amount / 2, then renormalizes. With
        // 0.28 that is ±0.28 horizontally and ±0.14 vertically.
        return dir.add((r.nextDouble() - 0.5) * 2 * amount, (r.nextDouble() - 0.5) * amount, (r.nextDouble() - 0.5) * 2 * amount).normalize();
    }

    private Body[] cell(double wx, double wz) {
        // Dividing a double before flooring gives correct cells for points west or north of the
        // origin.
        int cx = Mth.floor((wx - originX) / CELL);
        int cz = Mth.floor((wz - originZ) / CELL);
        return cx < 0 || cz < 0 || cx >= cells || cz >= cells ? NOTHING : grid[cz * cells + cx];
    }

    // --------------------------------------------------------------- queries

    public static boolean column(double wx, double wz) {
        StarPlace p = StarPlaces.at(wx, wz);
        // A coarse test that is true if any body's reach square touches this column's cell, even
        // where no block in the column is solid.
        return p != null && of(p).cell(wx, wz).length > 0;
    }

    /** Strongest body density at a block; > 0 inside a body. */
    public static float densityAt(int wx, int wy, int wz) {
        StarPlace p = StarPlaces.at(wx, wz);
        if (p == null) {
            return -1;
        }
        float best = -1;
        for (Body b : of(p).cell(wx, wz)) {
            // Samples the block centre and keeps the highest value. Unlike fill, the result is not
            // capped at 1.
            best = Math.max(best, b.density(wx + 0.5, wy + 0.5, wz + 0.5));
        }
        return best;
    }

    /** Whether a point is inside a solid body. Wisps and tori never collide. */
    public static boolean solidAt(double wx, double wy, double wz) {
        StarPlace p = StarPlaces.at(wx, wz);
        if (p == null) {
            return false;
        }
        for (Body b : of(p).cell(wx, wz)) {
            // WISP and TORUS are skipped, so they never block collision.
            if (b.kind == Kind.WISP || b.kind == Kind.TORUS) {
                continue;
            }
            // Tests the exact point, not a block centre.
            if (b.density(wx, wy, wz) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Highest matter id among the bodies containing a block; 0 where there is none. */
    public static float matterAt(int wx, int wy, int wz) {
        StarPlace p = StarPlaces.at(wx, wz);
        if (p == null) {
            return 0;
        }
        float best = 0;
        for (Body b : of(p).cell(wx, wz)) {
            // Only bodies with positive density at the block contribute, matching how fill's
            // matter mode works.
            if (b.density(wx + 0.5, wy + 0.5, wz + 0.5) > 0) {
                best = Math.max(best, b.matter(wx + 0.5, wy + 0.5, wz + 0.5));
            }
        }
        return best;
    }

    /**
     * Fills a volume with the bodies' density, or with their matter ids when {@code matterMode} is
     * set. Samples outside every body keep the fill value.
     */
    public static void fill(DensityBuffer buffer, DensityVolume volume, boolean matterMode) {
        // The empty value is 0 for matter and -1 for density, the same values the point queries
        // return for empty space.
        buffer.fill(matterMode ? 0 : -1);
        // The place is looked up from the volume's minimum corner alone and used for the whole
        // volume.
        StarPlace place = StarPlaces.at(volume.minBlockX(), volume.minBlockZ());
        if (place == null) {
            return;
        }
        StarField field = of(place);
        int minX = volume.minBlockX();
        int minY = volume.minBlockY();
        int minZ = volume.minBlockZ();
        int stepX = volume.stepBlockX();
        int stepY = volume.stepBlockY();
        int stepZ = volume.stepBlockZ();
        int maxX = volume.maxBlockX();
        int maxZ = volume.maxBlockZ();
        // Gather each body once from every grid cell the volume overlaps.
        List<Body> candidates = new ArrayList<>();
        // The cell range spans the volume's X and Z extent; cells outside the grid are skipped in
        // the loop.
        int z0 = Mth.floor((minZ - field.originZ) / (double) CELL);
        int z1 = Mth.floor((maxZ - field.originZ) / (double) CELL);
        int x0 = Mth.floor((minX - field.originX) / (double) CELL);
        int x1 = Mth.floor((maxX - field.originX) / (double) CELL);
        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                if (cx < 0 || cz < 0 || cx >= field.cells || cz >= field.cells) {
                    continue;
                }
                for (Body body : field.grid[cz * field.cells + cx]) {
                    // A body spanning several overlapped cells is kept once, so its samples are
                    // not evaluated twice.
                    if (!candidates.contains(body)) {
                        candidates.add(body);
                    }
                }
            }
        }
        for (Body body : candidates) {
            // Sample indices whose block centres can lie within the body's reach.
            int inX0 = Math.max(0, ceilDiv((int) Math.floor(body.x - body.reach) - minX, stepX));
            int inX1 = Math.min(volume.sizeX() - 1, Math.floorDiv((int) Math.ceil(body.x + body.reach) - minX, stepX));
            int inY0 = Math.max(0, ceilDiv((int) Math.floor(body.y - body.reach) - minY, stepY));
            int inY1 = Math.min(volume.sizeY() - 1, Math.floorDiv((int) Math.ceil(body.y + body.reach) - minY, stepY));
            int inZ0 = Math.max(0, ceilDiv((int) Math.floor(body.z - body.reach) - minZ, stepZ));
            int inZ1 = Math.min(volume.sizeZ() - 1, Math.floorDiv((int) Math.ceil(body.z + body.reach) - minZ, stepZ));
            for (int iz = inZ0; iz <= inZ1; iz++) {
                double sz = minZ + iz * stepZ + 0.5;
                for (int ix = inX0; ix <= inX1; ix++) {
                    double sx = minX + ix * stepX + 0.5;
                    // This relies on indexUnchecked placing consecutive y samples at consecutive
                    // indices, so base + iy addresses each sample in the column.
                    int base = volume.indexUnchecked(ix, 0, iz);
                    for (int iy = inY0; iy <= inY1; iy++) {
                        double sy = minY + iy * stepY + 0.5;
                        // The strongest body wins.
                        float density = body.density(sx, sy, sz);
                        if (matterMode) {
                            // In matter mode, a body writes its id only where its own density is
                            // positive, and the highest id wins.
                            if (density <= 0) {
                                continue;
                            }
                            float sample = body.matter(sx, sy, sz);
                            if (sample > buffer.get(base + iy)) {
                                buffer.set(base + iy, sample);
                            }
                        } else if (density > buffer.get(base + iy)) {
                            // Stored densities are capped at 1, while the comparison uses the
                            // uncapped value.
                            buffer.set(base + iy, Math.min(1.0F, density));
                        }
                    }
                }
            }
        }
    }

    /** Integer division rounding toward positive infinity. */
    private static int ceilDiv(int a, int b) {
        // For 10 / 4 this gives -floorDiv(-10, 4) = 3; for -10 / 4 it gives -floorDiv(10, 4) = -2,
        // both rounded up.
        return -Math.floorDiv(-a, b);
    }

    /**
     * Stellar wind strength (0..1) at a world point. It fades with distance from the source and is
     * zero in the shadow of a large body lying between the point and the source.
     */
    public float wind(Vec3 pos) {
        if (wind == null) {
            return 0;
        }
        Vec3 toward = wind.subtract(pos);
        double distance = toward.length();
        // Helix is full strength within 120 blocks and zero beyond 430; for example, 275 blocks
        // gives 155 / 310 = 0.5. Other places are full within 4500 and zero beyond 6000.
        float near = place == StarPlaces.HELIX
                ? (float) Mth.clamp((430 - distance) / 310, 0, 1)
                : (float) Mth.clamp((6000 - distance) / 1500, 0, 1);
        if (near <= 0) {
            return 0;
        }
        // A unit vector from the point toward the source.
        Vec3 flow = toward.scale(1 / distance);
        for (Body b : bodies) {
            // Wisps and small rocks cast no shadow.
            if (b.kind == Kind.WISP || b.kind == Kind.ROCK && b.size < 9) {
                continue;
            }
            if (b.kind == Kind.DWARF || b.kind == Kind.PULSAR || b.kind == Kind.TORUS) {
                continue;
            }
            // How far ahead along the flow a body can still shadow the point. A proplyd adds its
            // tail length to six sizes; other bodies use seven sizes.
            double span = b.kind == Kind.PROPLYD ? b.second + b.size * 6 : b.size * 7;
            // a is the distance along the flow to the body's centre. Bodies behind the point by
            // more than their size, or further ahead than span, cannot shadow it.
            double a = (b.x - pos.x) * flow.x + (b.y - pos.y) * flow.y + (b.z - pos.z) * flow.z;
            if (a < -b.size || a > span) {
                continue;
            }
            // The squared distance from the body centre to the line toward the source. Within 1.05
            // × size, the point is shadowed and gets no wind.
            double off2 = (b.x - pos.x) * (b.x - pos.x) + (b.y - pos.y) * (b.y - pos.y) + (b.z - pos.z) * (b.z - pos.z) - a * a;
            double reach = b.size * 1.05;
            if (off2 < reach * reach) {
                return 0;
            }
        }
        return near;
    }
}
