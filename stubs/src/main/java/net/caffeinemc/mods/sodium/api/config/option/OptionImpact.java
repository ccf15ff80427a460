// Stand-in for the host type net.caffeinemc.mods.sodium.api.config.option.OptionImpact (skeleton; members come from the callers).
package net.caffeinemc.mods.sodium.api.config.option;

public class OptionImpact {
}
