// Stand-in for the host type com.mojang.renderpearl.api.buffers.GpuBufferSlice (skeleton; members come from the callers).
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
