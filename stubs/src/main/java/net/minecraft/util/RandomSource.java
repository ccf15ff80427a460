// Stand-in for the host type net.minecraft.util.RandomSource (skeleton; members come from the callers).
package net.minecraft.util;

public class RandomSource {
}
