/*
 * Turns a named DriftLayout from RealmLayouts into a density function, resolving the layout when
 * the sampler is compiled. The output string picks one of three samplers, each with a bulk
 * sampleVolume and a per-point sampleValue. Density and Caches start from a buffer of -1: Density
 * raises cells to the maximum over every island overlapping the volume, and Caches marks single
 * cache blocks. Kinds writes a kind code into every cell, memoized by the layout's cell key.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.space.realm.RealmLayouts;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * A drifting realm's islands, taken from the named {@link #layout}, as a density function.
 *
 * <p>Three outputs: {@code density} the island shapes, {@code cache} 1 at each island's cache block,
 * {@code kind} a per-kind code of the island at a position.
 */
public record DriftFunction(String layout, String output) implements DensityFunction {
    public static final MapCodec<DriftFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("layout").forGetter(DriftFunction::layout),
            Codec.STRING.optionalFieldOf("output", "density").forGetter(DriftFunction::output)
    ).apply(instance, DriftFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // The codec accepts any layout string, so an unknown name only fails here, at compile
        // time, with IllegalArgumentException.
        DriftLayout drift = RealmLayouts.get(layout);
        if (drift == null) {
            throw new IllegalArgumentException("Unknown drift layout " + layout);
        }
        // Any output other than "kind" or "cache", including the default "density", uses the
        // island shapes.
        return switch (output) {
            case "kind" -> new Kinds(drift);
            case "cache" -> new Caches(drift);
            default -> new Density(drift);
        };
    }

    @Override
    public Interval range() {
        // Density yields -1 or a value clamped to [0.02, 1], and Caches yields -1 or 1, so both
        // stay within this range.
        return Interval.of(-1.0F, 1.0F);
    }

    @Override
    public @Axes int domainAxes() {
        return 7;
    }

    @Override
    public MapCodec<DriftFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    private record Density(DriftLayout drift) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            // Start every cell at -1 (empty); the island passes below only ever raise a cell, so
            // cells no island touches stay empty.
            mutable.setRange(0, volume.size(), -1.0F);

            int minX = volume.minBlockX();
            int minY = volume.minBlockY();
            int minZ = volume.minBlockZ();
            int maxX = volume.maxBlockX();
            int maxY = volume.maxBlockY();
            int maxZ = volume.maxBlockZ();

            List<DriftLayout.Island> islands = new ArrayList<>(4);
            // Collect the islands that forEach reports for the volume's block bounds; if there are
            // none, the -1 fill is the result.
            drift.forEach(minX, minY, minZ, maxX, maxY, maxZ, islands::add);
            if (islands.isEmpty()) {
                return;
            }

            // Reused across columns: drift.column writes floor/ceiling pairs into it and returns
            // the pair count.
            float[] bands = new float[8]; // up to four (floor, ceiling) pairs per column

            for (DriftLayout.Island island : islands) {
                // Square horizontal cull: a column is skipped when its centre is more than reach +
                // 1 blocks from the island centre on x or z.
                float horizontal = drift.reach(island) + 1.0F;
                boolean columns = drift.columns(island);
                DriftLayout.Shape shape = drift.kind(island.kind()).shape();
                // Vertical margin around the island's shape extents.
                float extremity = 2.0F;
                // Example: y 100, size 10 and shape.up 1.5 give a top of 100 + 15 + 2 = 117.
                float top = (float) island.y() + island.size() * shape.up + extremity;
                float bottom = (float) island.y() - island.size() * shape.down - extremity;

                for (int zIndex = 0; zIndex < volume.sizeZ(); zIndex++) {
                    int z = volume.blockZ(zIndex);
                    if (Math.abs(z + 0.5 - island.z()) > horizontal) {
                        continue;
                    }
                    for (int xIndex = 0; xIndex < volume.sizeX(); xIndex++) {
                        int x = volume.blockX(xIndex);
                        if (Math.abs(x + 0.5 - island.x()) > horizontal) {
                            continue;
                        }
                        int column = volume.indexUnchecked(xIndex, 0, zIndex);
                        if (columns) {
                            // Column islands: solid between each band's floor and ceiling, strongest mid-band.
                            int count = drift.column(island, x + 0.5, z + 0.5, bands);
                            for (int band = 0; band < count; band++) {
                                float floor = bands[band * 2];
                                float ceiling = bands[band * 2 + 1];
                                // Only levels whose cell centre, blockY + 0.5, lies in [floor,
                                // ceiling] are visited. Example: with minBlockY 0, step 1 and
                                // floor 10.2, ceil(9.7) = 10, and that level's centre 10.5 is
                                // above the floor.
                                int lo = Math.max(0, Mth.ceil((floor - 0.5F - volume.minBlockY()) / volume.stepBlockY()));
                                int hi = Math.min(volume.sizeY() - 1,
                                        Mth.floor((ceiling - 0.5F - volume.minBlockY()) / volume.stepBlockY()));
                                for (int level = lo; level <= hi; level++) {
                                    float cellY = volume.blockY(level) + 0.5F;
                                    // Half the distance to the nearer band edge: 1 block inside
                                    // gives 0.5, and 2 or more blocks inside give the cap of 1.
                                    // The 0.02 floor keeps every inside cell positive.
                                    float value = Mth.clamp(Math.min(cellY - floor, ceiling - cellY) * 0.5F, 0.02F, 1.0F);
                                    // Keep the larger value, so overlapping bands and islands
                                    // merge into one solid instead of overwriting each other.
                                    if (value > mutable.get(column + level)) {
                                        mutable.set(column + level, value);
                                    }
                                }
                            }
                        } else {
                            // Scan only the levels between the island's padded bottom and top;
                            // outside that span density is not evaluated.
                            int lo = Math.max(0, Mth.ceil((bottom - volume.minBlockY()) / volume.stepBlockY()));
                            int hi = Math.min(volume.sizeY() - 1, Mth.floor((top - volume.minBlockY()) / volume.stepBlockY()));
                            for (int yIndex = lo; yIndex <= hi; yIndex++) {
                                float value = drift.density(island, x + 0.5, volume.blockY(yIndex) + 0.5, z + 0.5);
                                // Non-positive density leaves the cell as it was, either -1 or a
                                // value from an earlier island. A positive value is halved and
                                // clamped: 0.01 becomes 0.005 and then 0.02.
                                if (value > 0.0F) {
                                    value = Mth.clamp(value * 0.5F, 0.02F, 1.0F);
                                    if (value > mutable.get(column + yIndex)) {
                                        mutable.set(column + yIndex, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // Per point, only the one island that islandAt returns is sampled; when there is none,
            // the point is empty.
            DriftLayout.Island island = drift.islandAt(x, y, z);
            if (island == null) {
                return -1.0F;
            }
            float py = y + 0.5F;
            if (drift.columns(island)) {
                // Inside a band: distance to its nearer edge.
                float[] bands = new float[8];
                int count = drift.column(island, x + 0.5, z + 0.5, bands);
                // The first band containing py decides the value; a point exactly on a band edge
                // has gap 0 and falls through to -1.
                for (int band = 0; band < count; band++) {
                    float gap = Math.min(py - bands[band * 2], bands[band * 2 + 1] - py);
                    if (gap > 0.0F) {
                        return Mth.clamp(gap * 0.5F, 0.02F, 1.0F);
                    }
                }
                return -1.0F;
            }
            float value = drift.density(island, x + 0.5, py, z + 0.5);
            // Same mapping as the bulk path: positive density is halved and clamped to [0.02, 1],
            // and anything else becomes -1.
            return value > 0.0F ? Mth.clamp(value * 0.5F, 0.02F, 1.0F) : -1.0F;
        }
    }

    /** 1 at each island's cache block, -1 elsewhere. */
    private record Caches(DriftLayout drift) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            mutable.setRange(0, volume.size(), -1.0F);
            // Only islands that forEach reports for the volume bounds are checked, and islands
            // without a cache are skipped.
            drift.forEach(volume.minBlockX(), volume.minBlockY(), volume.minBlockZ(),
                    volume.maxBlockX(), volume.maxBlockY(), volume.maxBlockZ(), island -> {
                        int[] cache = drift.cache(island);
                        if (cache == null) {
                            return;
                        }
                        int index = volume.indexOfBlock(cache[0], cache[1], cache[2]);
                        // A negative index means the cache block lies outside this volume, so
                        // nothing is written.
                        if (index >= 0) {
                            mutable.set(index, 1.0F);
                        }
                    });
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            DriftLayout.Island island = drift.islandAt(x, y, z);
            int[] cache = island == null ? null : drift.cache(island);
            // Set only when all three coordinates equal the cache of the island found at this
            // point.
            return cache != null && cache[0] == x && cache[1] == y && cache[2] == z ? 1.0F : -1.0F;
        }
    }

    /** Encodes the kind of the island at a position as (kind + 0.5) / kinds, -1 outside islands. */
    private record Kinds(DriftLayout drift) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer mutable, DensityVolume volume) {
            // Memoize per cell key: runs of one cell along a column reuse the last value, and up to
            // 32 distinct cells are remembered across the volume.
            long[] keys = new long[32];
            float[] values = new float[32];
            int used = 0;
            for (int zIndex = 0; zIndex < volume.sizeZ(); zIndex++) {
                int z = volume.blockZ(zIndex);
                for (int xIndex = 0; xIndex < volume.sizeX(); xIndex++) {
                    int x = volume.blockX(xIndex);
                    // Reset for each column so that the column's first y always goes through the
                    // cell lookup.
                    long last = Long.MIN_VALUE;
                    float code = -1.0F;
                    for (int yIndex = 0; yIndex < volume.sizeY(); yIndex++) {
                        int y = volume.blockY(yIndex);
                        long cell = drift.cellKey(x, y, z);
                        if (cell != last) {
                            last = cell;
                            int slot = -1;
                            for (int i = 0; i < used; i++) {
                                if (keys[i] == cell) {
                                    slot = i;
                                    break;
                                }
                            }
                            if (slot >= 0) {
                                code = values[slot];
                            } else {
                                // A new cell takes the code sampled at the first y that reaches
                                // it; every later y in the same cell, in this column or in later
                                // ones, reuses that code.
                                code = sampleValue(context, x, y, z);
                                // After 32 distinct cells, further new cells are still sampled but
                                // no longer remembered, so they are recomputed whenever they
                                // recur.
                                if (used < keys.length) {
                                    keys[used] = cell;
                                    values[used] = code;
                                    used++;
                                }
                            }
                        }
                        mutable.set(volume.indexUnchecked(xIndex, yIndex, zIndex), code);
                    }
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            DriftLayout.Island island = drift.islandAt(x, y, z);
            // Example: with 4 kinds, kind 1 gives (1 + 0.5) / 4 = 0.375.
            return island == null ? -1.0F : (island.kind() + 0.5F) / drift.kinds();
        }
    }
}
