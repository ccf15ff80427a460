// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with its base temperature.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.world.attribute.EnvironmentAttributeMap;

public class Biome {
    /** A biome as a data pack writes it; the stand-in reads its temperature, its looks, spawns and features stay unread. */
    public static final Codec<Biome> DIRECT_CODEC = Codec.FLOAT.fieldOf("temperature").xmap(Biome::new, Biome::getBaseTemperature).codec();

    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** The attribute values this biome sets; a plain one sets none. */
    public EnvironmentAttributeMap getAttributes() {
        return EnvironmentAttributeMap.EMPTY;
    }
}
