/*
 * Registers a spawn placement for each creature entity type from ModEntities.creatures(), through
 * a mixin accessor. Each type uses Creature::canSpawn as its predicate and
 * MOTION_BLOCKING_NO_LEAVES as its heightmap. The placement type follows the "on" value of the
 * kind's spawn block.
 */
package me.welbevik.unbound.creature;

import me.welbevik.unbound.mixin.SpawnPlacementsAccessor;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;

/** Registers each creature's spawn placement. */
public final class Creatures {

    private Creatures() {
    }

    public static void bind() {
        for (var entry : ModEntities.creatures().entrySet()) {
            CreatureKind kind = entry.getKey();
            boolean airborne = kind.spawn() != null
                    && (kind.spawn().on().equals("air") || kind.spawn().on().equals("lava"));
            boolean coastal = kind.spawn() != null
                    && (kind.spawn().on().equals("water") || kind.spawn().on().equals("seabed"));
            // "water" and "seabed" give IN_WATER, and "air" and "lava" give NO_RESTRICTIONS. Any
            // other value, or a kind with no spawn block, gives ON_GROUND.
            SpawnPlacementType placement = coastal ? SpawnPlacementTypes.IN_WATER
                    : airborne ? SpawnPlacementTypes.NO_RESTRICTIONS
                    : SpawnPlacementTypes.ON_GROUND;
            SpawnPlacementsAccessor.unbound$register(entry.getValue().get(), placement,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Creature::canSpawn);
        }
    }
}
