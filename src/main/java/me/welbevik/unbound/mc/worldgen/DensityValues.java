package me.welbevik.unbound.mc.worldgen;

/**
 * Where a field's output lands, indexed as {@link DensityBox#indexUnchecked} lays it out.
 */
public interface DensityValues {
    /**
     * densityIndex follows DensityBox.indexUnchecked and runs from 0 to size() - 1.
     */
    void set(int densityIndex, float value);

    /** {@code count} points from {@code from}, all one {@code value}. */
    void setRange(int from, int count, float value);

    /** The value stored at {@code densityIndex}. */
    float get(int densityIndex);

    /** Every point one {@code value}. */
    void fill(float value);

    int size();
}
