package me.welbevik.unbound.worldgen;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collection;
import java.util.function.Consumer;

import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The suspended terrain of a drift: scattering, ID space, and density fields.
 *
 * A drift is a horizontal grid of cells on a fixed Y lattice. Each cell
 * independently rolls whether an island exists there, from settings and a hash
 * alone. Islands never touch their cell border, so neighbours do not need joint
 * rules and the field tiles any number of chunks with no shared state.
 *
 * Islands can be cleared by radius; kept islands survive clears.
 */
public final class DriftLayout {
    /**
     * born clamps size by side, up and down to keep islands inside their cells. A shape that
     * reaches past these extents can cross the cell margins.
     */
    public enum Shape {
        /** Flat-topped island with a hanging, lumpy underside. */
        ISLE(1.15f, 0.40f, 1.25f),
        /** Crystal cluster: faceted arms from a central core. */
        DRUSE(1.85f, 1.85f, 1.85f),
        /** Downward teeth below a deck. */
        COMB(1.10f, 0.50f, 0.75f),
        /** Thin tilted rings floating in the air. */
        SKEIN(1.05f, 1.05f, 1.05f),
        /** Amorphous lumpy mass. */
        BLOB(1.30f, 0.95f, 0.95f),
        /** Arched ribs along a chord, joined by a ridge along their crowns. */
        RIBS(1.35f, 1.25f, 1.00f);

        /** Horizontal, upward and downward reach as multiples of size. */
        final float side, up, down;

        Shape(float side, float up, float down) {
            this.side = side;
            this.up = up;
            this.down = down;
        }

        /** Shapes described by vertical column spans rather than a density field. */
        boolean columns() {
            // This must match the cases of column(): these shapes get 0 from density's sign and -1
            // from density.
            return this == ISLE || this == COMB || this == BLOB;
        }
    }

    /**
     * An island type: a shape with its weight, size range and look.
     *
     * @param min smallest size
     * @param max largest size
     * @param caches chance of a pillar cache on top
     */
    public record Kind(String id, Shape shape, float weight, float min, float max, int color, boolean glow, float caches) {
        /**
         * A caches value of 0 means cache() always returns null.
         */
        public Kind(String id, Shape shape, float weight, float min, float max, int color, boolean glow) {
            this(id, shape, weight, min, max, color, glow, 0f);
        }
    }

    /**
     * Raises island chance around a centre, fading quadratically to the radius.
     *
     * A non-negative {@code kind} is favoured for islands within reach, more
     * strongly near the centre; -1 leaves the kind choice to the weights.
     */
    public record Hotspot(double x, double z, double radius, float boost, int kind) {}

    /** A resolved island: everything needed to query its density anywhere. */
    public record Island(int kind, double x, double y, double z, float size, long hash) {}

    // Copy-on-write so server tick edits cannot race worldgen readers.
    private volatile LongOpenHashSet cleared = new LongOpenHashSet();
    // Cell keys of islands that survive clears.
    private volatile LongOpenHashSet kept = new LongOpenHashSet();

    private final String id;
    private final long seed;
    private final int cell, cellY, minY, maxY, field;
    private final float fill, weights;
    private final Kind[] kinds;
    private final Hotspot[] hotspots;

    private static final float SQRT_3 = 1.7320508f;

    public DriftLayout(String id, int cell, int cellY, int minY, int maxY,
                       float fill, int field, Kind[] kinds, Hotspot[] hotspots) {
        this.id = id;
        this.cell = cell;
        this.cellY = cellY;
        this.minY = minY;
        this.maxY = maxY;
        this.fill = fill;
        this.field = field;
        this.kinds = kinds;
        this.hotspots = hotspots;
        // The same id always yields the same seed, and so the same layout.
        this.seed = id.hashCode() * 0x5DEECE66DL + 0x2545F4914F6CDD1DL;
        float w = 0;
        for (Kind k : kinds) {
            w += k.weight();
        }
        this.weights = w;
    }

