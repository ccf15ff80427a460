// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant: a fluid as a storage resource.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidVariant implements TransferVariant {
    private final Fluid fluid;

    private FluidVariant(Fluid fluid) {
        this.fluid = fluid;
    }

    /**
     * This stub makes a new instance on every call and accepts a flowing fluid, where Fabric API
     * throws for a flowing fluid.
     */
    public static FluidVariant of(Fluid fluid) {
        return new FluidVariant(fluid);
    }

    @Override
    public boolean isBlank() {
        return fluid == Fluids.EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluidVariant variant && variant.fluid == fluid;
    }

    @Override
    public int hashCode() {
        return fluid.hashCode();
    }

    @Override
    public String toString() {
        return "FluidVariant[" + fluid + "]";
    }
}
