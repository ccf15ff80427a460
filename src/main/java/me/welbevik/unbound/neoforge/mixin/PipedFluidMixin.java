package me.welbevik.unbound.neoforge.mixin;

import me.welbevik.unbound.machine.fluid.PipedFluid;
import me.welbevik.unbound.neoforge.fluid.NeoForgeFluids;

import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;

// A piped fluid carries no liquid, so it has the shared type.
@Mixin(PipedFluid.class)
public abstract class PipedFluidMixin {

    /**
     * Merged into PipedFluid by the mixin.
     */
    public FluidType getFluidType() {
        // Passing null asks for the shared type, not one keyed to a liquid.
        return NeoForgeFluids.type(null);
    }
}
