// Stand-in for the host type net.minecraft.world.flag.FeatureFlags (skeleton; members come from the callers).
package net.minecraft.world.flag;

public class FeatureFlags {
}
