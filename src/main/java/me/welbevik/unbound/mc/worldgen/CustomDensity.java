package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.worldgen.AsteroidsFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.jspecify.annotations.Nullable;

/**
 * A density function we define. It compiles to a {@link DensityField} against the world's seeds
 * when a router is wired, and reports its value range through {@link #bounds}.
 */
public interface CustomDensity extends DensityFunction.SimpleFunction {
    /** Bind the point-wise field to the given seeds. */
    DensityField compile(DensitySeeds seeds);

    /** The range the field will ever return. */
    DensityBounds bounds();

    /** Whether this function does not vary along Y, so {@link ColumnMemo} may cache it per
     *  column. True only when the field ignores {@code blockY}. */
    default boolean columns() {
        // Returning true for a field that reads Y would freeze it at Y=0, because Seeded.at reads
        // Y=0.
        return false;
    }

    MapCodec<? extends CustomDensity> type();

    /** Outside wiring, the field compiled against zero seeds.
     */
    @Override
    default double compute(DensityFunction.FunctionContext context) {
        // The zero-seed field is compiled once per function and cached, not compiled on every
        // call.
        return Seeded.unseeded(this).at(context.blockX(), context.blockY(), context.blockZ());
    }

    /** While wiring, replace this with a {@link Seeded} field bound to the wiring's seeds, shared
     *  per function within one wiring. Outside wiring, visit this unchanged. */
    @Override
    default DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // The function itself is the sharing key, so one Seeded, with its caches, serves every
        // reference within a wiring.
        Seeded.Wiring wiring = Seeded.WIRING.get();
        return wiring == null
                ? visitor.apply(this)
                : Seeded.shared(this, () -> visitor.apply(new Seeded(this, compile(wiring.seeds()))));
    }

    @Override
    default double minValue() {
        return bounds().min();
    }

    @Override
    default double maxValue() {
        return bounds().max();
    }

    default KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(type());
    }

    /** Seeds from a positional random factory: each noise from {@link PositionalRandomFactory#fromHashOf}
     *  of its id, the end islands from a {@link LegacyRandomSource} over the world seed.
     */
    record RandomSeeds(PositionalRandomFactory random, long worldSeed) implements DensitySeeds {
        @Override
        public long seed(Identifier id) {
            // Each id draws from its own positional stream, so the same id under the same factory
            // always gives the same seed.
            return random.fromHashOf(id).nextLong();
        }

        @Override
        public long endIslands() {
            // This depends only on the world seed, not on the positional factory.
            return new LegacyRandomSource(worldSeed).nextLong();
        }
    }

    final class Seeded implements DensityFunction.SimpleFunction, ColumnMemo.Column {
        /**
         * The wiring in progress on this thread, or {@code null} outside wiring.
         */
        static final ThreadLocal<@Nullable Wiring> WIRING = new ThreadLocal<>();

        /**
         * shared is keyed by identity, so equal but distinct function objects compile separately.
         */
        record Wiring(DensitySeeds seeds, Map<Object, DensityFunction> shared) {}

        /**
         * Fields compiled against {@link #ZERO}, used by a lone {@code compute}.
         */
        private static final Map<CustomDensity, DensityField> UNSEEDED = new ConcurrentHashMap<>();

        private static final DensitySeeds ZERO = new RandomSeeds(new XoroshiroRandomSource(0).forkPositional(), 0);

        /**
         * The wrapped function, retained for its bounds and codec.
         */
        private final CustomDensity source;

        /**
         * The bound compiled field.
         */
        private final DensityField field;

        /**
         * A per-thread column memo when the field does not vary along Y.
         */
        private final @Nullable ColumnMemo columns;

        /**
         * Per-thread slab cache for callers that go point-by-point.
         */
        private final @Nullable PerThread<Slabs> slabs;

        /**
         * Wrap one compiled field, picking the per-thread cache that matches its traits: slabs for
         * asteroid density fields, a column memo for {@link CustomDensity#columns}, none otherwise.
         */
        Seeded(CustomDensity source, DensityField field) {
            this.source = source;
            this.field = field;
            // The caches belong to this instance and are per thread, so worker threads never share
            // a table.
            this.columns = source.columns() ? new ColumnMemo() : null;
            this.slabs = boxed(source) ? new PerThread<>(Slabs::new) : null;
        }

        private static boolean boxed(CustomDensity function) {
            // Only an AsteroidsFunction whose output is "density" takes the slab cache.
            return (Object) function instanceof AsteroidsFunction fn && fn.output().equals("density");
        }

        /**
         * Run {@code build} with a wiring that binds every {@link CustomDensity} inside to the
         * given seeds, restoring the enclosing wiring afterwards.
         */
        public static <T> T wiring(PositionalRandomFactory random, long worldSeed, Supplier<T> build) {
            // The enclosing wiring is saved so nested wirings restore it, even if build throws.
            Wiring previous = WIRING.get();
            // Each wiring gets a fresh identity map, so nothing is shared across wirings.
            WIRING.set(new Wiring(new RandomSeeds(random, worldSeed), new IdentityHashMap<>()));
            try {
                return build.get();
            } finally {
                WIRING.set(previous);
            }
        }

        /**
         * The wired function for {@code key}, built once per wiring and reused for every later
         * request. Outside wiring, this simply runs the builder.
         */
        public static DensityFunction shared(Object key, Supplier<DensityFunction> build) {
            Wiring wiring = WIRING.get();
            if (wiring == null) {
                return build.get();
            }
            DensityFunction function = wiring.shared().get(key);
            // The map belongs to this thread's wiring, so the get-then-put needs no locking.
            if (function == null) {
                function = build.get();
                wiring.shared().put(key, function);
            }
            return function;
        }

        static DensityField unseeded(CustomDensity function) {
            // Each function is compiled at most once per key across threads, and the result is
            // reused from then on.
            return UNSEEDED.computeIfAbsent(function, f -> f.compile(ZERO));
        }

        @Override
        public double compute(DensityFunction.FunctionContext ctx) {
            // Slab cache first, column memo second, raw field otherwise.
            if (slabs != null) {
                // The slab cache takes precedence over the column memo when both apply.
                return slabs.get().at(field, ctx.blockX(), ctx.blockY(), ctx.blockZ());
            }
            if (columns != null) {
                return columns.get(ctx.blockX(), ctx.blockZ(), this);
            }
            return field.at(ctx.blockX(), ctx.blockY(), ctx.blockZ());
        }

        /**
         * The column function {@link ColumnMemo} memoises: the field read at Y=0.
         */
        @Override
        public double at(int blockX, int blockZ) {
            // Y is fixed at 0. This is valid only because columns() promises the field ignores Y.
            return field.at(blockX, 0, blockZ);
        }

        @Override
        public double minValue() {
            // Bounds come from the source, so wiring never changes min or max.
            return source.minValue();
        }

        @Override
        public double maxValue() {
            return source.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // The node encodes as its source, so a wired tree serializes like the unwired one.
            return source.codec();
        }

        /** Per-thread slab cache: one 16x64x16 slab per 64-block Y band of the current chunk,
         *  filled in one box call on first use. Moving to another chunk invalidates every slab;
         *  Y outside the cached bands reads the field directly. */
        static final class Slabs implements DensityValues {
            /**
             * The value must be a power of two, because Y is split with y >> 6 and y & 63.
             */
            static final int HEIGHT = 64;
            /**
             * 64 bands of 64 blocks cover Y from -2048 to 2047. Anything outside that range reads
             * the field directly.
             */
            private static final int COUNT = 64;
            private final float[][] values = new float[COUNT][];
            private final int[] stamps = new int[COUNT];
            private int chunkX = Integer.MIN_VALUE;
            private int chunkZ = Integer.MIN_VALUE;
            private int stamp;
            /**
             * The array is empty until the first fill points it at a slab.
             */
            private float[] filling = new float[0];

            double at(DensityField field, int x, int y, int z) {
                // The arithmetic shift floors negative Y. For example, y=-1 falls in band -1,
                // which is row 31.
                int row = (y >> 6) + 32;
                if (row < 0 || row >= COUNT) {
                    return field.at(x, y, z);
                }
                int cx = x >> 4, cz = z >> 4;
                // Bumping the stamp invalidates every slab at once without clearing any array.
                if (cx != chunkX || cz != chunkZ) {
                    chunkX = cx;
                    chunkZ = cz;
                    stamp++;
                }
                float[] slab = values[row];
                // Slabs are allocated lazily and kept across chunks. A stale stamp refills the
                // slab in place.
                if (slab == null || stamps[row] != stamp) {
                    if (slab == null) {
                        values[row] = slab = new float[16 * 16 * HEIGHT];
                    }
                    stamps[row] = stamp;
                    // The DensityValues setters write through filling, so it must point at this
                    // slab before fill runs.
                    filling = slab;
                    // The box starts at the chunk corner and the band's bottom. For example, row
                    // 33 starts at Y 64.
                    field.fill(new DensityBox(16, HEIGHT, 16, cx << 4, (row - 32) * HEIGHT, cz << 4, 1, 1, 1), this);
                }
                // This is indexUnchecked with sizeX 16 and sizeY 64. For example, local (1, 5, 2)
                // gives 5 + (1 + 2*16)*64 = 2117.
                return slab[(y & (HEIGHT - 1)) + ((x & 15) + (z & 15) * 16) * HEIGHT];
            }

            @Override
            public void set(int densityIndex, float value) {
                filling[densityIndex] = value;
            }

            @Override
            public void setRange(int from, int count, float value) {
                Arrays.fill(filling, from, from + count, value);
            }

            @Override
            public float get(int densityIndex) {
                return filling[densityIndex];
            }

            @Override
            public void fill(float value) {
                Arrays.fill(filling, value);
            }

            @Override
            public int size() {
                return 16 * 16 * HEIGHT;
            }
        }
    }
}
