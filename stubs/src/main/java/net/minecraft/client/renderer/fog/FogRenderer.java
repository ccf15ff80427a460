// Stand-in for Minecraft's FogRenderer: the fog environments in order, and the uniform slices fog is drawn with.
package net.minecraft.client.renderer.fog;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

public class FogRenderer {
    private static List<FogEnvironment> FOG_ENVIRONMENTS = new ArrayList<>();
    private final Map<FogMode, GpuBufferSlice> buffers = new EnumMap<>(FogMode.class);

    public GpuBufferSlice getBuffer(FogMode mode) {
        return buffers.computeIfAbsent(mode, m -> new GpuBuffer(() -> "Fog " + m, 0, 64L).slice());
    }

    public enum FogMode {
        NONE,
        WORLD
    }
}
