// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions: the built-in density function nodes the mod looks through.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    /** A node standing for a registered function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return function.value().codec();
        }
    }

    /** A node that marks another for caching or interpolation. */
    public interface MarkerOrMarked extends DensityFunction {
        DensityFunction wrapped();
    }
}
