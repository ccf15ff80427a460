// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: the vanilla spawn placements.
package net.minecraft.world.entity;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    public static final SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    /**
     * Vanilla also checks floor type and room.
     */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) -> !level.getBlockState(pos.below()).isAir();
}
