/*
 * Reaches the static BY_BIOME map in VillagerType, which links each biome key to a villager type
 * key.
 */
package me.welbevik.unbound.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla map from biomes to villager types.
 */
@Mixin(VillagerType.class)
public interface VillagerTypeAccessor {

    @Accessor("BY_BIOME")
    static Map<ResourceKey<Biome>, ResourceKey<VillagerType>> unbound$byBiome() {
        // Mixin replaces this body with the field read, so the throw only fires if the accessor
        // was never applied.
        throw new AssertionError();
    }
}
