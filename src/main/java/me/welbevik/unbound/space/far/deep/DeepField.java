/*
 * Bakes the rock of one deep place from its seed and answers point queries for its density and
 * material. The private constructor lays out features for the place's kind into the solids and
 * carvers lists: ridges, blisters, burrows and crystal pillars for the sea; halls, passages, beams
 * and slabs for the halls; or whatever a DeepLand lays for any other place. It then buckets ridges
 * and features by horizontal bounding box into a square grid of 64-block cells. A query finds its
 * cell and computes base terrain, then raises it with solids using max and cuts it with carvers
 * using min; a per-thread Column caches the sea floor and ridge values for the last block column
 * asked for. Fields are cached per place id, and the static densityAt, matterAt and fill entry
 * points locate the place with FarPlaces.at; fill also skips each column outside a span where rock
 * can stand.
 */
package me.welbevik.unbound.space.far.deep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The stone field of one deep place, baked once from its seed. */
public final class DeepField {
    /**
     * Material codes that matter returns, where 0 means air. Sea rock, its features and burrow
     * chambers use codes 1 to 6. The halls' rock uses MANTLE and FERRO, and their prisms use
     * BRIDGMANITE and SEAM.
     */
    public static final int RINGWOODITE = 1, HYDROUS = 2, VEIN = 3, CRYSTAL = 4, BLISTER = 5, DIAMOND = 6;
    public static final int MANTLE = 10, BRIDGMANITE = 11, SEAM = 12, FERRO = 13;

    /** base height of the sea floor before its undulation */
    public static final double SEA_FLOOR = -100;
    /**
     * THICK also serves as the margin past the place radius beyond which seaTerrain forces air.
     */
    private static final double SLAB = 28, THICK = 60; // sea slab depth under the floor; hall shell thickness
    public static final double SEAM_HALF = 1.5; // half-width of the seam band across a beam's middle

    /**
     * Side of one grid cell in blocks. Each ridge and feature is listed in every cell its
     * horizontal box overlaps, so a query only tests the few listed in its own cell.
     */
    private static final int CELL = 64;
    /**
     * Keyed by place id. computeIfAbsent builds each field at most once, even when several threads
     * ask for it together.
     */
    private static final Map<String, DeepField> FIELDS = new ConcurrentHashMap<>();
    /**
     * One cache per thread, so concurrent queries never overwrite each other's cached column.
     */
    private static final ThreadLocal<Column> COLUMN = ThreadLocal.withInitial(Column::new);

    private final FarPlace place;
    private final boolean sea;
    private final @Nullable DeepLand land;
    /**
     * X of the place centre. The place's Z centre is taken as 0 throughout: in the grid origin, in
     * seaFloor and in seaTerrain's rim cutoff.
     */
    private final double cx;

    /**
     * Filled only for the sea. The first entry is the fixed ridge, and at most 16 are kept.
     */
    private final List<Ridge> ridges = new ArrayList<>();
    /** raw features, for inspection and spawning */
    private final List<Feature> solids = new ArrayList<>(), carvers = new ArrayList<>();
    /**
     * Raw feature records kept for callers. The shapes that build each one's rock are also added
     * to solids or carvers, and those shapes are what the density queries read.
     */
    private final List<Blister> blisters = new ArrayList<>();
    private final List<Burrow> burrows = new ArrayList<>();
    private final List<Hall> halls = new ArrayList<>();
    private final List<Passage> passages = new ArrayList<>();
    private final List<Beam> beams = new ArrayList<>();

    /**
     * Row-major, cells by cells: a cell's index is z * cells + x, the same order spread and cell
     * use.
     */
    private final Cell[] grid;
    private final int cells, originX, originZ;

    private DeepField(final FarPlace place) {
        this.place = place;
        // Reference comparison against the known places chooses the kind. Anything that is neither
        // the sea nor the halls is treated as a DeepLand.
        this.sea = place == DeepPlaces.RINGWOODITE_SEA;
        // This must be set before sea() runs, because seaFloor, face and pillar all read cx during
        // generation.
        this.cx = place.center().x;
        // The seed comes only from the id's hash. Rebaking the same place therefore replays the
        // same Random draws, in the same order as the generation calls below.
        final Random r = new Random(place.id().hashCode() * 31L + 1514L);
        if (sea) sea(r);
        else if (place == DeepPlaces.BRIDGMANITE_HALLS) halls(r);
        // A DeepLand lays its features after the sea or halls branch, using the same Random. Each
        // place kind takes exactly one of the three branches.
        this.land = sea || place == DeepPlaces.BRIDGMANITE_HALLS ? null : DeepLand.of(place);
        if (land != null) land.lay(r, solids, carvers);

        // the grid covers the place's radius plus a margin, centred on the place
        this.cells = (int) Math.ceil((place.radius() + 256) / (double) CELL) * 2;
        // With 52 cells, the grid starts 26 * 64 = 1664 blocks west of floor(cx) and spans 3328
        // blocks.
        this.originX = Mth.floor(cx) - cells / 2 * CELL;
        // Centred on z = 0, matching the place centre's Z used elsewhere.
        this.originZ = -cells / 2 * CELL;
        // Temporary per-cell lists. They are filled by spread and then frozen into arrays, so each
        // query iterates plain arrays.
        final List<List<Ridge>> rs = new ArrayList<>(cells * cells);
        final List<List<Feature>> ss = new ArrayList<>(cells * cells);
        final List<List<Feature>> cs = new ArrayList<>(cells * cells);
        for (int i = 0; i < cells * cells; i++) {
            rs.add(new ArrayList<>(0));
            ss.add(new ArrayList<>(0));
            cs.add(new ArrayList<>(0));
        }
        // The grid fields above are already set at this point, which spread needs. A ridge whose
        // box leaves the grid is listed only in the cells it overlaps inside it.
        for (final Ridge r2 : ridges) spread(r2.minX, r2.minZ, r2.maxX, r2.maxZ, i -> rs.get(i).add(r2));
        for (final Feature f : solids) spread(f.minX, f.minZ, f.maxX, f.maxZ, i -> ss.get(i).add(f));
        for (final Feature f : carvers) spread(f.minX, f.minZ, f.maxX, f.maxZ, i -> cs.get(i).add(f));
        this.grid = new Cell[cells * cells];
        for (int i = 0; i < grid.length; i++)
            grid[i] = new Cell(rs.get(i).toArray(new Ridge[0]), ss.get(i).toArray(new Feature[0]), cs.get(i).toArray(new Feature[0]));
    }

    /**
     * Converts a world-space box to a cell range clamped to the grid and calls out once per
     * covered cell index. For example, with originX = 0, a box from x = 10 to x = 140 covers cells
     * 0 to 2.
     */
    private void spread(final double x0, final double z0, final double x1, final double z1, final IntConsumer out) {
        final int ax = Math.max(0, Mth.floor((x0 - originX) / (double) CELL)), bx = Math.min(cells - 1, Mth.floor((x1 - originX) / (double) CELL));
        final int az = Math.max(0, Mth.floor((z0 - originZ) / (double) CELL)), bz = Math.min(cells - 1, Mth.floor((z1 - originZ) / (double) CELL));
        // The index formula matches grid[cz * cells + cx] in cell().
        for (int z = az; z <= bz; z++) for (int x = ax; x <= bx; x++) out.accept(z * cells + x);
    }

    public static DeepField of(final FarPlace place) {
        // Construction runs inside computeIfAbsent, so the whole bake happens on the first
        // caller's thread.
        return FIELDS.computeIfAbsent(place.id(), id -> new DeepField(place));
    }

    public static @Nullable DeepField at(final double x, final double z) {
        // A null result means no deep place claims this column. Callers then treat it as air
        // (density -1, material 0).
        final FarPlace place = FarPlaces.at(FarRoads.DEEP, x, z);
        return place == null ? null : of(place);
    }

