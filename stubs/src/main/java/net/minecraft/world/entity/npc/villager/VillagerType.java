// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerType: a villager's people (biome look).
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class VillagerType {
    private static final Map<ResourceKey<Biome>, ResourceKey<VillagerType>> BY_BIOME = new HashMap<>();
}
