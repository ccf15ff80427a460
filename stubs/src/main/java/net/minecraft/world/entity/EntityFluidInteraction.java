// Stand-in for the host type net.minecraft.world.entity.EntityFluidInteraction (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class EntityFluidInteraction {
}
