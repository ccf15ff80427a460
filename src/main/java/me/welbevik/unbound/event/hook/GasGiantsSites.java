/*
 * Places the gas-giant event features deterministically from the active event's start tick and a
 * per-kind salt, so repeated queries over the same area return the same sites. Each public query
 * takes a probe point and a square reach, walks every grid cell that square touches, and hashes
 * the cell with the event key. It keeps a cell when the first hash draw falls below the kind's
 * share, then positions the site inside the cell using further draws. Timed kinds go through
 * forEpochs, fixed kinds through forCells, and columns and grains run their own loops keyed by
 * field cycle and band index. The records then derive all time-dependent state from their own
 * fields.
 */
package me.welbevik.unbound.event.hook;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;

/**
 * Pure placement for the gas-giant events' sites: deterministic scatters over fixed
 * cells, seeded by the event's start, so every query near the same spot agrees.
 */
public final class GasGiantsSites {
    /**
     * Cell sizes are in blocks, epochs and warnings are in ticks, and a share is the fraction of
     * candidates kept, because a draw below it passes.
     */
    public static final int IMPACT_CELL = 44;
    public static final int IMPACT_EPOCH = 1500;
    public static final float IMPACT_SHARE = 0.55F;
    public static final int IMPACT_WARN = 120;
    public static final float IMPACT_RADIUS = 7.0F;
    public static final int SPRITE_CELL = 40;
    public static final int SPRITE_EPOCH = 240;
    public static final float SPRITE_SHARE = 0.5F;
    public static final int SPRITE_WARN = 30;
    public static final float ELF_SPEED = 0.5F;
    public static final float ELF_RADIUS = 20.0F;
    public static final float ELF_BAND = 0.9F;
    public static final int TOWER_CELL = 38;
    public static final float TOWER_SHARE = 0.4F;
    public static final int TOWER_LAYER = 8;
    public static final int STRIKE_WARN = 50;
    public static final float BAND_WIDTH = 20.0F;
    public static final float BAND_SPEED = 0.12F;
    public static final float BAND_SPACING = 150.0F;
    public static final int GRAIN_CELL = 7;
    public static final float GRAIN_SHARE = 0.3F;
    public static final int FROST_CELL = 30;
    public static final float FROST_SHARE = 0.6F;
    public static final int COLUMN_CELL = 36;
    public static final float COLUMN_SHARE = 0.5F;
    public static final int FIELD_CYCLE = 900;
    public static final int FIELD_FLIP = 600;
    public static final int FLIP_WARN = 40;
    public static final float COLUMN_RADIUS = 1.7F;
    public static final int COLUMN_HEIGHT = 26;
    public static final int BERG_CELL = 72;
    public static final float BERG_SHARE = 0.45F;
    public static final int BERG_WARN = 120;
    public static final int BERG_RISE = 40;
    public static final int SCOOTER_CELL = 128;
    public static final float SCOOTER_SHARE = 0.85F;
    public static final float SCOOTER_SPEED = 0.45F;
    public static final float SCOOTER_CORE = 2.6F;
    public static final float SCOOTER_WAKE = 7.0F;

    /** One impact site and the tick it lands. */
    public record Impact(long id, int x, int z, long hit) {}

    /** One sprite: a flash, then an expanding ring. */
    public record Sprite(long id, int x, int z, long flash) {
        /**
         * The ring starts SPRITE_WARN (30) ticks after the flash.
         */
        public long ring() {
            return flash + SPRITE_WARN;
        }

        /** The ring's radius at the clock, or -1 before it starts or once it has spread out. */
        public float radius(float time) {
            // With flash 1000 the ring starts at 1030, so at time 1050 the spread is 20 * 0.5 =
            // 10. After 40 ticks the spread passes ELF_RADIUS and the ring reports -1 again.
            float since = time - ring();
            if (since < 0.0F) {
                return -1.0F;
            }
            float spread = since * ELF_SPEED;
            return spread > ELF_RADIUS ? -1.0F : spread;
        }

        public long fades() {
            // ceil(20 / 0.5) = 40 ticks after the ring starts, which is the last tick where radius
            // still returns a non-negative value.
            return ring() + (long) Math.ceil(ELF_RADIUS / ELF_SPEED);
        }
    }

    /** A tower growing one layer per {@link #TOWER_LAYER} ticks, struck periodically once mostly grown. */
    public record Tower(long id, int x, int z, long start, float radius, int height) {
        public int grown(long time) {
            // Before the start, truncation or the clamp yields 0, and growth never exceeds height.
            return Mth.clamp((int) ((time - start) / TOWER_LAYER), 0, height);
        }

