// Stand-in for Fabric API's net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry: keeps each fluid's model and render handler.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

public final class FluidRenderingRegistry {
    private static final Map<Fluid, Entry> ENTRIES = new LinkedHashMap<>();

    public static void register(Fluid fluid, FluidModel.Unbaked model) {
        ENTRIES.put(fluid, new Entry(model, null));
    }

    public static void register(Fluid still, Fluid flowing, FluidModel.Unbaked model) {
        register(still, flowing, model, null);
    }

    public static void register(Fluid still, Fluid flowing, FluidModel.Unbaked model, @Nullable FluidRenderHandler handler) {
        Entry entry = new Entry(model, handler);
        ENTRIES.put(still, entry);
        ENTRIES.put(flowing, entry);
    }

    // A null handler means the default rendering.
    public record Entry(FluidModel.Unbaked model, @Nullable FluidRenderHandler handler) {
    }
}
