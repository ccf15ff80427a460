// Stand-in for the renderpearl graphics device: hands out buffers, encoders and query pools that touch no GPU.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("", DeviceInfo.Type.OTHER);

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label, usage, data.remaining());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool();
    }
}
