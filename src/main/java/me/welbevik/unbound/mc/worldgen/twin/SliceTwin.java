/*
 * A density function that evaluates its input with one coordinate pinned to a fixed block value,
 * so the result varies only across the other two coordinates. compute swaps the pinned coordinate
 * into the sampled point and delegates to the input. mapAll replaces this with a Columns wrapper,
 * registered through CustomDensity.Seeded.shared, which memoizes values in a ColumnMemo keyed by
 * the two free coordinates. Columns passes itself to the memo as the column source, and its at
 * method rebuilds the pinned point.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.mc.worldgen.ColumnMemo;
import me.welbevik.unbound.mc.worldgen.CustomDensity;
import me.welbevik.unbound.mc.worldgen.DensityBounds;
import me.welbevik.unbound.mc.worldgen.DensityField;
import me.welbevik.unbound.mc.worldgen.DensitySeeds;

import net.minecraft.core.Direction;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * axis names the coordinate being pinned, and coordinate is the block value it is pinned to.
 */
public record SliceTwin(
        Direction.Axis axis,
        int coordinate,
        DensityFunction input
) implements CustomDensity {
    public static final MapCodec<SliceTwin> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Direction.Axis.CODEC.fieldOf("axis").forGetter(SliceTwin::axis),
            Codec.INT.fieldOf("coordinate").forGetter(SliceTwin::coordinate),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input").forGetter(SliceTwin::input)
    ).apply(i, SliceTwin::new));

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // For example, with axis Y and coordinate 64, a sample at (10, 30, -5) evaluates the input
        // at (10, 64, -5).
        var sliced = at(context.blockX(), context.blockY(), context.blockZ());
        return input.compute(sliced);
    }

    @Override
    public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
        // The provider evaluates every slot through compute one point at a time, so there is no
        // batched path for slices.
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // The sliced input only depends on the two coordinates not fixed by the slice,
        // so its values are memoized per column of those two coordinates
        return CustomDensity.Seeded.shared(
                this,
                () -> visitor.apply(new Columns(this, input.mapAll(visitor)))
        );
    }

    @Override
    public DensityField compile(DensitySeeds seeds) {
        // The seeds are not used; each point is sampled through compute and narrowed to float.
        return (x, y, z) -> (float) compute(new DensityFunction.SinglePointContext(x, y, z));
    }

    @Override
    public DensityBounds bounds() {
        // Pinning a coordinate only samples part of the input's domain, so the input's own range
        // still bounds the result.
        return DensityBounds.of((float) input.minValue(), (float) input.maxValue());
    }

    @Override
    public double minValue() {
        return input.minValue();
    }

    @Override
    public double maxValue() {
        return input.maxValue();
    }

    @Override
    public boolean columns() {
        // Only a Y slice is constant down a vertical column, because its value then depends on x
        // and z alone.
        return axis == Direction.Axis.Y;
    }

    @Override
    public MapCodec<SliceTwin> type() {
        return CODEC;
    }

    /**
     * The switch covers all three axis constants, so every axis yields a point.
     */
    private DensityFunction.SinglePointContext at(int x, int y, int z) {
        return switch (axis) {
            case X -> new DensityFunction.SinglePointContext(coordinate, y, z);
            case Y -> new DensityFunction.SinglePointContext(x, coordinate, z);
            case Z -> new DensityFunction.SinglePointContext(x, y, coordinate);
        };
    }

    /**
     * The memoizing form of the slice produced by mapAll, holding the already mapped input.
     */
    private static final class Columns implements DensityFunction.SimpleFunction, ColumnMemo.Column {
        private final SliceTwin slice;
        private final DensityFunction input;
        private final ColumnMemo memo = new ColumnMemo();
        private final double min;
        private final double max;

        /**
         * The bounds are read once from the mapped input so later queries do not reach back into
         * it.
         */
        Columns(SliceTwin slice, DensityFunction input) {
            this.slice = slice;
            this.input = input;
            this.min = input.minValue();
            this.max = input.maxValue();
        }

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            // The free coordinates map to (u, v) as X to (y, z), Y to (x, z) and Z to (x, y); this
            // order must match the one in at, or cached values would land in the wrong column.
            return switch (slice.axis) {
                case X -> memo.get(context.blockY(), context.blockZ(), this);
                case Y -> memo.get(context.blockX(), context.blockZ(), this);
                case Z -> memo.get(context.blockX(), context.blockY(), this);
            };
        }

        @Override
        public double at(int u, int v) {
            // Rebuilds the full point from (u, v) plus the pinned coordinate, the inverse of the
            // key mapping in compute.
            return input.compute(switch (slice.axis) {
                case X -> new DensityFunction.SinglePointContext(slice.coordinate, u, v);
                case Y -> new DensityFunction.SinglePointContext(u, slice.coordinate, v);
                case Z -> new DensityFunction.SinglePointContext(u, v, slice.coordinate);
            });
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            // The input was mapped before this wrapper was built, so only the wrapper itself is
            // passed to the visitor.
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return min;
        }

        @Override
        public double maxValue() {
            return max;
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // Serializes as the slice it wraps, so the memoizing form never gets its own type.
            return slice.codec();
        }
    }
}