        /** The first strike at or after the clock. */
        public long strikeAfter(long time) {
            // The first strike comes once 70% of the layers have grown at 8 ticks each, so a
            // height-20 tower first strikes 112 ticks after its start. Each tower's period is
            // fixed between 300 and 499 ticks, and each period adds its own jitter of 0 to 59
            // ticks, drawn from id + index.
            long first = start + height * 8L * 7L / 10L;
            int period = 300 + (int) (GasGiantsSites.unit(id, 7) * 200.0F);
            long from = Math.max(time, first);
            long index = Math.floorDiv(from - first, period);
            long strike = first + index * period + (long) (GasGiantsSites.unit(id + index, 8) * 60.0F);
            // The jitter can put this period's strike before from. Because the jitter is smaller
            // than any period, the next period's strike is always at or after from. For example,
            // with first 1000, period 400 and time 1450, the index is 1 and a jitter of 30 gives
            // 1430. That is too early, so index 2 gives 1800 plus its own jitter.
            if (strike < from) {
                long next = index + 1L;
                strike = first + next * period + (long) (GasGiantsSites.unit(id + next, 8) * 60.0F);
            }
            return strike;
        }
    }

    public record Bloom(long id, int x, int z, long start, int radius, int grow) {
        public float radius(long time) {
            // Grows linearly from 0 at start to the full radius after grow ticks, and is 0 before
            // start. For example, radius 10 with grow 1500 gives 5 at 750 ticks.
            return radius * Mth.clamp((float) (time - start) / grow, 0.0F, 1.0F);
        }
    }

    /** A column shown within one field cycle until the field flips. */
    public record Column(long id, int x, int z, long cycle, long appear) {
        public long flip() {
            // The field flips 600 ticks into its 900-tick cycle.
            return cycle + FIELD_FLIP;
        }

        public float shown(float time) {
            // The column is hidden before it appears and from the flip onward. In between it fades
            // in over 40 ticks, so with appear at 100 the value at 120 is 0.5.
            if (!(time < appear) && !(time >= flip())) {
                return Mth.clamp((time - appear) / FLIP_WARN, 0.0F, 1.0F);
            }
            return 0.0F;
        }
    }

    public record Berg(long id, int x, int z, long emerge, int radius, int height) {}

    /** A scooter circling its center at a fixed angular rate. */
    public record Scooter(long id, double cx, double cz, float radius, float phase, float turn) {
        public double x(float time) {
            // Position on the circle at angle phase + turn * time.
            return cx + radius * Mth.cos(phase + turn * time);
        }

        public double z(float time) {
            return cz + radius * Mth.sin(phase + turn * time);
        }

        public double headingX(float time) {
            // The tangent to the circle, negated when turn is negative, so it points along the
            // direction of travel.
            return -Mth.sin(phase + turn * time) * Math.signum(turn);
        }

        public double headingZ(float time) {
            return Mth.cos(phase + turn * time) * Math.signum(turn);
        }
    }

    /**
     * Receives the site's hash as its id, its block position and its tick.
     */
    private interface Found {
        void accept(long id, int x, int z, long time);
    }

    private interface Placed {
        void accept(long id, int x, int z);
    }

    private GasGiantsSites() {}

    public static List<Impact> impacts(Events.Active active, double x, double z, double reach, long from, long to) {
        List<Impact> list = new ArrayList<>(2);
        // Epochs are 1500 ticks long, and each kept epoch lands 100 to 1399 ticks after its
        // shifted epoch start.
        forEpochs(active, 489634427L, IMPACT_CELL, IMPACT_EPOCH, IMPACT_SHARE, 100, 1400, x, z, reach, from, to,
                (id, ix, iz, time) -> list.add(new Impact(id, ix, iz, time)));
        return list;
    }

    public static List<Sprite> sprites(Events.Active active, double x, double z, double reach, long from, long to) {
        List<Sprite> list = new ArrayList<>(4);
        // Epochs are 240 ticks long, and each kept epoch flashes 10 to 229 ticks after its shifted
        // epoch start.
        forEpochs(active, 1584898499L, SPRITE_CELL, SPRITE_EPOCH, SPRITE_SHARE, 10, 230, x, z, reach, from, to,
                (id, ix, iz, time) -> list.add(new Sprite(id, ix, iz, time)));
        return list;
    }