    /** Clears islands within radius of (x, z) and returns the layout. */
    public synchronized DriftLayout clear(double x, double z, double radius) {
        // Writers are serialised by synchronized and build a fresh set, so readers holding the old
        // set never see it change mid-lookup.
        LongOpenHashSet next = new LongOpenHashSet(this.cleared);
        int x0 = Mth.floor((x - radius) / (double) this.cell);
        int x1 = Mth.floor((x + radius) / (double) this.cell);
        int z0 = Mth.floor((z - radius) / (double) this.cell);
        int z1 = Mth.floor((z + radius) / (double) this.cell);
        for (int gx = x0; gx <= x1; gx++) {
            for (int gz = z0; gz <= z1; gz++) {
                double dx = Mth.clamp(x, gx * (double) this.cell, (gx + 1) * (double) this.cell) - x;
                double dz = Mth.clamp(z, gz * (double) this.cell, (gz + 1) * (double) this.cell) - z;
                // This tests the distance from (x, z) to the nearest point of the cell's square,
                // and the comparison is strict, so a radius of 0 clears nothing. Example: cell 64,
                // x = 100, radius 30 tests grid columns 1..2, and column 2 is cleared only if its
                // edge at 128 is within reach in both axes.
                if (dx * dx + dz * dz < radius * radius) {
                    next.add(column(gx, gz));
                }
            }
        }
        // The volatile write publishes the finished set in one step; readers see either the old
        // set or the new one.
        this.cleared = next;
        return this;
    }

    /**
     * This is the current snapshot. clear and restore replace the set rather than mutate it, so it
     * is treated as read-only once published.
     */
    public LongOpenHashSet cleared() {
        return this.cleared;
    }

    /** Replaces the cleared columns and forgets all kept islands. */
    public synchronized void restore(LongOpenHashSet cleared) {
        // The given set becomes the snapshot as-is. All kept islands are dropped, so islands in
        // cleared columns vanish again.
        this.cleared = cleared;
        this.kept = new LongOpenHashSet();
    }

    public synchronized void keep(Collection<Long> islands) {
        // An empty collection publishes no new set.
        if (islands.isEmpty()) return;
        LongOpenHashSet next = new LongOpenHashSet(this.kept);
        next.addAll(islands);
        this.kept = next;
    }

    /** The island for a packed cell key, or null when the cell is empty or cleared. */
    public @Nullable Island islandOf(long cell) {
        // The arithmetic right shifts sign-extend each 21-bit field, so negative cell coordinates
        // come back negative. Shifting left by 1 first drops bit 63, which key never sets.
        int kx = (int) (cell << 1 >> 43), ky = (int) (cell << 43 >> 43), kz = (int) (cell << 22 >> 43);
        return island(kx, ky, kz);
    }

    // Packs cell coordinates, 21 bits each: x, z, y from high to low.
    private static long key(long kx, long ky, long kz) {
        // Each coordinate keeps its low 21 bits, so cells in -1048576..1048575 round-trip through
        // islandOf and bornOf. Coordinates beyond that wrap onto other cells.
        return ((kx & 0x1FFFFF) << 42) | ((kz & 0x1FFFFF) << 21) | (ky & 0x1FFFFF);
    }

    public boolean clearedAt(double x, double z) {
        return this.cleared.contains(column(Mth.floor(x / this.cell), Mth.floor(z / this.cell)));
    }

    private static long column(int x, int z) {
        // z is masked to 32 bits so a negative z cannot sign-extend over x. These column keys are
        // a different space from the cell keys built by key.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public String id() {
        return this.id;
    }

    public Kind kind(int i) {
        return this.kinds[i];
    }

    public int kinds() {
        return this.kinds.length;
    }

    public int cell() {
        return this.cell;
    }

    /** Kind index by kind id, -1 when absent. */
    public int kindIndex(String id) {
        for (int i = 0; i < this.kinds.length; i++) {
            if (this.kinds[i].id().equals(id)) return i;
        }
        return -1;
    }

    /**
     * The island occupying a cell, or null; islands in cleared columns are gone
     * unless kept.
     */
    public @Nullable Island island(int kx, int ky, int kz) {
        // Clears remove a whole (x, z) column through every Y layer, while kept islands are
        // matched by their full cell key. Keeping one island therefore leaves the other layers of
        // its column cleared.
        boolean removed = this.cleared.contains(column(kx, kz)) && !this.kept.contains(key(kx, ky, kz));
        return removed ? null : born(kx, ky, kz);
    }

    /** The island a cell would hold ignoring clears. */
    public @Nullable Island bornOf(long cell) {
        return born((int) (cell << 1 >> 43), (int) (cell << 43 >> 43), (int) (cell << 22 >> 43));
    }