    // inspection //

    public FarPlace place() {
        return place;
    }

    public boolean sea() {
        return sea;
    }

    public @Nullable DeepLand land() {
        return land;
    }

    public List<Blister> blisters() {
        return blisters;
    }

    public List<Burrow> burrows() {
        return burrows;
    }

    public List<Hall> halls() {
        return halls;
    }

    public List<Beam> beams() {
        return beams;
    }

    public List<Ridge> ridges() {
        return ridges;
    }

    public String describe() {
        // A one-line summary of the feature counts, built from the current list sizes.
        return place.id() + ": ridges " + ridges.size() + ", solids " + solids.size() + ", carvers " + carvers.size()
                + ", blisters " + blisters.size() + ", burrows " + burrows.size()
                + ", halls " + halls.size() + ", beams " + beams.size();
    }

    // density //

    private static final Cell EMPTY = new Cell(new Ridge[0], new Feature[0], new Feature[0]);
    private static final int STRATUM = 22, WET = 9; // sea face stripe period, and how many of its layers are hydrous

    /**
     * Points outside the grid get the shared EMPTY cell, so they see no ridges or features, only
     * base terrain. For example, with originX = 0, x = 130 falls in column 2.
     */
    private Cell cell(final double x, final double z) {
        final int cx = Mth.floor((x - originX) / (double) CELL), cz = Mth.floor((z - originZ) / (double) CELL);
        return cx < 0 || cz < 0 || cx >= cells || cz >= cells ? EMPTY : grid[cz * cells + cx];
    }

    /**
     * Terrain density at one point: positive stone, negative air.
     * Solids are joined with {@code max}, carvers cut with {@code min}.
     */
    public double density(final double x, final double y, final double z) {
        final Cell cell = cell(x, z);
        // The column cache is filled before terrain reads it, which matters only for the sea,
        // whose terrain uses the cached floor and ridge values.
        double d = terrain(x, y, z, cell, column(x, z, cell));
        // Only features whose 3D box holds the point are evaluated. Solids can only raise density
        // and carvers can only lower it, so the order within each loop does not change the result.
        for (final Feature f : cell.solids) if (f.contains(x, y, z)) d = Math.max(d, f.density(x, y, z));
        // Carver densities are positive inside the carved shape. Negating them makes the inside
        // negative, so min() turns it into air.
        for (final Feature f : cell.carvers) if (f.contains(x, y, z)) d = Math.min(d, -f.density(x, y, z));
        return d;
    }

    /** Material at one point; 0 where it is air. */
    public int matter(final double x, final double y, final double z) {
        final Cell cell = cell(x, z);
        final Column column = column(x, z, cell);
        final double ground = terrain(x, y, z, cell, column);
        double sum = ground;
        // This is the solid whose rock wins at this point. It stays null where no solid has
        // positive density here.
        Feature wall = null;
        for (final Feature f : cell.solids) if (f.contains(x, y, z)) {
            final double fd = f.density(x, y, z);
            // A positive solid takes over if none was chosen yet, if it beats the best density so
            // far, or if that best is not stone. For example, with ground 2, a first solid at 1 is
            // still chosen because wall is null, and a later one at 3 replaces it since 3 > 2.
            if (fd > 0 && (wall == null || fd > sum || sum <= 0)) {
                sum = Math.max(sum, fd);
                wall = f;
            }
        }
        // -99 means no carver holds the point. Otherwise hole is the largest carver density, which
        // is positive inside a carved shape.
        double hole = -99;
        for (final Feature f : cell.carvers) if (f.contains(x, y, z)) hole = Math.max(hole, f.density(x, y, z));
        // Air if any carver holds the point or the joined density is not stone. This agrees with
        // density() on the sign.
        if (hole > 0 || sum <= 0) return 0;
        if (wall != null) return wall.matter(x, y, z); // solid features keep their own rock
        final int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        // The land's rock gets the terrain density as a depth measure, plus its own column data.
        if (land != null) return land.rock(x, y, z, ground, land.column(x, z), bx, by, bz);
        if (sea) {
            // A carver value between -1.8 and 0 means the point sits just outside a carved shape,
            // so a thin hydrous rind lines burrows and chambers.
            if (hole > -1.8) return HYDROUS; // a damp rind just around the carved holes
            return seaRock(x, y, z, ground, column, bx, by, bz);
        }
        // Reached only for the halls. ground is how deep the point sits in rock, and hallsRock
        // uses it to keep specks near the surface.
        return hallsRock(x, y, z, ground, bx, by, bz);
    }

    /** Base terrain before features: the land's own, the sea's slab and ridges, or the halls. */
    private double terrain(final double x, final double y, final double z, final Cell cell, final Column column) {
        // Exactly one of the three terrains applies, chosen by the same kind test as in the
        // constructor.
        if (land != null) return land.terrain(x, y, z, land.column(x, z));
        return sea ? seaTerrain(y, cell, column, x, z) : hallsTerrain(x, y, z);
    }

    /**
     * key packs the block column, and field records which DeepField filled the cache. edge and top
     * hold one value per ridge in the column's cell and only ever grow.
     */
    private static final class Column { long key = Long.MIN_VALUE; DeepField field; double floor; double[] edge = new double[4], top = new double[4]; }

    /** Per-thread cache of the sea floor and ridge values for the last column asked for. */
    private Column column(final double x, final double z, final Cell cell) {
        final Column c = COLUMN.get();
        // floor(x) goes in the high 32 bits and floor(z), masked to 32 bits, in the low bits. The
        // & binds before the ^, so negative z cannot spill into x's bits; for x = 1, z = -1 the
        // key is 0x1_FFFFFFFF.
        final long key = (long) Mth.floor(x) << 32 ^ Mth.floor(z) & 0xFFFFFFFFL;
        // The cache is reused only for the same block column of the same field. Two points inside
        // one block share the values computed at whichever point came first.
        if (c.key != key || c.field != this) {
            c.key = key;
            c.field = this;
            // Only the sea stores anything. For land and halls the cache just records the key.
            if (sea) {
                c.floor = seaFloor(x, z);
                final int n = cell.ridges.length;
                // Both arrays are sized by the ridge count of this column's cell. The cell is
                // fixed by the column, so later reads never index past n.
                if (c.edge.length < n) { c.edge = new double[n]; c.top = new double[n]; }
                for (int i = 0; i < n; i++) {
                    final Ridge r = cell.ridges[i];
                    c.edge[i] = r.edge(x, z);
                    // top needs the edge value to slope the ridge's crest down near its outline.
                    c.top[i] = r.top(x, z, c.floor, c.edge[i]);
                }
            }
        }
        return c;
    }

    /** The sea floor: undulation at three scales. */
    public double seaFloor(final double x, final double z) {
        // Distances are measured from (cx, 0), the place's centre.
        final double dx = x - cx, dz = z;
        final double rim = Math.sqrt(dx * dx + dz * dz);
        return SEA_FLOOR
                + 18 * (Hashing.noise(dx / 230, 7.1, dz / 230) - 0.5)
                + 6 * (Hashing.noise(dx / 52, 3.3, dz / 52) - 0.5)
                + 2 * (Hashing.noise(dx / 13, 1.7, dz / 13) - 0.5)
                + 260 * Num.smoothstep(place.radius() - 320, place.radius(), rim); // banks up toward the rim
    }

