// Stand-in for the host type net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge (skeleton; members come from the callers).
package net.caffeinemc.mods.sodium.api.config;

public @interface ConfigEntryPointForge {
}
