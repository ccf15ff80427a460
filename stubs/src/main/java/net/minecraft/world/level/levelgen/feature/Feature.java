// Stand-in for the host type net.minecraft.world.level.levelgen.feature.Feature (skeleton; members come from the callers).
package net.minecraft.world.level.levelgen.feature;

public interface Feature<T> {
}
