// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint: a mod's hook for adding pages to Sodium's video settings.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

public interface ConfigEntryPoint {
    default void registerConfigLate(ConfigBuilder builder) {
    }
}
