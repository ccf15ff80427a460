package me.welbevik.unbound.mc.worldgen;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/**
 * Column probing on a {@link NoiseChunk}.
 */
public interface NoiseColumnProbe {
    /** Select the column at {@code (blockX, blockZ)} to probe. */
    void unbound$probe(int blockX, int blockZ);

    /** Move the chunk's context to the column's {@code index}-th point. */
    void unbound$point(int index);

    /** A {@link DensityFunction.ContextProvider} that walks the probed column point by point. */
    record Points(NoiseChunk chunk) implements DensityFunction.ContextProvider {
        @Override
        public DensityFunction.FunctionContext forIndex(int index) {
            ((NoiseColumnProbe) this.chunk).unbound$point(index);
            return this.chunk;
        }

        @Override
        public void fillAllDirectly(double[] out, DensityFunction function) {
            for (int i = 0; i < out.length; i++) {
                // Points are computed one at a time in index order, because each forIndex
                // repositions the shared chunk.
                out[i] = function.compute(this.forIndex(i));
            }
        }
    }
}