    private @Nullable Island born(int kx, int ky, int kz) {
        int groundY = this.minY + ky * this.cellY;
        // Only cells lying wholly within minY..maxY hold islands. Example: minY 0, cellY 32, maxY
        // 255 gives ky 7 (224 + 32 = 256, allowed) as the last layer, and ky 8 is rejected.
        if (ky < 0 || groundY + this.cellY > this.maxY + 1) return null;

        // Every roll below salts this hash differently, so existence, kind, size and position are
        // independent and depend only on seed and cell.
        long h = Hashing.mix(Hashing.mix(this.seed, kx, kz), ky, 0x51A7);
        double bx = (kx + 0.5) * this.cell, bz = (kz + 0.5) * this.cell;

        // Scattering: base, low-frequency clusters, and hotspot boosts.
        float chance = this.fill * cluster(kx, kz);
        int pin = -1;
        float pinStrength = 0;
        for (var hs : this.hotspots) {
            double dist = Math.sqrt((bx - hs.x()) * (bx - hs.x()) + (bz - hs.z()) * (bz - hs.z()));
            if (dist < hs.radius()) {
                // f runs from 1 at the centre to 0 at the radius, and the boost scales with f
                // squared. Example: halfway out adds boost * 0.25.
                float f = (float) (1 - dist / hs.radius());
                chance += hs.boost() * f * f;
                // The hotspot with the strongest f wins the pin; on a tie the earlier hotspot
                // keeps it.
                if (hs.kind() >= 0 && f > pinStrength) {
                    pinStrength = f;
                    pin = hs.kind();
                }
            }
        }
        if (Hashing.unit(h) >= Math.min(0.9f, chance)) return null; // capped at 0.9: no cell is ever guaranteed an island

        // The pin applies with chance pinStrength * 0.9, up to 0.9 at a hotspot centre. The pin
        // and the weighted pick use separate salts, so one roll does not bias the other.
        int kind = pin >= 0 && Hashing.unit(Hashing.mix(h, 3, 0)) < pinStrength * 0.9f
                ? pin : pick(Hashing.unit(Hashing.mix(h, 4, 0)));
        Kind kn = this.kinds[kind];
        Shape s = kn.shape();
        // Squared roll: sizes lean towards the small end of the range.
        float v = Hashing.unit(Hashing.mix(h, 5, 0));
        // Since v squared has a median of 0.25, half of all islands fall in the bottom quarter of
        // the range. Example: min 4 and max 12 give a median size of 6.
        float size = Mth.lerp(v * v, kn.min(), kn.max());
        // Sizes shrink until the shape fits its cell with a 2-block margin,
        // so neighbours can never touch.
        size = Math.min(size, Math.min((this.cell * 0.5f - 2f) / s.side,
            (this.cellY - 4f) / (s.up + s.down)));
        // Horizontal position in the cell, kept clear of other cells' reach.
        float margin = size * s.side;
        // After the clamp, 2 * margin is at most cell - 4, so span is at least 2. The island's
        // horizontal reach stays 1 block inside each cell edge, and neighbouring reaches end at
        // least 2 blocks apart.
        float span = this.cell - 2f * margin - 2f;
        double jx = kx * this.cell + 1.0 + margin + Hashing.unit(Hashing.mix(h, 6, 0)) * Math.max(0, span);
        double jz = kz * this.cell + 1.0 + margin + Hashing.unit(Hashing.mix(h, 7, 0)) * Math.max(0, span);
        // Vertical position, kept clear of the cell's top and bottom.
        float slack = this.cellY - size * (s.up + s.down) - 4f;
        // The bottom (jy - size * down) stays at least 2 blocks above groundY, and the top stays
        // at least 2 blocks below the next layer.
        double jy = groundY + 2.0 + size * s.down + Hashing.unit(Hashing.mix(h, 8, 0)) * Math.max(0, slack);

        // The island's own hash drives its shape and is salted apart from the placement rolls.
        return new Island(kind, jx, jy, jz, size, Hashing.mix(h, 9, 0));
    }

    private int pick(float t) {
        // Kinds with zero weight are never picked. Index 0 is the fallback when rounding leaves r
        // non-negative, or when all weights are zero. Example: weights 3 and 1 with t = 0.8 give r
        // = 3.2, then 0.2, then -0.8, so kind 1.
        float r = t * this.weights;
        for (int i = 0; i < this.kinds.length; i++) {
            r -= this.kinds[i].weight();
            if (r < 0) return i;
        }
        return 0;
    }

