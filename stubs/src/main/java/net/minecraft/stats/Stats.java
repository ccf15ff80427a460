// Stand-in for the host type net.minecraft.stats.Stats (skeleton; members come from the callers).
package net.minecraft.stats;

public class Stats {
}
