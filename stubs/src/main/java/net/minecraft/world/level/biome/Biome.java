// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with its base temperature and the mobs it spawns.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;

public class Biome {
    /** A biome as a data pack writes it; the stand-in reads its temperature and spawners, its looks and features stay unread. */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            MobSpawnSettings.SPAWNERS_CODEC.optionalFieldOf("spawners", MobSpawnSettings.EMPTY).forGetter(Biome::getMobSettings)
    ).apply(i, Biome::new));

    private final float baseTemperature;
    private final MobSpawnSettings mobSettings;

    public Biome(float baseTemperature) {
        this(baseTemperature, MobSpawnSettings.EMPTY);
    }

    public Biome(float baseTemperature, MobSpawnSettings mobSettings) {
        this.baseTemperature = baseTemperature;
        this.mobSettings = mobSettings;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** The attribute values this biome sets: its spawners are its natural mob spawns; a plain one sets none. */
    public EnvironmentAttributeMap getAttributes() {
        return mobSettings == MobSpawnSettings.EMPTY ? EnvironmentAttributeMap.EMPTY
                : new EnvironmentAttributeMap(Map.of(EnvironmentAttributes.NATURAL_MOB_SPAWNS, mobSettings));
    }
}