    private double seaTerrain(final double y, final Cell cell, final Column c, final double x, final double z) {
        // Positive only between the floor and SLAB (28) blocks below it. For a floor at -100, y =
        // -110 gives min(10, 18) = 10.
        double d = Math.min(c.floor - y, y - (c.floor - SLAB)); // the slab under the floor
        final Ridge[] ridges = cell.ridges;
        for (int i = 0; i < ridges.length; i++) {
            final double fade = c.edge[i];
            // Noise can add up to 1.5 at most, so an edge below -3 cannot turn positive. Skipping
            // it saves a noise call.
            if (fade < -3) continue; // too far outside this ridge to matter
            // Each ridge is stone where it is inside its noisy outline, below its top and above
            // the slab bottom. Ridges join the slab with max.
            d = Math.max(d, Math.min(fade + 3 * (Hashing.noise(x / 9, y / 4.5, z / 9) - 0.5), Math.min(c.top[i] - y, y - (c.floor - SLAB))));
        }
        // past the place's radius plus a margin, everything is air
        final double rim = (place.radius() + THICK) * (place.radius() + THICK);
        final double fx = x - cx, fz = z;
        // Clamping to -1 rather than returning -1 keeps air that is already deeper than -1
        // unchanged.
        return fx * fx + fz * fz > rim ? Math.min(d, -1) : d;
    }

    /** What the sea's stone is made of: banded ridge flanks above the floor, the slab below. */
    private int seaRock(final double x, final double y, final double z, final double flank, final Column c, final int bx, final int by, final int bz) {
        // Above the floor the stone is a ridge flank, and flank is how deep the point lies in
        // rock.
        if (y > c.floor + 1.5) {
            // Diamonds appear only in the band between 0.5 and 3 blocks deep, and only where
            // Hashing.cell for the block falls below the threshold.
            if (flank < 3 && flank > 0.5 && Hashing.cell(bx, by, bz) < 0.00012) return DIAMOND; // rare single studs near the surface
            // line is the height shifted by wide horizontal noise. Bands keyed on it tilt and
            // waver instead of lying flat.
            final double line = y + 3 * Hashing.noise(x / 40, 0.5, z / 40); // the strike wavers along the flank
            // The outer 2.2 blocks use the striped face pattern.
            if (flank < 2.2) return seaFace(x, y, z, line);
            // interior: thin hydrous bands just behind the face
            if (flank < 7 && Math.floorMod((int) Math.floor(line), 11) < 2) return HYDROUS;
            return RINGWOODITE;
        }
        // the slab: damp patches near its surface
        if (flank < 1.6 && Hashing.noise(x / 18, 4.4, z / 18) < 0.42) return HYDROUS;
        return RINGWOODITE;
    }

    /** The visible face of a ridge, banded in wavy stripes. */
    private static int seaFace(final double x, final double y, final double z, final double line) {
        // Stripes repeat every STRATUM (22) layers after a second, broader waver. For example, a
        // stripe of 5 is below WET and returns HYDROUS, 9 gives the crystal layer, and 10 to 21
        // fall through to mostly ringwoodite.
        final int stripe = Math.floorMod((int) Math.floor(line + 6 * (Hashing.noise(x / 95, 2.5, z / 95) - 0.5)), STRATUM);
        if (stripe < WET) return HYDROUS;
        if (stripe == WET) // one layer of scattered crystal
            return Hashing.noise(x / 7, y / 7 + 3, z / 7) > 0.42 ? CRYSTAL : RINGWOODITE;
        // These remaining layers still get hydrous streaks, stretched vertically by dividing y by
        // 26.
        return Hashing.noise(x / 3.5, y / 26, z / 3.5) > 0.6 ? HYDROUS : RINGWOODITE;
    }

    // features //

    private void sea(final Random r) {
        // The arrival point is the place centre plus its arrival offset. Ridges and pillars are
        // kept away from it.
        final Vec3 shipwreck = place.center().add(place.arrival());
        final double shx = shipwreck.x, shz = shipwreck.z;

        // the first ridge is fixed
        ridges.add(new Ridge(0, new double[]{cx - 190, cx - 70, cx + 60, cx + 190}, new double[]{390, 372, 384, 365}, 40, 125));
        // the rest are scattered, away from the arrival and from each other
        int tries = 0;
        // This stops at 16 ridges, counting the fixed one, or after 400 tries. Rejected candidates
        // still use up Random draws.
        while (ridges.size() < 16 && tries++ < 400) {
            final double a = r.nextDouble() * Math.PI * 2;
            // Distance runs from 180 to 1230. The square root biases draws outward, so the
            // candidates spread more evenly over the area.
            final double d = 180 + Math.sqrt(r.nextDouble()) * 1050;
            final double vx = cx + Math.cos(a) * d, vz = Math.sin(a) * d;
            // No ridge midpoint goes within 300 blocks of the arrival.
            if (Math.hypot(vx - shx, vz - shz) < 300) continue;
            boolean clear = true;
            // Midpoints closer than 290 blocks to any earlier ridge reject the candidate.
            for (final Ridge p : ridges) if (Math.hypot(p.midX - vx, p.midZ - vz) < 290) { clear = false; break; }
            if (!clear) continue;

            // Only half a turn is needed because a ridge runs both ways along its heading.
            final double heading = r.nextDouble() * Math.PI;
            final double length = 160 + r.nextDouble() * 260;
            final double hx = Math.cos(heading), hz = Math.sin(heading);
            final double[] px = new double[4], pz = new double[4];
            for (int i = 0; i < 4; i++) {
                // t takes the values -L/2, -L/6, L/6 and L/2 along the heading. Each point is then
                // shifted up to 35 blocks sideways, which bends the spine.
                final double t = (i / 3.0 - 0.5) * length, side = (r.nextDouble() - 0.5) * 70;
                px[i] = vx + hx * t - hz * side;
                pz[i] = vz + hz * t + hx * side;
            }
            // The index equals the ridge's position in the list, and edge and top use it to vary
            // their noise per ridge.
            ridges.add(new Ridge(ridges.size(), px, pz, 30 + r.nextDouble() * 34, 55 + r.nextDouble() * 90));
        }

        // blisters: a few along every ridge, clinging to its faces
        for (final Ridge ridge : ridges) {
            // Each ridge asks for 4 to 6 blisters. A try is dropped when face finds no wall.
            final int count = 4 + r.nextInt(3);
            for (int i = 0; i < count; i++) {
                // This stays off the last 12% at each end of the spine, where the normal comes
                // from an end segment.
                final double l = 0.12 + r.nextDouble() * 0.76;
                final int side = r.nextBoolean() ? 1 : -1;
                // The height is between a quarter and three quarters of the ridge height above the
                // floor.
                final Vec3 wall = face(ridge, l, side, ridge.height * (0.25 + r.nextDouble() * 0.5));
                if (wall == null) continue;
                final double rad = 3.0 + r.nextDouble() * 1.6;
                // pushed a quarter of its radius out of the face
                final Vec3 center = wall.add(ridge.normal(l).scale(side).scale(rad * 0.25));
                final Blister b = new Blister(blisters.size(), center, rad);
                blisters.add(b);
                solids.add(b.ball);
            }
            // burrows: two on tall ridges, one on short ones, each leading from a face mouth to a vein chamber
            final int mouths = ridge.height > 80 ? 2 : 1;
            // One mouth sits at mid-spine. Two mouths sit at 0.3 and 0.72 along it.
            for (int f = 0; f < mouths; f++) {
                // l is the fraction along the spine where the mouth is placed.
                final double l = mouths == 1 ? 0.5 : f == 0 ? 0.3 : 0.72;
                final int side = r.nextBoolean() ? 1 : -1;
                // The mouth is 14 to 24 blocks above the floor.
                final Vec3 base = face(ridge, l, side, 14 + r.nextDouble() * 10);
                if (base == null) continue;
                final Vec3 normal = ridge.normal(l).scale(side); // outward from the face
                final Vec3 along = ridge.along(l);
                // the path: out of the face, into the ridge, up through a midpoint to the chamber
                final double ridgeTop = seaFloor(base.x, base.z) + Math.min(ridge.height * 0.45, 46);
                // The chamber is shifted 0.12 along the spine toward one side, then clamped so it
                // stays inside the spine's ends.
                final Vec3 summit = ridge.point(Mth.clamp(l + (r.nextBoolean() ? 0.12 : -0.12), 0.08, 0.92));
                // The chamber's height caps the ridge height share at 46 blocks above the local
                // floor.
                final Vec3 tail = new Vec3(summit.x, ridgeTop, summit.z);
                // The path starts 3 blocks outside the face, so the tube opens cleanly through it.
                final Vec3 reveal = base.add(normal.scale(3));
                // 14 blocks into the ridge and 4 up.
                final Vec3 deep = base.subtract(normal.scale(14)).add(0, 4, 0);
                // The bend sits halfway between deep and the chamber, shifted up to 15 blocks
                // along the spine and 6 up.
                final Vec3 highSlope = deep.add(tail).scale(0.5).add(along.scale((r.nextDouble() - 0.5) * 30)).add(0, 6, 0);
                // The chamber centre is stored as vein. lead is a point 12 blocks out from the
                // face in total.
                final Burrow b = new Burrow(burrows.size(), new Vec3[]{reveal, deep, highSlope, tail}, tail, reveal.add(normal.scale(9)));
                burrows.add(b);
                // The tube is carved along the same path the Burrow records, so its recorded route
                // matches the carved tunnel.
                carvers.add(new Tube(b.path, 4.6, 1.6));
                // the chamber: a vein shell with a hollow inside
                solids.add(new Ball(tail, 10.5, VEIN, 0.8));
                carvers.add(new Ball(tail, 6.8, 0, 0.6));
            }
        }

        // pillars: a fixed grove first, then scattered ones clear of the ridges, the arrival and each other
        int pleaded = 0;
        // Holds only pillar footprints, and y is unused. The fixed grove counts toward the limit
        // of 64.
        final List<Vec3> placed = new ArrayList<>();
        // The five fixed offsets are relative to (cx, 0), and all grove pillars are hung.
        for (final double[] d : new double[][]{{-110, 545}, {95, 505}, {-40, 462}, {165, 570}, {-175, 478}}) {
            placed.add(new Vec3(cx + d[0], 0, d[1]));
            pillar(r, cx + d[0], d[1], true);
        }
        // This stops at 64 pillars or 2000 tries.
        while (placed.size() < 64 && pleaded++ < 2000) {
            final double a = r.nextDouble() * Math.PI * 2;
            // The square root spreads candidates over the disk of radius 1320 rather than crowding
            // the centre.
            final double d = Math.sqrt(r.nextDouble()) * 1320;
            final double px = cx + Math.cos(a) * d, pz = Math.sin(a) * d;
            // A candidate is rejected within 40 blocks of the arrival, or where any ridge's edge
            // exceeds -10, meaning inside or within 10 blocks of its outline.
            if (Math.hypot(px - shx, pz - shz) < 40 || insideRidge(px, pz, 10)) continue;
            boolean clear = true;
            for (final Vec3 q : placed) if (Math.hypot(q.x - px, q.z - pz) < 45) { clear = false; break; }
            if (!clear) continue;
            placed.add(new Vec3(px, 0, pz));
            // About 70% of scattered pillars are hung. The rest get a shorter tapered top.
            pillar(r, px, pz, r.nextDouble() < 0.7);
        }
    }

