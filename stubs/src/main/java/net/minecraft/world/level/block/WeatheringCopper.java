// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopper: copper that ages in four stages.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    WeatherState getAge();

    enum WeatherState {
        UNAFFECTED,
        EXPOSED,
        WEATHERED,
        OXIDIZED
    }
}
