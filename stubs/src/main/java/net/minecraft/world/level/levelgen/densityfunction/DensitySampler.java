// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensitySampler: a compiled density function.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    default void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
        sampleVolumeNaive(context, output, volume, this);
    }

    /** Samples every cell of the volume one by one into the buffer. */
    static void sampleVolumeNaive(SamplerContext context, DensityBuffer output, DensityVolume volume, DensitySampler sampler) {
        for (int z = 0; z < volume.sizeZ(); z++) {
            int blockZ = volume.blockZ(z);
            for (int x = 0; x < volume.sizeX(); x++) {
                int blockX = volume.blockX(x);
                for (int y = 0; y < volume.sizeY(); y++) {
                    output.set(volume.indexUnchecked(x, y, z), sampler.sampleValue(context, blockX, volume.blockY(y), blockZ));
                }
            }
        }
    }
}