    /**
     * Every (cell, epoch) site within reach whose time falls in {@code [from, to]} and
     * inside the event's ramped window. Each cell's epochs are offset by a per-cell shift.
     */
    private static void forEpochs(Events.Active active, long salt, int cell, int epoch, float share, int earliest,
            int latest, double x, double z, double reach, long from, long to, Found found) {
        // Mixing the start with the salt gives each kind and each event instance its own
        // independent layout.
        long key = Hashing.fmix(active.start() * 31L + salt);
        // Floor division covers every cell the square touches, including those at negative
        // coordinates.
        int minC = Mth.floor((x - reach) / cell);
        int maxC = Mth.floor((x + reach) / cell);
        int minK = Mth.floor((z - reach) / cell);
        int maxK = Mth.floor((z + reach) / cell);
        long ramp = active.event().ramp();
        for (int col = minC; col <= maxC; col++) {
            for (int row = minK; row <= maxK; row++) {
                long cellHash = Hashing.fmix(key ^ col * 341873128712L + row * 132897987541L);
                // The per-cell shift of 0 to epoch-1 keeps neighbouring cells from firing in
                // lockstep.
                long shift = Math.floorMod(cellHash, (long) epoch);
                // A site's time is index * epoch - shift plus an offset in [earliest, latest).
                // Solving for from ≤ time ≤ to bounds the index, and floor keeps every candidate,
                // because the exact test comes later. For example, epoch 1500, shift 200, from
                // 5000, to 5100, earliest 100 and latest 1400 give floorDiv(3800,1500) = 2 up to
                // floorDiv(5200,1500) = 3.
                for (long index = Math.floorDiv(from + shift - latest, epoch); index
                        <= Math.floorDiv(to + shift - earliest, epoch); index += 1L) {
                    // Mixing the index in makes each epoch of the cell roll independently.
                    long hash = Hashing.fmix(cellHash + index * -7046029254386353131L);
                    if (!(unit(hash, 0) >= share)) {
                        long time = index * epoch - shift + earliest + (long) (unit(hash, 1) * (latest - earliest));
                        // Times inside the ramp at either end of the event are dropped, along with
                        // any time outside the requested range.
                        if (time >= from && time <= to && time >= active.start() + ramp && time <= active.end() - ramp) {
                            // Sites stay 3 blocks in from each cell edge.
                            int ax = col * cell + 3 + (int) (unit(hash, 2) * (cell - 6));
                            int az = row * cell + 3 + (int) (unit(hash, 3) * (cell - 6));
                            // Edge cells can place sites outside the square, so they are trimmed
                            // here.
                            if (Math.abs(ax - x) <= reach && Math.abs(az - z) <= reach) {
                                // The hash serves as the id, stable for the same cell and epoch
                                // across queries.
                                found.accept(hash, ax, az, time);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Every occupied cell's site within reach, kept {@code margin} blocks from the cell's edges. */
    private static void forCells(Events.Active active, long salt, int cell, float share, int margin, double x, double z,
            double reach, Placed placed) {
        long key = Hashing.fmix(active.start() * 31L + salt);
        int minC = Mth.floor((x - reach) / cell);
        int maxC = Mth.floor((x + reach) / cell);
        int minK = Mth.floor((z - reach) / cell);
        int maxK = Mth.floor((z + reach) / cell);
        for (int col = minC; col <= maxC; col++) {
            for (int row = minK; row <= maxK; row++) {
                // There is one hash per cell with no time term, so a cell's site is fixed for the
                // whole event.
                long hash = Hashing.fmix(key ^ col * 341873128712L + row * 132897987541L);
                if (!(unit(hash, 0) >= share)) {
                    // With cell 38 and margin 6, x runs from col*38 + 6 to col*38 + 31.
                    int ax = col * cell + margin + (int) (unit(hash, 2) * (cell - 2 * margin));
                    int az = row * cell + margin + (int) (unit(hash, 3) * (cell - 2 * margin));
                    if (Math.abs(ax - x) <= reach && Math.abs(az - z) <= reach) {
                        placed.accept(hash, ax, az);
                    }
                }
            }
        }
    }

    public static List<Tower> towers(Events.Active active, double x, double z, double reach) {
        List<Tower> list = new ArrayList<>(6);
        // Towers start 200 ticks after the event start plus up to 35% of its length. Radius ranges
        // from 3 to 4.5, and height from 15 to 26 layers.
        long span = (active.end() - active.start()) * 35L / 100L;
        forCells(active, 731858145L, TOWER_CELL, TOWER_SHARE, 6, x, z, reach,
                (id, ix, iz) -> list.add(new Tower(id, ix, iz, active.start() + 200L + (long) (unit(id, 4) * span),
                3.0F + unit(id, 5) * 1.5F, 15 + (int) (unit(id, 6) * 12.0F))));
        return list;
    }

    public static List<Bloom> blooms(Events.Active active, double x, double z, double reach) {
        List<Bloom> list = new ArrayList<>(8);
        // Blooms start 100 ticks in plus up to 40% of the event. Radius ranges from 8 to 13, and
        // growth takes 1200 to 1999 ticks.
        long span = (active.end() - active.start()) * 40L / 100L;
        forCells(active, 2084688395L, FROST_CELL, FROST_SHARE, 6, x, z, reach,
                (id, ix, iz) -> list.add(new Bloom(id, ix, iz, active.start() + 100L + (long) (unit(id, 4) * span),
                8 + (int) (unit(id, 5) * 6.0F), 1200 + (int) (unit(id, 6) * 800.0F))));
        return list;
    }

    public static List<Berg> bergs(Events.Active active, double x, double z, double reach) {
        List<Berg> list = new ArrayList<>(3);
        // Bergs emerge 300 ticks in plus up to 30% of the event. Radius ranges from 4 to 6, and
        // height from 6 to 10.
        long span = (active.end() - active.start()) * 30L / 100L;
        forCells(active, 1189198205L, BERG_CELL, BERG_SHARE, 12, x, z, reach,
                (id, ix, iz) -> list.add(new Berg(id, ix, iz, active.start() + 300L + (long) (unit(id, 4) * span),
                4 + (int) (unit(id, 5) * 3.0F), 6 + (int) (unit(id, 6) * 5.0F))));
        return list;
    }

    /** Scooters whose circular path passes within reach of the probe. */
    public static List<Scooter> scooters(Events.Active active, double x, double z, double reach) {
        List<Scooter> list = new ArrayList<>(3);
        // The widened reach also finds centers up to 64 blocks beyond the probe square, which is
        // enough because a path's radius is at most 60.
        forCells(active, 329996281L, SCOOTER_CELL, SCOOTER_SHARE, 40, x, z, reach + 64.0, (id, ix, iz) -> {
            float radius = 40.0F + unit(id, 4) * 20.0F;
            // Dividing the speed by the radius keeps the speed along the path at 0.45 blocks per
            // time unit whatever the radius. Draw 5 picks the turning direction.
            float turn = SCOOTER_SPEED / radius * (unit(id, 5) < 0.5F ? 1.0F : -1.0F);
            // The center is kept only when the probe's Euclidean distance to it is within reach of
            // the path radius, so the ring itself passes near the probe.
            if (Math.abs(Math.sqrt((ix - x) * (ix - x) + (iz - z) * (iz - z)) - radius) <= reach) {
                list.add(new Scooter(id, ix + 0.5, iz + 0.5, radius, unit(id, 6) * Mth.TWO_PI, turn));
            }
        });
        return list;
    }

    /** The start of the field cycle containing the clock. */
    public static long cycle(Events.Active active, long time) {
        // floorDiv keeps times before the start on the boundary at or below them. For example,
        // start 1000 and time 2850 give 1000 + 2*900 = 2800.
        return active.start() + Math.floorDiv(time - active.start(), (long) FIELD_CYCLE) * FIELD_CYCLE;
    }

    /** The columns of the field cycle starting at {@code cycle}, empty outside the ramped window. */
    public static List<Column> columns(Events.Active active, long cycle, double x, double z, double reach) {
        List<Column> list = new ArrayList<>(6);
        // The cycle counts only while its flip falls after the start ramp and its start falls
        // before the end ramp.
        if (cycle + FIELD_FLIP >= active.start() + active.event().ramp() && cycle <= active.end() - active.event().ramp()) {
            // Including the cycle in the key rerolls every column each cycle.
            long key = Hashing.fmix(active.start() * 31L + 1779033703L + cycle * -7046029254386353131L);
            int minC = Mth.floor((x - reach) / COLUMN_CELL);
            int maxC = Mth.floor((x + reach) / COLUMN_CELL);
            int minK = Mth.floor((z - reach) / COLUMN_CELL);
            int maxK = Mth.floor((z + reach) / COLUMN_CELL);
            for (int col = minC; col <= maxC; col++) {
                for (int row = minK; row <= maxK; row++) {
                    long hash = Hashing.fmix(key ^ col * 341873128712L + row * 132897987541L);
                    if (!(unit(hash, 0) >= COLUMN_SHARE)) {
                        // The 4-block margin leaves 36 - 8 = 28 blocks of spread.
                        int ax = col * COLUMN_CELL + 4 + (int) (unit(hash, 2) * 28.0F);
                        int az = row * COLUMN_CELL + 4 + (int) (unit(hash, 3) * 28.0F);
                        if (Math.abs(ax - x) <= reach && Math.abs(az - z) <= reach) {
                            // A column appears 40 to 259 ticks into the cycle, always before the
                            // flip at 600.
                            list.add(new Column(hash, ax, az, cycle, cycle + 40L + (long) (unit(hash, 4) * 220.0F)));
                        }
                    }
                }
            }
            return list;
        }
        return list;
    }

    /** The bands' direction of travel for this event. */
    public static float bandAngle(Events.Active active) {
        // Depends only on the event start, so the direction holds for the whole event.
        return unit(Hashing.fmix(active.start() * 31L + 1013904242L), 0) * Mth.TWO_PI;
    }

    /** Signed distance from the nearest band's center along the travel direction. */
    public static double bandOffset(Events.Active active, double x, double z, float time) {
        float angle = bandAngle(active);
        // Projects the point onto the travel direction, minus the distance the bands have moved
        // since the start.
        double along = x * Mth.cos(angle) + z * Mth.sin(angle) - BAND_SPEED * (time - active.start());
        // Wraps the result into [-75, 75) around the nearest center on a 150-block spacing. For
        // example, along 230 gives 230 - 150*2 = -70.
        return along - 150.0 * Math.floor(along / 150.0 + 0.5);
    }

    public static long bandIndex(Events.Active active, double x, double z, float time) {
        float angle = bandAngle(active);
        // Uses the same rounding as bandOffset, so the index names the band that offset is
        // measured from.
        return (long) Math.floor((x * Mth.cos(angle) + z * Mth.sin(angle) - BAND_SPEED * (time - active.start()))
                / 150.0 + 0.5);
    }

    /** 1 inside a band, 0 outside, with a soft edge. */
    public static float inBand(Events.Active active, double x, double z, float time) {
        // The value is 1 within 8.5 blocks of a center and 0 beyond 11.5, crossing 0.5 at 10.
        return (float) Mth.clamp((10.0 - Math.abs(bandOffset(active, x, z, time))) / 3.0 + 0.5, 0.0, 1.0);
    }

    public record Grain(long id, double x, double z, float lift) {}

    /** Grains inside the passing bands, rerolled per band. */
    public static List<Grain> grains(Events.Active active, double x, double z, double reach, float time) {
        List<Grain> list = new ArrayList<>(16);
        long key = Hashing.fmix(active.start() * 31L + 1359893119L);
        int minC = Mth.floor((x - reach) / GRAIN_CELL);
        int maxC = Mth.floor((x + reach) / GRAIN_CELL);
        int minK = Mth.floor((z - reach) / GRAIN_CELL);
        int maxK = Mth.floor((z + reach) / GRAIN_CELL);
        for (int col = minC; col <= maxC; col++) {
            for (int row = minK; row <= maxK; row++) {
                long cellHash = Hashing.fmix(key ^ col * 341873128712L + row * 132897987541L);
                // A candidate grain sits 1 to 6 blocks into its 7-block cell, at a fixed spot for
                // the whole event.
                double gx = col * GRAIN_CELL + 1.0 + unit(cellHash, 2) * 5.0;
                double gz = row * GRAIN_CELL + 1.0 + unit(cellHash, 3) * 5.0;
                // Only grains within 10 blocks of a band center are considered.
                if (!(inBand(active, gx, gz, time) < 0.5F)) {
                    // Keying on the band index lets each passing band pick a fresh subset of
                    // cells, with a lift of 3 to 11.
                    long hash = Hashing.fmix(cellHash + bandIndex(active, gx, gz, time) * -7046029254386353131L);
                    if (unit(hash, 0) < GRAIN_SHARE) {
                        list.add(new Grain(hash, gx, gz, 3.0F + unit(hash, 1) * 8.0F));
                    }
                }
            }
        }
        return list;
    }

    /**
     * A uniform value in {@code [0,1)} salted by {@code k}, to unpack one hash into
     * independent draws.
     */
    public static float unit(long hash, int k) {
        // Keeps the top 24 bits and divides by 2^24, which is exact in a float and always below 1.
        return (Hashing.fmix(hash + k * 7146057691288625177L) >>> 40) / 16777216.0F;
    }
}