    /** Scattering density in 0.15..1.7: sparse floor, rich clusters. */
    private float cluster(int kx, int kz) {
        float fx = kx / (float) this.field, fz = kz / (float) this.field;
        float v = smooth2(this.seed ^ 0x3C6EF372L, fx, fz) * 0.65f
            + smooth2(this.seed ^ 0x1F83D9ABL, fx * 2.3f + 7.1f, fz * 2.3f - 3.7f) * 0.35f;
        // The noise sum maps into 0..1; below 0.3 it sits on the 0.15 floor and above 0.75 it
        // reaches the 1.7 peak.
        float u = Mth.clamp(((v + 1f) * 0.5f - 0.3f) / 0.45f, 0f, 1f);
        // smoothstep ease between the 0.15 floor and the 1.7 peak
        return 0.15f + 1.55f * u * u * (3 - 2 * u);
    }

    /** Visits every island whose cell overlaps the given box. */
    public void forEach(double x0, double y0, double z0, double x1, double y1, double z1,
                        Consumer<Island> out) {
        // Flooring before floorDiv sends negative coordinates to the lower cell, so x = -0.5 with
        // cell 64 falls in cell -1.
        int kx0 = Math.floorDiv((int) Math.floor(x0), this.cell);
        int kx1 = Math.floorDiv((int) Math.floor(x1), this.cell);
        int kz0 = Math.floorDiv((int) Math.floor(z0), this.cell);
        int kz1 = Math.floorDiv((int) Math.floor(z1), this.cell);
        int ky0 = Math.max(0, Math.floorDiv((int) Math.floor(y0) - this.minY, this.cellY));
        // The count of whole cells bounds ky1, so partial top layers, which born rejects, are
        // skipped. Example: 256 / 32 gives ky up to 7.
        int ky1 = Math.min((this.maxY + 1 - this.minY) / this.cellY - 1,
            Math.floorDiv((int) Math.floor(y1) - this.minY, this.cellY));

        for (int kx = kx0; kx <= kx1; kx++) {
            for (int kz = kz0; kz <= kz1; kz++) {
                for (int ky = ky0; ky <= ky1; ky++) {
                    // Islands are visited by cell overlap, not by their own bounds; cleared and
                    // kept rules apply here.
                    Island island = island(kx, ky, kz);
                    if (island != null) out.accept(island);
                }
            }
        }
    }

    /** Packed key of the cell containing a block position. */
    public long cellKey(int bx, int by, int bz) {
        long kx = Math.floorDiv(bx, this.cell);
        long kz = Math.floorDiv(bz, this.cell);
        // A block below minY yields a negative ky, which the 21-bit packing keeps. born then
        // rejects it on unpacking.
        return key(kx, Math.floorDiv(by - this.minY, this.cellY), kz);
    }

    public @Nullable Island islandAt(double x, double y, double z) {
        int ky = Math.floorDiv((int) Math.floor(y) - this.minY, this.cellY);
        return island(Math.floorDiv((int) Math.floor(x), this.cell), ky, Math.floorDiv((int) Math.floor(z), this.cell));
    }

    /**
     * Block position of a pillar cache on top of the island's centre column, or
     * null when the kind has no cache, the roll fails, or the centre column is
     * empty or too thin. Only {@link Shape#columns()} kinds can have one.
     */
    public int @Nullable [] cache(Island island) {
        Kind kind = this.kinds[island.kind()];
        if (kind.caches() <= 0 || !kind.shape().columns()) return null;
        // This uses a salt of its own, so the cache roll is independent of the island's shape
        // rolls.
        if (Hashing.unit(Hashing.mix(island.hash(), 77, 7)) >= kind.caches()) return null;

        // The column shapes write at most one span, so 8 floats is room to spare.
        float[] column = new float[8];

        int ix = (int) Math.floor(island.x());
        int iz = (int) Math.floor(island.z());
        int n = column(island, ix + 0.5, iz + 0.5, column);
        if (n == 0) return null;
        // iy is the highest block whose centre is at or below the top. Example: top 70.3 gives
        // block 69 (centre 69.5). That centre must also be at or above the bottom of the span.
        int iy = (int) Math.floor(column[n * 2 - 1] - 0.5);
        if (iy + 0.5f < column[n * 2 - 2]) return null; // column too thin

        return new int[]{ix, iy, iz};
    }

