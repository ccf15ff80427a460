// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityBuffer: the floats a sampled volume fills.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Arrays;

public final class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public float get(int index) {
        return values[index];
    }

    public void set(int index, float value) {
        values[index] = value;
    }

    public void setRange(int start, int length, float value) {
        Arrays.fill(values, start, start + length, value);
    }

    public void fill(float value) {
        Arrays.fill(values, value);
    }
}
