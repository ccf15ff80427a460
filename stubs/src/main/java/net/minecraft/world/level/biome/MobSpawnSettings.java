// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: the mobs a place spawns, per category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners.isEmpty() ? Map.of() : new EnumMap<>(spawners);
    }

    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
        return spawners.getOrDefault(category, WeightedList.of());
    }

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }
}