    /** Horizontal reach of the island from its centre. */
    public float reach(Island island) {
        return island.size() * this.kinds[island.kind()].shape().side;
    }

    public double top(Island island) {
        return island.y() + island.size() * this.kinds[island.kind()].shape().up;
    }

    public double bottom(Island island) {
        return island.y() - island.size() * this.kinds[island.kind()].shape().down;
    }

    /**
     * Writes the vertical spans {bottom, top} of a column-shaped island at (x, z)
     * into out and returns how many were written; 0 outside the island or for
     * shapes without columns.
     */
    public int column(Island island, double x, double z, float[] out) {
        Kind kind = this.kinds[island.kind()];
        float dx = (float) (x - island.x());
        float dz = (float) (z - island.z());
        float size = island.size();
        long h = island.hash();
        return switch (kind.shape()) {
            case ISLE -> isle(dx, dz, size, h, (float) island.y(), out);
            case COMB -> comb(dx, dz, size, h, (float) island.y(), out);
            case BLOB -> blob(dx, dz, size, h, (float) island.y(), out);
            default -> 0;
        };
    }

    /** Whether the shape is described by column spans. */
    public boolean columns(Island island) {
        return this.kinds[island.kind()].shape().columns();
    }

    /** Isle column: flat deck and jagged underside. */
    private static int isle(float dx, float dz, float size, long h, float island, float[] out) {
        float horizontal = Mth.sqrt(dx * dx + dz * dz);
        float angle = (float) Mth.atan2(dz, dx);
        // three quiet angle harmonics for the rim shape
        float ar = size * (0.84f + 0.10f * Mth.cos(2*angle + phase(h,1))
            + 0.07f * Mth.cos(3*angle + phase(h,2)) + 0.04f * Mth.cos(5*angle + phase(h,3))
            ) * (1f + 0.08f * smooth2(h, dx / 6f, dz / 6f));
        float radial = horizontal / ar;
        if (radial >= 1f) return 0;
        // low hills riding a gently domed deck
        float humps = smooth2(h ^ 0x9E37L, dx / 9f, dz / 9f);
        float top = island + size * 0.13f * (1 - radial * radial) + 1.4f * humps;
        // columnar undercut: the underside folds from flat ceiling to deep cusps.
        float shafts = Math.max(0, smooth2(h ^ 0x7F4AL, dx / 4.5f, dz / 4.5f));
        // The 0.10 floor keeps some underside at the rim. The pow curve deepens it fastest just
        // inside the rim.
        float attachment = size * (0.10f + 0.80f * (float) java.lang.Math.pow(1f - radial, 0.75))
            * (0.85f + 0.25f * smooth2(h ^ 0x51EDL, dx / 8f, dz / 8f))
            + size * 0.22f * shafts * shafts * (1f - radial);
        float bottom = island - attachment;

        out[0] = bottom;
        // island - attachment is the bottom, so every span is at least 1.5 blocks thick even at
        // the rim.
        out[1] = Math.max(top, island - attachment + 1.5f);
        return 1;
    }

    /**
     * Columns for BLOB: a lobed disc swollen into a lens above and below the
     * deck, with its top and bottom clipped by randomly tilted planes.
     */
    private static int blob(float dx, float dz, float size, long h, float deck, float[] out) {
        float horizontal = Mth.sqrt(dx * dx + dz * dz);
        float angle = (float) Mth.atan2(dz, dx);
        float ar = size * (1f + 0.16f * Mth.cos(3 * angle + phase(h, 1))
            + 0.09f * Mth.cos(5 * angle + phase(h, 2))
            + 0.05f * Mth.cos(7 * angle + phase(h, 3)));
        float radial = horizontal / ar;
        if (radial >= 1f) return 0;
        // a lens whose half-height falls off towards the rim
        float half = size * 0.72f * Mth.sqrt(1f - radial * radial);
        float crown = deck + half * (0.90f + 0.28f * smooth2(h ^ 0x2B7EL, dx / 7f, dz / 7f));
        float foot = deck - half * (0.85f + 0.30f * smooth2(h ^ 0x6A09L, dx / 6f, dz / 6f));
        // random tilts make the top uneven
        float raiseA = (Hashing.unit(Hashing.mix(h, 21, 0)) - 0.5f) * 1.4f;
        float raiseB = (Hashing.unit(Hashing.mix(h, 22, 0)) - 0.5f) * 1.4f;
        // the top is capped by a tilted plane a bounded height above the deck
        float top = Math.min(crown, deck + size * (0.25f + 0.30f * Hashing.unit(Hashing.mix(h, 23, 0)))
            + raiseA * dx * 0.5f + raiseB * dz * 0.5f);
        float liftA = (Hashing.unit(Hashing.mix(h, 24, 0)) - 0.5f) * 1.2f;
        float liftB = (Hashing.unit(Hashing.mix(h, 25, 0)) - 0.5f) * 1.2f;
        float bottom = Math.max(foot, deck - size * (0.30f + 0.35f * Hashing.unit(Hashing.mix(h, 26, 0)))
            + liftA * dx * 0.5f + liftB * dz * 0.5f);
        // spans thinner than a block are dropped
        if (top - bottom < 1f) return 0;

        out[0] = bottom; out[1] = top;
        return 1;
    }

