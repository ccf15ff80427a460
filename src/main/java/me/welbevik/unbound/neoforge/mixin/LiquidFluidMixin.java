package me.welbevik.unbound.neoforge.mixin;

import me.welbevik.unbound.liquid.LiquidFluid;
import me.welbevik.unbound.neoforge.fluid.NeoForgeFluids;

import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;

// A liquid's type is the shared NeoForge type for its liquid.
@Mixin(LiquidFluid.class)
public abstract class LiquidFluidMixin {

    /**
     * Merged into LiquidFluid by the mixin, so every liquid fluid reports the NeoForge type of its
     * own liquid.
     */
    public FluidType getFluidType() {
        return NeoForgeFluids.type(((LiquidFluid) (Object) this).liquid());
    }
}