    /**
     * A crystal hex prism rising from 6 blocks under the floor, plus 2 to 4 spurs around its foot.
     */
    private void pillar(final Random r, final double px, final double pz, final boolean hung) {
        final double floor = seaFloor(px, pz);
        final double radius = 3 + r.nextDouble() * 4.5;
        // Hung pillars run up to y = 230 with no taper. Standing ones end 30 to 110 blocks above
        // the floor.
        final double top = hung ? 230 : floor + 30 + r.nextDouble() * 80;
        final double lean = r.nextDouble() * 0.10, direction = r.nextDouble() * Math.PI * 2;
        // The axis length from the sunk base to the top, used to scale the lean.
        final double shaft = top - floor + 6;
        final Vec3 base = new Vec3(px, floor - 6, pz);
        // The tip shifts horizontally by up to 10% of the shaft length, in a random direction.
        final Vec3 tip = new Vec3(px + Math.cos(direction) * lean * shaft, top, pz + Math.sin(direction) * lean * shaft);
        // A standing pillar tapers linearly over its last 2.2 radii. Hung ones keep full width to
        // the top.
        solids.add(new Prism(base, tip, radius, hung ? 0 : radius * 2.2, CRYSTAL, true, false));
        // spurs: short hexes leaning out from the pillar's foot
        final int spurs = 2 + r.nextInt(3);
        for (int i = 0; i < spurs; i++) {
            final double direction2 = r.nextDouble() * Math.PI * 2;
            // Spur bases sit between 1 and 1.6 pillar radii out from the centre, 2 blocks below
            // the floor.
            final double reach = radius * (1 + r.nextDouble() * 0.6);
            final Vec3 spurBase = new Vec3(px + Math.cos(direction2) * reach, floor - 2, pz + Math.sin(direction2) * reach);
            final double climb = 7 + r.nextDouble() * 15;
            // This direction points outward and up, mostly up. Spurs are 7 to 22 blocks long.
            final Vec3 spurTip = spurBase.add(new Vec3(Math.cos(direction2) * 0.55, 0.85, Math.sin(direction2) * 0.55).normalize().scale(climb));
            final double spurRadius = 1.2 + r.nextDouble() * 1.3;
            // Spurs taper over 2.5 of their radii, usually their whole length, so they come to a
            // point.
            solids.add(new Prism(spurBase, spurTip, spurRadius, spurRadius * 2.5, CRYSTAL, true, false));
        }
    }

    private boolean insideRidge(final double x, final double z, final double margin) {
        // This uses the same edge measure as seaTerrain, so margin counts blocks outside the noisy
        // outline.
        for (final Ridge p : ridges) if (p.edge(x, z) > -margin) return true;
        return false;
    }

    /**
     * A point {@code height} above the sea floor on the {@code side} face of a ridge at {@code l}:
     * walks out from the spine until the ridge ends or drops below that height.
     * Null if that happens within 4 blocks of the spine, or never.
     */
    public @Nullable Vec3 face(final Ridge ridge, final double l, final int side, final double height) {
        // The spoke is the spine point, and n is the horizontal normal flipped to the chosen side.
        final Vec3 spoke = ridge.point(l), n = ridge.normal(l).scale(side);
        // Despite its name, floor is the target height: the floor at the spine plus height.
        final double floor = seaFloor(spoke.x, spoke.z) + height;
        // The walk advances in 1-block steps up to twice the ridge width from the spine.
        for (double s = 0; s < ridge.width * 2.0; s++) {
            final double x = spoke.x + n.x * s, z = spoke.z + n.z * s;
            final double margin = ridge.edge(x, z);
            // The walk stops at the first step where the point is within half a block of the
            // outline or the crest falls within 3 blocks of the target height. Stopping before 4
            // steps means there is no usable face on that side.
            if (margin < 0.5 || ridge.top(x, z, seaFloor(x, z), margin) < floor + 3) return s < 4 ? null : new Vec3(x, floor, z);
        }
        return null;
    }

