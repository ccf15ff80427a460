/*
 * Turns the geode and threshold shapes from DepthsPlaces into block values. For whole volumes,
 * cells() rasterises material codes into a per-thread byte grid keyed by the volume, so a density
 * and a layer sampler asking for the same volume share one pass. The threshold is rasterised last
 * and so wins over geodes; single-block sampling checks it first to the same effect. The zone
 * sampler ignores materials and tests only each geode's padded sphere.
 */
package me.welbevik.unbound.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;

import me.welbevik.unbound.space.depths.DepthsPlaces;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Fills from the geode and threshold shapes of {@link DepthsPlaces}.
 *
 * <p>Three outputs. {@code "density"} is {@code 1} where a shape has material and {@code -1}
 * elsewhere. {@code "layer"} packs the cell code as {@code (code + 0.5) / SCALE}, with cold geodes
 * shifted up by 9, and {@code -1} elsewhere. {@code "zone"} returns {@code (index + 0.5) / count}
 * for a geode whose padded sphere contains the block, and {@code -1} outside all of them.
 */
public record GeodeFunction(String output) implements DensityFunction {
    /** Divisor used to pack a cell code into the {@code "layer"} output. */
    public static final float SCALE = 32.0F;

    /**
     * A missing output field defaults to density.
     */
    public static final MapCodec<GeodeFunction> CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
                Codec.STRING.optionalFieldOf("output", "density").forGetter(GeodeFunction::output)
        ).apply(instance, GeodeFunction::new));

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Any unrecognised output string falls through to the density sampler.
        return switch (output) {
            case "zone" -> new Zones();
            case "layer" -> new Sampler(true);
            default -> new Sampler(false);
        };
    }

    @Override
    public Interval range() {
        // Layer values fit this range only while packed codes stay below 31.5. Example: a cold
        // code 5 packs to (5 + 9 + 0.5) / 32 ≈ 0.45.
        return Interval.of(-1.0F, 1.0F);
    }

    @Override
    public @DensityFunction.Axes int domainAxes() {
        return 7;
    }

    @Override
    public MapCodec<GeodeFunction> codec() {
        return CODEC;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return this;
    }

    /**
     * Holds the volume the cells were built for and a reusable buffer that grows but never
     * shrinks. any records whether the buffer was cleared and written for that volume; when it is
     * false, the contents are stale.
     */
    private static final class Last {
        DensityVolume volume;
        byte[] cells = new byte[0];
        boolean any;
    }

    /**
     * Cell codes of the last volume computed on this thread, shared by the samplers. Later shapes
     * overwrite earlier ones and the threshold is written last.
     */
    private static final ThreadLocal<Last> LAST = ThreadLocal.withInitial(Last::new);

    private static Last cells(DensityVolume volume) {
        Last last = LAST.get();

        // Cache hit: a second sampler on this thread asking for the same volume reuses the grid.
        if (volume.equals(last.volume)) {
            return last;
        }

        last.volume = volume;
        // The buffer is not cleared yet, so it stays stale until a shape actually touches the
        // volume. Readers must check any first.
        last.any = false;

        int minX = volume.minBlockX();
        int minY = volume.minBlockY();
        int minZ = volume.minBlockZ();
        int maxX = volume.maxBlockX();
        int maxY = volume.maxBlockY();
        int maxZ = volume.maxBlockZ();

        for (GeodeShape shape : DepthsPlaces.geodes()) {
            // touches takes an exclusive upper bound, hence max + 1.
            if (!shape.touches(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1)) {
                continue;
            }

            if (!last.any) {
                // Only the first touching shape grows or clears the buffer, and only the first
                // volume.size() entries are zeroed.
                if (last.cells.length < volume.size()) {
                    last.cells = new byte[volume.size()];
                } else {
                    Arrays.fill(last.cells, 0, volume.size(), (byte) 0);
                }

                last.any = true;
            }

            // crystals near the volume, looked up once per volume instead of once per block
            GeodeShape.Crystal[] crystals = shape.near(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);

            for (int dz = 0; dz < volume.sizeZ(); dz++) {
                int z = volume.blockZ(dz);

                for (int dx = 0; dx < volume.sizeX(); dx++) {
                    int x = volume.blockX(dx);
                    int column = volume.indexUnchecked(dx, 0, dz);

                    for (int dy = 0; dy < volume.sizeY(); dy++) {
                        int material = shape.material(x, volume.blockY(dy), z, crystals);

                        if (material != 0) {
                            // Cold geodes shift their code by 9; zero means empty, so only nonzero
                            // materials overwrite.
                            last.cells[column + dy] = (byte) (material + (shape.cold() ? 9 : 0));
                        }
                    }
                }
            }
        }

        // Processed after all geodes so its nonzero codes overwrite any geode codes in the same
        // cells.
        ThresholdShape threshold = DepthsPlaces.threshold();

        if (threshold.touches(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1)) {
            if (!last.any) {
                if (last.cells.length < volume.size()) {
                    last.cells = new byte[volume.size()];
                } else {
                    Arrays.fill(last.cells, 0, volume.size(), (byte) 0);
                }

                last.any = true;
            }

            for (int dz = 0; dz < volume.sizeZ(); dz++) {
                for (int dx = 0; dx < volume.sizeX(); dx++) {
                    int column = volume.indexUnchecked(dx, 0, dz);

                    for (int dy = 0; dy < volume.sizeY(); dy++) {
                        int material = threshold.material(volume.blockX(dx), volume.blockY(dy), volume.blockZ(dz));

                        if (material != 0) {
                            // Threshold codes are stored unshifted.
                            last.cells[column + dy] = (byte) material;
                        }
                    }
                }
            }
        }

        return last;
    }

    /**
     * Value of a single block; the threshold is checked first, then the geodes in order.
     */
    private static float one(int x, int y, int z, boolean layer) {
        // Threshold first, matching the volume path where the threshold overwrites geodes.
        int material = DepthsPlaces.threshold().material(x, y, z);

        if (material != 0) {
            return layer ? (material + 0.5F) / SCALE : 1.0F;
        }

        for (GeodeShape shape : DepthsPlaces.geodes()) {
            if (!shape.touches(x, y, z, x + 1, y + 1, z + 1)) {
                continue;
            }

            // With no volume to narrow the search, the shape's full crystal list is passed.
            int geode = shape.material(x, y, z, shape.crystals());

            if (geode != 0) {
                return layer ? (geode + (shape.cold() ? 9 : 0) + 0.5F) / SCALE : 1.0F;
            }
        }

        return -1.0F;
    }

    private record Sampler(boolean layer) implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            int size = volume.size();
            // Pre-filled with -1, so an untouched volume can return straight away.
            buffer.setRange(0, size, -1.0F);
            Last last = cells(volume);

            if (!last.any) {
                return;
            }

            byte[] cells = last.cells;

            for (int index = 0; index < size; index++) {
                byte material = cells[index];

                if (material != 0) {
                    // Example: code 3 packs to 3.5 / 32 = 0.109375.
                    buffer.set(index, layer ? (material + 0.5F) / SCALE : 1.0F);
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // The single-block path bypasses the per-thread cache entirely.
            return one(x, y, z, layer);
        }
    }

    /** Marks blocks by the index of the geode whose padded sphere contains them. */
    private record Zones() implements DensitySampler {
        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
            // Each touching geode writes its value over earlier ones, so where padded spheres
            // overlap, the later index wins.
            buffer.setRange(0, volume.size(), -1.0F);
            List<GeodeShape> shapes = DepthsPlaces.geodes();

            for (int code = 0; code < shapes.size(); code++) {
                GeodeShape shape = shapes.get(code);

                if (!shape.touches(volume.minBlockX(), volume.minBlockY(), volume.minBlockZ(),
                        volume.maxBlockX() + 1, volume.maxBlockY() + 1, volume.maxBlockZ() + 1)) {
                    continue;
                }

                // Example: with 4 geodes, index 1 gives 1.5 / 4 = 0.375.
                float value = (code + 0.5F) / shapes.size();

                for (int dz = 0; dz < volume.sizeZ(); dz++) {
                    for (int dx = 0; dx < volume.sizeX(); dx++) {
                        int column = volume.indexUnchecked(dx, 0, dz);

                        for (int dy = 0; dy < volume.sizeY(); dy++) {
                            if (zone(shape, volume.blockX(dx), volume.blockY(dy), volume.blockZ(dz))) {
                                buffer.set(column + dy, value);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            List<GeodeShape> shapes = DepthsPlaces.geodes();

            // Here the first geode whose zone contains the block is returned.
            for (int code = 0; code < shapes.size(); code++) {
                if (zone(shapes.get(code), x, y, z)) {
                    return (code + 0.5F) / shapes.size();
                }
            }

            return -1.0F;
        }

        /** Whether the block center lies within the shape's radius plus five blocks. */
        private static boolean zone(GeodeShape shape, int x, int y, int z) {
            double ex = x + 0.5 - shape.x();
            double ey = y + 0.5 - shape.y();
            double ez = z + 0.5 - shape.z();
            double reach = shape.radius() + 5.0;

            // Compares squared distances to avoid a square root. The strict less-than leaves
            // blocks exactly on the padded radius outside.
            return ex * ex + ey * ey + ez * ez < reach * reach;
        }
    }
}
