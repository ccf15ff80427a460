// Stand-in for the host type net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
}