    /**
     * The halls' base density. It is positive in a THICK shell around each hall and below its
     * deck, and negative inside halls, in passages, far away and below y = -188.
     */
    private double hallsTerrain(final double x, final double y, final double z) {
        // This is the largest depth inside any hall interior above its deck, or inside any
        // passage.
        double rock = -1_000_000_000; // how far inside a hall or passage
        // This is the smallest distance outside any hall wall.
        double air = 1_000_000_000; // how far outside the nearest hall wall
        for (final Hall hall : halls) {
            final double dx = x - hall.x, dz = z - hall.z;
            final double rd = Math.sqrt(dx * dx + dz * dz);
            // Halls this far away only contribute an approximate outside distance past 1.25 radii.
            // That distance exceeds THICK + 20, so it cannot form stone, and the wall noise is
            // skipped.
            if (rd > hall.radius * 1.25 + THICK + 20) { air = Math.min(air, rd - hall.radius * 1.25); continue; }
            final double wall = hall.wall(dx, y, dz, rd);
            // Inside both the wall and above the deck counts as open. Under the deck, y - floor is
            // negative and keeps the point in rock.
            rock = Math.max(rock, Math.min(wall, y - hall.floor(rd))); // the deck, curving up the skirt
            air = Math.min(air, -wall);
        }
        for (final Passage p : passages) {
            // Passages only add openings, joined with the hall interiors by max.
            rock = Math.max(rock, p.open(x, y, z));
        }
        // Worked example: a point 10 blocks outside a wall gives air = 10, rock = -10, and min(50,
        // y + 188, 10) = 10, which is stone. At 70 outside, 60 - 70 = -10 is air.
        return Math.min(Math.min(THICK - air, y + 188), -rock); // a shell THICK around the halls, a floor below, halls and passages opened
    }

    /** The halls' stone: wavy ferro stripes and scattered ferro specks near the surface in mantle rock. */
    private int hallsRock(final double x, final double y, final double z, final double wall, final int bx, final int by, final int bz) {
        // The stripe repeats every 17 layers of a noise-shifted height, and 3 layers of each
        // repeat are FERRO.
        if (Math.floorMod((int) Math.floor(y + 5 * Hashing.noise(x / 60, 2.5, z / 60) + 2 * Hashing.noise(x / 11, y / 11, z / 11)), 17) < 3)
            return FERRO;
        // Specks appear only within 3 blocks of the rock's surface, and only where Hashing.cell
        // for the block falls below 0.03.
        if (Hashing.cell(bx, by, bz) < 0.03 && wall < 3) return FERRO;
        return MANTLE;
    }

    private void halls(final Random r) {
        // Each row holds an x offset from cx, an absolute z and a radius. Deck heights are drawn
        // per hall, between -150 and -136.
        final double[][] specs = {{0, 600, 200}, {-330, 330, 175}, {-470, -120, 235}, {-150, -470, 170}, {290, -560, 205}};
        for (int i = 0; i < specs.length; i++)
            halls.add(new Hall(i, cx + specs[i][0], specs[i][1], specs[i][2], -150 + r.nextDouble() * 14));
        // passages between neighbouring halls, above the higher deck
        for (int i = 0; i + 1 < halls.size(); i++) {
            // Only consecutive halls in the list are linked, so each passage joins one hall to the
            // next.
            final Hall a = halls.get(i), b = halls.get(i + 1);
            // The passage's axis is level, 44 blocks above the higher deck. Passage.open squashes
            // its height.
            final double y = Math.max(a.floor, b.floor) + 44;
            // The tunnel runs centre to centre, so it opens both halls' walls where it crosses
            // them.
            passages.add(new Passage(new Vec3(a.x, y, a.z), new Vec3(b.x, y, b.z), 30));
        }
        // Beams are kept clear of this point in addBeam.
        final Vec3 shipwreck = place.center().add(place.arrival());
        for (final Hall hall : halls) {
            // free-standing beams: wall to wall, or every fourth try from the deck up to the wall
            final List<Beam> felled = new ArrayList<>();
            int tries = 0;
            // This keeps going until 4 beams without holders exist in this hall or 200 tries are
            // used. Braces are added only later, so here every beam counts.
            while (felled.stream().filter(b -> b.holders.isEmpty()).count() < 4 && tries++ < 200) {
                final Vec3 a, b;
                // Tries 3, 7, 11 and so on pick a beam rising from under the deck to the wall 110
                // to 190 blocks above it.
                if (tries % 4 == 3) {
                    final double t = r.nextDouble() * Math.PI * 2, rd = hall.radius * (0.35 + r.nextDouble() * 0.25);
                    a = new Vec3(hall.x + Math.cos(t) * rd, hall.floor - 4, hall.z + Math.sin(t) * rd);
                    // The wall end is within about 0.3 radians of the deck end's angle. wallPoint
                    // caps it at y = 185.
                    b = hall.wallPoint(t + (r.nextDouble() - 0.5) * 0.6, hall.floor + 110 + r.nextDouble() * 80, 12);
                } else {
                    final double t = r.nextDouble() * Math.PI * 2, dt = 0.7 + r.nextDouble() * 0.5;
                    final double height = hall.floor + 40 + r.nextDouble() * 220;
                    a = hall.wallPoint(t, height, 12);
                    // The far end sits 0.7 to 1.2 radians further round, at a height up to 40
                    // blocks different.
                    b = hall.wallPoint(t + dt, height + (r.nextDouble() - 0.5) * 80, 12);
                }
                final double length = a.distanceTo(b);
                // Only beams 90 to 190 blocks long are kept, to match the hall's scale.
                if (length < 90 || length > 190) continue;
                addBeam(hall, felled, a, b, 4.5 + r.nextDouble() * 1.8, null, shipwreck);
            }
            // braces: thinner beams from the wall to a point along an existing beam
            tries = 0;
            int quota = 5 + r.nextInt(3);
            // This adds 5 to 7 braces on top of 4 roots. It runs out at 400 tries, and is skipped
            // when no root beam was placed.
            while (felled.size() < 4 + quota && tries++ < 400 && !felled.isEmpty()) {
                final Beam parent = felled.get(r.nextInt(felled.size()));
                // Braces nest at most three levels below a root, so depth never exceeds 3.
                if (parent.depth >= 3) continue;
                final double atT = 0.22 + r.nextDouble() * 0.56;
                // An attachment point within 8 blocks of the parent's midpoint is rejected. That
                // keeps braces off the middle band where the parent's prism is marked SEAM.
                if (Math.abs(atT - 0.5) * parent.length < 8) continue;
                final Vec3 strand = parent.at(atT);
                // The wall end lies roughly outward from the attachment point, within about 0.7
                // radians. Its height ranges from 28 below to 42 above the attachment.
                final Vec3 shore = hall.wallPoint(Math.atan2(strand.z - hall.z, strand.x - hall.x) + (r.nextDouble() - 0.5) * 1.4,
                        strand.y + (r.nextDouble() - 0.4) * 70, 12);
                final double length = shore.distanceTo(strand);
                if (length < 55 || length > 150) continue; // out of range; try another pick
                // The end is pushed 0.9 of the parent's radius past the attachment, so the brace
                // sinks into the parent. addBeam skips the overlap test against the parent for the
                // same reason.
                addBeam(hall, felled, shore, strand.add(strand.subtract(shore).normalize().scale(parent.radius * 0.9)), 3.0 + r.nextDouble() * 1.5, parent, shipwreck);
            }
            // low slabs lying across the deck, their base sunk half a block
            for (int i = 0; i < 18; i++) {
                final double t = r.nextDouble() * Math.PI * 2;
                // The square root spreads slabs evenly over the deck, within 85% of the radius.
                final double rd = Math.sqrt(r.nextDouble()) * hall.radius * 0.85;
                final double vx = hall.x + Math.cos(t) * rd, vz = hall.z + Math.sin(t) * rd;
                // Bases follow the deck curve, so slabs near the edge sit on the rising skirt.
                final double floor = hall.floor(rd);
                final double direction = r.nextDouble() * Math.PI * 2;
                final double length = 6 + r.nextDouble() * 16;
                final Vec3 colBase = new Vec3(vx, floor - 0.5, vz);
                final Vec3 colTip = colBase.add(Math.cos(direction) * length, 2 + r.nextDouble() * 5, Math.sin(direction) * length);
                // These are squarish, untapered bridgmanite prisms, 6 to 22 blocks long, rising 2
                // to 7 blocks from base to end.
                solids.add(new Prism(colBase, colTip, 1.4 + r.nextDouble() * 1.6, 0, BRIDGMANITE, false, false));
            }
        }
    }

