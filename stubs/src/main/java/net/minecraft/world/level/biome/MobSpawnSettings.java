// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: the mobs a place spawns, per category.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * This stub holds only spawner lists per category; Minecraft's settings also carry spawn costs and
 * a creature spawn probability, which this codec neither reads nor writes.
 */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    /** One spawner as a biome's "spawners" lists it: the entity type id, its weight and its group size. */
    private static final Codec<Weighted<SpawnerData>> SPAWNER = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.xmap(BuiltInRegistries.ENTITY_TYPE::getValue, BuiltInRegistries.ENTITY_TYPE::getKey)
                    .fieldOf("type").forGetter(w -> w.value().type()),
            Codec.INT.fieldOf("weight").forGetter(Weighted::weight),
            Codec.INT.fieldOf("minCount").forGetter(w -> w.value().minCount()),
            Codec.INT.fieldOf("maxCount").forGetter(w -> w.value().maxCount())
    ).apply(i, (type, weight, min, max) -> new Weighted<>(new SpawnerData(type, min, max), weight)));

    /** A biome's "spawners": category names (lower case) to their spawner lists. */
    public static final Codec<MobSpawnSettings> SPAWNERS_CODEC = Codec.unboundedMap(Codec.STRING, SPAWNER.listOf()).xmap(lists -> {
        Map<MobCategory, WeightedList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
        // An unknown category name throws IllegalArgumentException here, instead of the decode
        // error Minecraft's category codec returns.
        lists.forEach((name, list) -> spawners.put(MobCategory.valueOf(name.toUpperCase(Locale.ROOT)), WeightedList.of(list)));
        return spawners.isEmpty() ? EMPTY : new MobSpawnSettings(spawners);
    }, settings -> {
        Map<String, List<Weighted<SpawnerData>>> lists = new java.util.LinkedHashMap<>();
        settings.spawners.forEach((category, list) -> lists.put(category.name().toLowerCase(Locale.ROOT), new ArrayList<>(list.unwrap())));
        return lists;
    });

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
