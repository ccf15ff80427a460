// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSpawnOverride: which mobs spawn inside a structure.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.entity.EntityType;

public record StructureSpawnOverride(BoundingBoxType boundingBox, List<EntityType<?>> spawns) {
    public enum BoundingBoxType {
        PIECE,
        STRUCTURE
    }
}