    private void addBeam(final Hall hall, final List<Beam> felled, final Vec3 a, final Vec3 b, final double r, final @Nullable Beam holder, final Vec3 shipwreck) {
        // keep beams clear of the arrival point
        if (Num.segment(shipwreck.x, shipwreck.y, shipwreck.z, a.x, a.y, a.z, b.x, b.y, b.z) < r + 36) return;
        // A beam is rejected if it comes within 3 blocks of touching any beam already in this
        // hall, except its own holder.
        for (final Beam f : felled) if (f != holder && segments(a, b, f.from, f.to) < r + f.radius + 3) return;
        // The global index is the beam's position in beams, while hall.index ties it to its hall.
        final Beam beam = new Beam(beams.size(), hall.index, a, b, r, holder);
        felled.add(beam);
        beams.add(beam);
        // The prism is the only shape that makes the beam's rock. Beam itself is the record
        // callers read.
        solids.add(beam.prism);
    }

    /**
     * Sampling 25 points only approximates the distance. For long segments, the closest approach
     * can fall between samples and be overestimated by up to half a step.
     */
    private static double segments(final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d) {
        // approximate segment-segment distance: sample one segment at 25 points against the other
        double best = Double.MAX_VALUE;
        // The inclusive bound makes 25 samples from t = 0 to t = 1.
        for (int i = 0; i <= 24; i++) {
            final Vec3 p = a.lerp(b, i / 24.0);
            best = Math.min(best, Num.segment(p.x, p.y, p.z, c.x, c.y, c.z, d.x, d.y, d.z));
        }
        return best;
    }

    // terrain sampling //

    /** Density at a block centre, clamped to [-1, 1]; -1 where no deep place claims the column. */
    public static float densityAt(final int x, final int y, final int z) {
        // This looks up the place per call. Querying many blocks one by one repeats that lookup
        // each time.
        final DeepField field = at(x, z);
        // Sampled at the block centre. Clamping confines the result to a range without changing
        // its sign.
        return field == null ? -1f : (float) Mth.clamp(field.density(x + 0.5, y + 0.5, z + 0.5), -1, 1);
    }

    public static int matterAt(final int x, final int y, final int z) {
        final DeepField field = at(x, z);
        // Sampled at the block centre, and 0 means air or no deep place.
        return field == null ? 0 : field.matter(x + 0.5, y + 0.5, z + 0.5);
    }

    /**
     * Fills a buffer for one volume: material codes when {@code present}, clamped density otherwise.
     * Outside a column's span, and everywhere when no field claims the volume, it gets 0 or -1.
     */
    public static void fill(final DensityBuffer buffer, final DensityVolume volume, final boolean present) {
        // The filler for unclaimed points: 0 for material, -1 for density.
        final float off = present ? 0 : -1;
        // The field is looked up once, at the volume's minimum corner, and used for every column
        // in the volume.
        final DeepField field = at(volume.minBlockX(), volume.minBlockZ());
        if (field == null) {
            buffer.fill(off);
            return;
        }
        final double[] span = new double[2]; // column floor/roof, read once per (x, z)
        for (int z = 0; z < volume.sizeZ(); z++) {
            final double wz = volume.blockZ(z) + 0.5;
            for (int x = 0; x < volume.sizeX(); x++) {
                final double wx = volume.blockX(x) + 0.5;
                // Values for one (x, z) are written at base + y, for y from 0 to sizeY - 1.
                final int base = volume.indexUnchecked(x, 0, z);
                final Cell cell = field.cell(wx, wz);
                // The span is computed once per column, so points above or below the possible rock
                // skip the full density evaluation.
                field.span(wx, wz, cell, field.column(wx, wz, cell), span);
                for (int y = 0; y < volume.sizeY(); y++) {
                    final double wy = volume.minBlockY() + y * volume.stepBlockY() + 0.5;
                    // The test also fills empty spans, where floor > ceil, with off, since every y
                    // falls outside them.
                    if (!(wy < span[0] || wy > span[1])) {
                        buffer.set(base + y, present
                                ? (float) field.matter(wx, wy, wz)
                                : (float) Mth.clamp(field.density(wx, wy, wz), -1, 1));
                    } else {
                        buffer.set(base + y, off);
                    }
                }
            }
        }
    }

    /** Where rock can stand in this column: between out[0] and out[1], widened to cover any solid feature over it. */
    private void span(final double x, final double z, final Cell cell, final Column column, final double[] out) {
        double floor, ceil;
        if (sea) {
            // Covers the slab plus a 2-block margin below it, and up to 3 above the floor.
            floor = column.floor - SLAB - 2;
            ceil = column.floor + 3;
            // Ridges that can add stone here raise the ceiling to their top plus 4. Their edge
            // threshold of -4 is looser than seaTerrain's cutoff of -3.
            for (int i = 0; i < cell.ridges.length; i++) if (column.edge[i] > -4) ceil = Math.max(ceil, column.top[i] + 4);
        } else if (land == null) {
            // Matches the y + 188 floor in hallsTerrain. At y = 192 and above, wallPoint and
            // Hall.wall stop growing their taper.
            floor = -190;
            ceil = 192;
            double edge = Double.MAX_VALUE;
            for (final Hall h : halls) {
                final double rd = Math.hypot(x - h.x, z - h.z);
                if (rd < h.radius * 0.7) { ceil = h.floor(rd) + 4; edge = -1; break; } // open hall: stone only up to the deck
                edge = Math.min(edge, rd - h.radius * 1.25);
            }
            if (edge > 64) { ceil = -1000; floor = 1000; } // far from every hall: an empty span
        } else {
            // The land writes its own span into out. It is copied into floor and ceil so the
            // solids below can widen it.
            land.span(land.column(x, z), out);
            floor = out[0];
            ceil = out[1];
        }
        // Any solid whose horizontal box covers the column widens the span to its full height,
        // keeping pillars, beams and blisters that reach past the terrain range.
        for (final Feature f : cell.solids) if (x >= f.minX && x <= f.maxX && z >= f.minZ && z <= f.maxZ) {
            ceil = Math.max(ceil, f.maxY + 1);
            floor = Math.min(floor, f.minY - 1);
        }
        out[0] = floor;
        out[1] = ceil;
    }

    /**
     * One grid square's ridges, solids and carvers. A feature that spans several squares appears
     * in each of them.
     */
    private static final class Cell {
        final Ridge[] ridges;
        final Feature[] solids;
        final Feature[] carvers;

        Cell(final Ridge[] ridges, final Feature[] solids, final Feature[] carvers) {
            this.ridges = ridges;
            this.solids = solids;
            this.carvers = carvers;
        }
    }

    /** A sea ridge: a polyline spine with a width and a height over the sea floor. */
    public static final class Ridge {
        public final int index;
        final double[] xs;
        final double[] zs;
        final double width;
        public final double height;
        /**
         * This is the spine's box padded by 1.25 widths plus 8 blocks, wide enough to hold the
         * noisy outline.
         */
        final double minX, minZ, maxX, maxZ;
        /**
         * The midpoint between the middle two spine points, used for the spacing test when ridges
         * are placed.
         */
        final double midX, midZ;

        Ridge(final int index, final double[] xs, final double[] zs, final double width, final double height) {
            this.index = index;
            this.xs = xs;
            this.zs = zs;
            this.width = width;
            this.height = height;
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (int i = 0; i < xs.length; i++) {
                x0 = Math.min(x0, xs[i]);
                z0 = Math.min(z0, zs[i]);
                x1 = Math.max(x1, xs[i]);
                z1 = Math.max(z1, zs[i]);
            }
            // edge's width factor is at most 1.18, so the padding covers the outline whenever the
            // noise stays within its usual range.
            final double pad = width * 1.25 + 8;
            minX = x0 - pad;
            minZ = z0 - pad;
            maxX = x1 + pad;
            maxZ = z1 + pad;
            // Four-point spines are assumed here, since xs[1] and xs[2] are read directly.
            midX = (xs[1] + xs[2]) * 0.5;
            midZ = (zs[1] + zs[2]) * 0.5;
        }

