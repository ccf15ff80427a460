// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk: the position noise is sampled at inside a chunk.
package net.minecraft.world.level.levelgen;

public class NoiseChunk implements DensityFunction.FunctionContext {
    private int blockX;
    private int blockY;
    private int blockZ;

    @Override
    public int blockX() {
        return blockX;
    }

    @Override
    public int blockY() {
        return blockY;
    }

    @Override
    public int blockZ() {
        return blockZ;
    }
}
