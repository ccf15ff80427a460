// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.option.OptionImpact: how much an option costs in frame time.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    VARIES
}