        /** How far inside the ridge's noisy outline a column is; -50 outside its box. */
        public double edge(final double x, final double z) {
            // -50 is low enough for every caller's threshold (-3, -4, -margin) to treat the column
            // as outside.
            if (x < minX || x > maxX || z < minZ || z > maxZ) return -50;
            double dist = Double.MAX_VALUE;
            for (int i = 0; i + 1 < xs.length; i++)
                dist = Math.min(dist, Num.segment(x, 0, z, xs[i], 0, zs[i], xs[i + 1], 0, zs[i + 1]));
            // The local width varies from 0.82 to 1.18 of width as the noise value runs from 0 to
            // 1. The result is that width minus the horizontal distance to the nearest spine
            // segment, so it is positive inside.
            return width * (0.82 + 0.36 * Hashing.noise(x / 38, 11 + index, z / 38)) - dist;
        }

        /** Top height of the ridge over a column, sloping down near its outline. */
        public double top(final double x, final double z, final double floor, final double edge) {
            // The crest varies from 0.86 to 1.14 of height. Within 8 blocks of the outline it
            // drops 1.2 blocks per block, so at edge 0 it is 9.6 lower.
            return floor + height * (0.86 + 0.28 * Hashing.noise(x / 90, 5 + index, z / 90)) - Math.max(0, 8 - edge) * 1.2;
        }

        public Vec3 point(final double t) {
            // t is clamped and scaled to segment space. For four points, t = 0.5 gives s = 1.5,
            // which is halfway between points 1 and 2.
            final double s = Mth.clamp(t, 0, 1) * (xs.length - 1);
            // The min keeps t = 1 on the last segment. For example, s = 3 gives i = 2 and f = 1,
            // which is the last point.
            final int i = Math.min(xs.length - 2, (int) Math.floor(s));
            final double f = s - i;
            return new Vec3(Mth.lerp(f, xs[i], xs[i + 1]), 0, Mth.lerp(f, zs[i], zs[i + 1]));
        }

        public Vec3 along(final double t) {
            final double s = Mth.clamp(t, 0, 1) * (xs.length - 1);
            final int i = Math.min(xs.length - 2, (int) Math.floor(s));
            // This is the direction of the segment holding t, so it jumps at the spine's joints
            // rather than turning smoothly.
            return new Vec3(xs[i + 1] - xs[i], 0, zs[i + 1] - zs[i]).normalize();
        }

        public Vec3 normal(final double t) {
            final Vec3 a = along(t);
            // A horizontal quarter turn of along. side values of +1 and -1 pick the two faces.
            return new Vec3(-a.z, 0, a.x);
        }
    }

    /**
     * Each feature carries an axis-aligned box set in its constructor. contains tests it first,
     * and density is evaluated only inside it.
     */
    abstract static class Feature {
        double minX, minY, minZ, maxX, maxY, maxZ;

