// Stand-in for the host type com.mojang.renderpearl.api.buffers.GpuBuffer (skeleton; members come from the callers).
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}
