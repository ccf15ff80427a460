// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with its base temperature.
package net.minecraft.world.level.biome;

import net.minecraft.world.attribute.EnvironmentAttributeMap;

public class Biome {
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