        final void box(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        final boolean contains(final double x, final double y, final double z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * Positive inside the shape, in roughly block units.
         */
        abstract double density(double x, double y, double z);

        /**
         * The rock code at a point, used when this feature wins the solid test in matter.
         */
        abstract int matter(double x, double y, double z);
    }

    /** A straight shaft, hexagonal or squarish in section, optionally tapering to a tip. */
    static final class Prism extends Feature {
        final Vec3 from;
        final Vec3 to;
        final double length;
        final double radius;
        final double tip;
        final int code;
        final boolean hex;
        final boolean seam;
        /**
         * u is the unit axis from from to to, and p and q complete a right-handed frame across it.
         */
        private final double ux, uy, uz;
        private final double px, py, pz;
        private final double qx, qy, qz;

        Prism(final Vec3 from, final Vec3 to, final double radius, final double tip, final int code, final boolean hex, final boolean seam) {
            this.from = from;
            this.to = to;
            this.radius = radius;
            this.tip = tip;
            this.code = code;
            this.hex = hex;
            this.seam = seam;
            final Vec3 axis = to.subtract(from);
            length = axis.length();
            final Vec3 u = axis.normalize();
            // Crossing with the Y axis degenerates when the axis is nearly vertical, so such axes
            // are crossed with X instead.
            final Vec3 p = Math.abs(u.y) > 0.9 ? u.cross(new Vec3(1, 0, 0)).normalize() : u.cross(new Vec3(0, 1, 0)).normalize();
            final Vec3 q = u.cross(p);
            ux = u.x;
            uy = u.y;
            uz = u.z;
            px = p.x;
            py = p.y;
            pz = p.z;
            qx = q.x;
            qy = q.y;
            qz = q.z;
            // Padding of 1.5 radii covers the widest corners of either cross-section.
            final double pad = radius * 1.5 + 1;
            box(Math.min(from.x, to.x) - pad, Math.min(from.y, to.y) - pad, Math.min(from.z, to.z) - pad,
                    Math.max(from.x, to.x) + pad, Math.max(from.y, to.y) + pad, Math.max(from.z, to.z) + pad);
        }

        @Override
        double density(final double x, final double y, final double z) {
            final double dx = x - from.x, dy = y - from.y, dz = z - from.z;
            // The distance along the axis from the start point.
            final double along = dx * ux + dy * uy + dz * uz;
            // Points more than a block beyond either end are outside.
            if (along < -1 || along > length + 1) return -1;
            final double a = Math.abs(dx * px + dy * py + dz * pz);
            final double b = Math.abs(dx * qx + dy * qy + dz * qz);
            // A hex section takes the larger of b and a * 0.866 + b * 0.5, giving a hexagon of
            // apothem r. The squarish section blends a stretched box with a diamond.
            final double section = hex ? Math.max(b, a * 0.866 + b * 0.5) : Math.max(Math.max(a, b * 1.2), (a + b) * 0.76);
            double r = radius;
            // Over the last tip blocks the radius shrinks linearly to 0. For example, with length
            // 20 and tip 10, at along 15 the radius is halved.
            if (tip > 0 && along > length - tip) r *= Math.max(0, (length - along) / tip);
            // The ends are flat caps half a block past each endpoint. For example, with radius 3,
            // along 5 and a = b = 1, the hex section is 1.366, and the density is min(1.634, 5.5,
            // length - 4.5).
            return Math.min(r - section, Math.min(along + 0.5, length - along + 0.5));
        }

        @Override
        int matter(final double x, final double y, final double z) {
            // This is a band SEAM_HALF blocks either side of the axis midpoint, 3 blocks thick in
            // all, measured along the axis.
            if (seam && Math.abs((x - from.x) * ux + (y - from.y) * uy + (z - from.z) * uz - length * 0.5) < SEAM_HALF) return SEAM;
            return code;
        }

        Vec3 at(final double t) {
            return from.lerp(to, t);
        }
    }

    /** A bumpy sphere. */
    static final class Ball extends Feature {
        final Vec3 center;
        final double radius;
        final int code;
        final double bumps;

        Ball(final Vec3 center, final double radius, final int code, final double bumps) {
            this.center = center;
            this.radius = radius;
            this.code = code;
            this.bumps = bumps;
            // The bumps can push the surface out by up to bumps, so the box pads for that plus a
            // block.
            final double pad = radius + bumps + 1;
            box(center.x - pad, center.y - pad, center.z - pad, center.x + pad, center.y + pad, center.z + pad);
        }

        @Override
        double density(final double x, final double y, final double z) {
            final double dx = x - center.x, dy = y - center.y, dz = z - center.z;
            // The surface is displaced by up to bumps in either direction, using noise over a
            // 3-block scale.
            return radius + bumps * (Hashing.noise(x / 3, y / 3, z / 3) - 0.5) * 2 - Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        @Override
        int matter(final double x, final double y, final double z) {
            // Only vein balls get diamond specks, and only where Hashing.cell for the block falls
            // below 0.004.
            if (code == VEIN && Hashing.cell(Mth.floor(x), Mth.floor(y), Mth.floor(z)) < 0.004) return DIAMOND;
            return code;
        }
    }

    /** A noisy tube along a polyline, flaring near its first point. */
    static final class Tube extends Feature {
        final Vec3[] path;
        final double radius;
        final double flare;

        Tube(final Vec3[] path, final double radius, final double flare) {
            this.path = path;
            this.radius = radius;
            this.flare = flare;
            double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (final Vec3 p : path) {
                x0 = Math.min(x0, p.x);
                y0 = Math.min(y0, p.y);
                z0 = Math.min(z0, p.z);
                x1 = Math.max(x1, p.x);
                y1 = Math.max(y1, p.y);
                z1 = Math.max(z1, p.z);
            }
            // The pad covers the noisy radius, the flare near the mouth, and a margin.
            final double pad = radius + flare + 2;
            box(x0 - pad, y0 - pad, z0 - pad, x1 + pad, y1 + pad, z1 + pad);
        }

        @Override
        double density(final double x, final double y, final double z) {
            double dist = Double.MAX_VALUE;
            for (int i = 0; i + 1 < path.length; i++) {
                final Vec3 a = path[i], b = path[i + 1];
                dist = Math.min(dist, Num.segment(x, y, z, a.x, a.y, a.z, b.x, b.y, b.z));
            }
            // Distance from the first path point. The flare is full there and fades to nothing at
            // 14 blocks.
            final double mouth = path[0].distanceTo(new Vec3(x, y, z));
            // The radius varies from 0.88 to 1.12 of radius. For example, at the mouth a 4.6
            // radius tube reaches about 6.2 with its full flare.
            return radius * (0.88 + 0.24 * Hashing.noise(x / 7, y / 7, z / 7)) + flare * Math.max(0, 1 - mouth / 14) - dist;
        }

        @Override
        int matter(final double x, final double y, final double z) {
            // Tubes are only used as carvers, so this code is never used for rock.
            return 0;
        }
    }

    public static final class Blister {
        public final int index;
        public final Vec3 center;
        public final double radius;
        final Ball ball;

        Blister(final int index, final Vec3 center, final double radius) {
            this.index = index;
            this.center = center;
            this.radius = radius;
            // The blister's own rock is a BLISTER ball with small bumps. Its ball is what goes
            // into solids.
            ball = new Ball(center, radius, BLISTER, 0.4);
        }

        public BlockPos pos() {
            // The block containing the centre point.
            return BlockPos.containing(center);
        }
    }

    public static final class Burrow {
        public final int index;
        public final Vec3[] path;
        public final Vec3 vein;
        public final Vec3 lead;

        /**
         * path starts outside the face and ends at the chamber centre, which is also vein. lead
         * lies further out from the face than the mouth.
         */
        Burrow(final int index, final Vec3[] path, final Vec3 vein, final Vec3 lead) {
            this.index = index;
            this.path = path;
            this.vein = vein;
            this.lead = lead;
        }

        /**
         * The first path point, just outside the ridge face.
         */
        public Vec3 mouth() {
            return path[0];
        }
    }

    public static final class Hall {
        public final int index;
        public final double x;
        public final double z;
        public final double radius;
        public final double floor;

        /**
         * floor is the flat deck height at the centre. floor(rd) gives the curved deck elsewhere.
         */
        Hall(final int index, final double x, final double z, final double radius, final double floor) {
            this.index = index;
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.floor = floor;
        }

        /** How far inside the hall's wobbly wall a point is; the wall leans inward toward the top. */
        double wall(final double dx, final double y, final double dz, final double rd) {
            final double angle = Math.atan2(dz, dx);
            // The wobble combines a broad and a fine noise over the wall angle and height, so the
            // wall's outline varies with height. index offsets the noise per hall.
            final double wobble = 0.1 * (Hashing.noise(Math.cos(angle) * 3 + index * 7, y / 60, Math.sin(angle) * 3) - 0.5) * 2
                    + 0.03 * (Hashing.noise(Math.cos(angle) * 14, y / 12, Math.sin(angle) * 14 + index) - 0.5) * 2;
            // The wall shrinks to 88% of its radius from the deck up to y = 191.
            final double taper = 1 - 0.12 * Num.smoothstep(floor, 191, y);
            // Positive inside the wall. This is the same taper that wallPoint uses, without the
            // wobble.
            return radius * (1 + wobble) * taper - rd;
        }

        /** Deck height at a distance from the centre, curving up toward the wall. */
        public double floor(final double rd) {
            // The deck stays flat out to 0.7 radius, then rises 34 blocks by the wall. For
            // example, with radius 200 it starts curving at 140.
            return floor + 34 * Num.smoothstep(radius * 0.7, radius, rd);
        }

        Vec3 wallPoint(final double angle, final double y, final double inset) {
            // A positive inset puts the point beyond the untapered wall, into the shell, so beam
            // ends sit in the rock.
            final double rd = radius * (1 - 0.12 * Num.smoothstep(floor, 191, y)) + inset;
            // Heights are capped at 185, below the top of the taper range.
            return new Vec3(x + Math.cos(angle) * rd, Math.min(185, y), z + Math.sin(angle) * rd);
        }
    }

    /** A tunnel between halls, squashed vertically. */
    static final class Passage {
        final Vec3 from;
        final Vec3 to;
        final double radius;

        Passage(final Vec3 from, final Vec3 to, final double radius) {
            this.from = from;
            this.to = to;
            this.radius = radius;
        }

        double open(final double x, final double y, final double z) {
            // Scaling the height offset by 1.4 makes the cross-section elliptical. A 30-block
            // radius gives about 21.4 blocks vertically.
            final double dy = (y - from.y) * 1.4;
            // This works because both endpoints share one height, so the sample point's height is
            // moved to the squashed value.
            return radius - Num.segment(x, from.y + dy, z, from.x, from.y, from.z, to.x, to.y, to.z);
        }
    }

    /**
     * A bridgmanite beam in one hall, linked to the beam that holds it and to the beams it holds.
     */
    public static final class Beam {
        public final int index;
        public final int hall;
        public final Vec3 from;
        public final Vec3 to;
        public final double radius;
        public final double length;
        public final int depth;
        /**
         * A brace has exactly one holder, and root beams have none. held collects the braces
         * attached to this beam.
         */
        public final List<Beam> holders = new ArrayList<>(1);
        public final List<Beam> held = new ArrayList<>(2);
        final Prism prism;

        Beam(final int index, final int hall, final Vec3 from, final Vec3 to, final double radius, final @Nullable Beam holder) {
            this.index = index;
            this.hall = hall;
            this.from = from;
            this.to = to;
            this.radius = radius;
            length = from.distanceTo(to);
            // Beams are untapered and squarish, with a seam band marked across their middle.
            prism = new Prism(from, to, radius, 0, BRIDGMANITE, false, true);
            if (holder != null) {
                holders.add(holder);
                holder.held.add(this);
                // Depth counts holders up to the root, so a brace on a root has depth 1.
                depth = holder.depth + 1;
            } else {
                depth = 0;
            }
        }

        public Vec3 at(final double t) {
            return from.lerp(to, t);
        }

        public BlockPos seam() {
            // The block containing the axis midpoint, the centre of the SEAM band.
            return BlockPos.containing(at(0.5));
        }

        public Vec3 axis() {
            // The unit direction from from to to.
            return to.subtract(from).normalize();
        }
    }
}
