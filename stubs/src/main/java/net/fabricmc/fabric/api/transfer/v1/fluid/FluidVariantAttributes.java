// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes: keeps the attribute handler registered for each fluid.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;

public final class FluidVariantAttributes {
    private static final Map<Fluid, FluidVariantAttributeHandler> HANDLERS = new LinkedHashMap<>();

    public static void register(Fluid fluid, FluidVariantAttributeHandler handler) {
        HANDLERS.put(fluid, handler);
    }
}