    /**
     * Hanging teeth for COMB: hexagonal prisms on a hex grid reaching below
     * the deck.
     */
    private static int comb(float dx, float dz, float size, long h, float deck, float[] out) {
        float spacing = 3.4f + 1.2f * Hashing.unit(Hashing.mix(h, 31, 0));
        // axial hex coordinates, rounded to the nearest tooth centre
        float fq = (0.57735026f * dx - dz / 3f) / spacing;
        float fr = 0.66666667f * dz / spacing, fs = -fq - fr;
        // Cube coordinates must sum to 0, and rounding each one alone can break that. The one with
        // the largest rounding error is rebuilt from the other two.
        int rq = Math.round(fq), rr = Math.round(fr), rs = Math.round(fs);
        float dq = Math.abs(rq - fq), dr = Math.abs(rr - fr), ds = Math.abs(rs - fs);
        if (dq > dr && dq > ds) rq = -rr - rs;
        else if (ds > dr) rs = -rq - rr;
        else rr = -rq - rs;
        float px = spacing * SQRT_3 * (rq + rr / 2f), pz = spacing * 1.5f * rr;
        long th = Hashing.mix(h, rq, rr);
        float horizontal = Mth.sqrt(px * px + pz * pz);
        // teeth reaching past the island's jittered radius are dropped
        if (horizontal + spacing * 0.8f > size * (0.66f + 0.34f * Hashing.unit(th))) return 0;
        // each tooth's own regular-hexagon window
        float lx = Math.abs(dx - px), lz = Math.abs(dz - pz);
        // The hexagon distance across flats is compared with the apothem spacing * sqrt(3) / 2;
        // inset is positive inside the tooth.
        float window = Math.max(lx, lx * 0.5f + lz * SQRT_3 / 2f);
        float inset = spacing * SQRT_3 / 2f - window;
        // The 0.01 keeps the division finite when size is 0.
        float sink = 1f - horizontal / (size + 0.01f);
        // teeth grow taller and longer towards the centre
        float bottom = deck + size * (0.08f + 0.3f * Hashing.unit(Hashing.mix(th, 1, 0))) * (0.5f + 0.5f * sink);
        float tip = deck - size * (0.20f + 0.45f * Hashing.unit(Hashing.mix(th, 2, 0))) * (0.45f + 0.55f * sink);
        // some wide teeth are cut down to a short stub
        boolean ridge = Hashing.unit(Hashing.mix(th, 3, 0)) < 0.38f && inset > 2.6f;
        if (inset < 0f) return 0;         // outside the tooth: sky between teeth
        if (inset < 1.2f) {                // near the tooth's rim
            out[0] = tip;
            out[1] = bottom + 1f;
            return 1;
        }

        out[0] = tip;
        out[1] = ridge ? tip + 2f : bottom;
        return 1;
    }

    /**
     * Density of a non-column island at a point: positive inside.
     *
     * Column shapes return -1; their extent comes from {@link #column}.
     */
    public float density(Island island, double x, double y, double z) {
        Kind kind = this.kinds[island.kind()];
        float dx = (float) (x - island.x());
        float dy = (float) (y - island.y());
        float dz = (float) (z - island.z());
        float size = island.size();
        return switch (kind.shape()) {
            case DRUSE -> druse(dx, dy, dz, size, island.hash());
            case SKEIN -> skein(dx, dy, dz, size, island.hash());
            case RIBS -> ribs(dx, dy, dz, size, island.hash());
            default -> -1f; // column shapes answer column(), not the sign.
        };
    }

