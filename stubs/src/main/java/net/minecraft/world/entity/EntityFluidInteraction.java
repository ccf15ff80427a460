// Stand-in for Minecraft's net.minecraft.world.entity.EntityFluidInteraction: which fluids an entity is in (none, without physics).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import net.neoforged.neoforge.fluids.FluidType;

public class EntityFluidInteraction {
    private final Set<FluidType> fluids = new HashSet<>();

    public boolean isInAnyFluid() {
        return !fluids.isEmpty();
    }

    public boolean isInFluid(FluidType type) {
        return fluids.contains(type);
    }
}
