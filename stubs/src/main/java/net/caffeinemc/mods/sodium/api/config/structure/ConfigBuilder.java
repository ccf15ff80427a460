// Stand-in for the host type net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder (skeleton; members come from the callers).
package net.caffeinemc.mods.sodium.api.config.structure;

public class ConfigBuilder {
}