    private static float druse(float dx, float dy, float dz, float size, long h) {
        // Core: a noisy sphere the arms root in.
        float body = size * 0.36f * (1f + 0.25f * smooth2(h, dx / 3f + dy * 0.3f, dz / 3f - dy * 0.2f))
            - Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Arms: faceted spears from the core in random directions, with a
        // vertical component between -0.6 and 1.
        int arms = 4 + (int) (Hashing.unit(Hashing.mix(h, 40, 0)) * 4f);
        float out = body;
        for (int i = 0; i < arms; i++) {
            long ah = Hashing.mix(h, 41 + i, i);
            float az = Hashing.unit(ah) * Mth.TWO_PI;      // azimuth
            float rise = Mth.lerp(Hashing.unit(Hashing.mix(ah, 1, 0)), -0.6f, 1f);
            // el sets the horizontal part so that the arm axis is a unit vector.
            float el = Mth.sqrt(Math.max(0f, 1f - rise * rise));
            float axx = Mth.cos(az) * el, ayy = rise, azz = Mth.sin(az) * el;
            float len = size * (1f + 0.85f * Hashing.unit(Hashing.mix(ah, 2, 0)));
            float rad = Math.max(1.3f, size * (0.15f + 0.11f * Hashing.unit(Hashing.mix(ah, 3, 0))));
            float t = dx * axx + dy * ayy + dz * azz; // travel along the arm
            if (t < 0f || t > len) continue;
            float qx = dx - axx * t, qy = dy - ayy * t, qz = dz - azz * t;
            float nx, ny, nz;                                 // arm cross-axes
            // A horizontal perpendicular is used unless the axis is near vertical, where it would
            // shrink towards zero.
            if (Math.abs(ayy) < 0.9f) { nx = azz; ny = 0f; nz = -axx; } else { nx = 1f; ny = 0f; nz = 0f; }
            float nn = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= nn; ny /= nn; nz /= nn;
            float ux = ayy * nz - azz * ny, uy = azz * nx - axx * nz, uz = axx * ny - ayy * nx;
            float qn = Math.abs(qx * nx + qy * ny + qz * nz), qu = Math.abs(qx * ux + qy * uy + qz * uz);
            // hexagonal cross-section around the arm axis
            float prism = Math.max(qn * 0.8660254f + qu * 0.5f, qu);
            // taper towards the tip; flat cap at the end
            float taper = Math.min(1f, (len - t) / (len * 0.34f));
            // Taking the max unions each arm with the core. min with len - t flattens the far end
            // into a cap.
            out = Math.max(out, Math.min(rad * taper - prism, len - t));
        }
        return out;
    }

    private static float skein(float dx, float dy, float dz, float size, long h) {
        // Strands: two or three thin rings (tori) of random tilt around the centre.
        float rad = Math.max(1.3f, size * 0.09f);
        float out = -1e9f;
        // There are always 2 or 3 strands, so the -1e9 start value is always replaced.
        int strands = 2 + ((Hashing.unit(Hashing.mix(h, 50, 0)) < 0.5f) ? 1 : 0);
        for (int i = 0; i < strands; i++) {
            long ah = Hashing.mix(h, 51 + i, i);
            // ring axis: random azimuth, tilted up to 1.3 rad from vertical
            float az = Hashing.unit(ah) * Mth.TWO_PI;
            float ct = Hashing.unit(Hashing.mix(ah, 1, 0)) * 1.3f;
            float stn = Mth.sin(ct);
            float axx = stn * Mth.cos(az), ayy = Mth.cos(ct), azz = stn * Mth.sin(az);
            float len = size * (0.62f + 0.24f * Hashing.unit(Hashing.mix(ah, 2, 0)));
            float t = dx * axx + dy * ayy + dz * azz;  // project onto the axis
            float qx = dx - axx * t, qy = dy - ayy * t, qz = dz - azz * t;
            // ft and t are the offsets from the ring's circle within and along its plane, so this
            // field is a torus of tube radius rad.
            float ft = Mth.sqrt(qx * qx + qy * qy + qz * qz) - len;
            // distance to the ring's circle
            out = Math.max(out, rad - Mth.sqrt(ft * ft + t * t));
        }
        return out;
    }

