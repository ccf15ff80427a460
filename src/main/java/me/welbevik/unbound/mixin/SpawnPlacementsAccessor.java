/*
 * Exposes SpawnPlacements' private register method as a static invoker. Through it the mod can
 * attach a placement type, heightmap and spawn predicate to its own entity types.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Opens {@link SpawnPlacements} registration to the mod's entity types. */
@Mixin(SpawnPlacements.class)
public interface SpawnPlacementsAccessor {

    @Invoker("register")
    static <T extends Mob> void unbound$register(
            EntityType<T> type,
            SpawnPlacementType placementType,
            Heightmap.Types heightmapType,
            SpawnPlacements.SpawnPredicate<T> predicate) {
        // Mixin replaces this body with a call to SpawnPlacements.register. The error is reached
        // only if the accessor was not applied.
        throw new AssertionError();
    }
}
