// Stand-in for the host type net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
