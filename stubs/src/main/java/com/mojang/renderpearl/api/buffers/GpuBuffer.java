// Stand-in for the renderpearl GpuBuffer: a labelled buffer of a given size; no GPU memory exists.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.util.function.Supplier;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final String label;
    private final long size;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label.get();
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return label;
    }
}