    private static float ribs(float dx, float dy, float dz, float size, long h) {
        // Ribs: parallel arcs, open at the bottom, stacked along a random
        // horizontal chord, plus a ridge along their crowns.
        float heading = Hashing.unit(h) * Mth.TWO_PI;
        float cx = Mth.cos(heading), cz = Mth.sin(heading);
        float sway = (Hashing.unit(Hashing.mix(h, 60, 0)) - 0.5f) * 1.1f;
        float swc = Mth.cos(sway), sws = Mth.sin(sway);
        // up axis, tilted about the chord by the sway angle
        float ux = -cz * sws, uy = swc, uz = cx * sws;
        // across axis: cross of the tilted up axis and the chord (cx, 0, cz)
        float rx = uy * cz;
        float ry = uz * cx - ux * cz;
        float rz = -uy * cx;
        float rn = Mth.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rn;
        ry /= rn;
        // u is perpendicular to the chord, so r is already unit length. Normalising absorbs
        // rounding.
        rz /= rn;
        // This gives 2 to 4 ribs, centred symmetrically about the island's centre.
        int teeth = 2 + (int) (Hashing.unit(Hashing.mix(h, 61, 0)) * 3f);
        float spacing = size * 0.34f;
        float thick = Math.max(1.6f, size * 0.08f);
        float out = -1e9f;
        float along = dx * cx + dz * cz;     // position along the chord
        float across = dx * rx + dy * ry + dz * rz;  // across the chord
        float depth = dx * ux + dy * uy + dz * uz;   // along the tilted up axis
        for (int i = 0; i < teeth; i++) {
            float center = (i - (teeth - 1) / 2f) * spacing;
            float offset = along - center;
            float toothLength = size * (0.95f - 0.12f * Math.abs(i - (teeth - 1) / 2f));
            float angle = (float) Mth.atan2(across, depth);
            float cap = 2.18f; // ~125 degrees from the up axis: arcs open at the bottom
            float contour;
            // Inside the cap the distance is measured to the arc's circle. Beyond it the distance
            // is measured to the arc's end point, which leaves the open bottom rounded.
            if (Math.abs(angle) <= cap) {
                float ring = Mth.sqrt(across * across + depth * depth) - toothLength;
                contour = Mth.sqrt(ring * ring + offset * offset);
            } else {
                float edge = Mth.sin(Math.copySign(cap, angle)) * toothLength;
                float height = Mth.cos(cap) * toothLength;
                float px = across - edge;
                float py = depth - height;
                contour = Mth.sqrt(px * px + py * py + offset * offset);
            }
            // Ribs are up to 35% thicker at the crown, where cos(angle) is 1.
            out = Math.max(out, thick * (1f + 0.35f * Math.max(0f, Mth.cos(angle))) - contour);
        }
        float centerline = depth - size * 0.95f;
        float childRibRadius = thick * 1.45f;
        float childRibField = childRibRadius - Mth.sqrt(across * across + centerline * centerline);
        // The ridge spans the ribs plus 0.4 spacing at each end. Example: 3 ribs with centres at
        // -1, 0 and 1 spacing give a ridge over |along| < 1.9 spacing.
        if (Math.abs(along) < spacing * (teeth / 2f + 0.4f)) out = Math.max(out, childRibField);
        return out;
    }

    private static float phase(long h, int i) {
        // The salt 77 keeps these phases apart from the low-index rolls made with salt 0.
        return Hashing.unit(Hashing.mix(h, i, 77)) * Mth.TWO_PI;
    }

    /** Smooth value noise in [-1, 1]. */
    static float smooth2(long seed, float x, float z) {
        int x0 = Mth.floor(x), z0 = Mth.floor(z);
        float tx = x - x0, tz = z - z0;
        // The smoothstep fade makes the noise continuous in slope across lattice squares. The
        // output stays in [-1, 1] because it blends corner values only.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        float a = lattice(seed, x0, z0), b = lattice(seed, x0 + 1, z0);
        float c = lattice(seed, x0, z0 + 1), d = lattice(seed, x0 + 1, z0 + 1);
        return Mth.lerp(tz, Mth.lerp(tx, a, b), Mth.lerp(tx, c, d));
    }

    private static float lattice(long seed, int x, int z) {
        return Hashing.unit(Hashing.mix(seed, x, z)) * 2f - 1f;
    }
}
