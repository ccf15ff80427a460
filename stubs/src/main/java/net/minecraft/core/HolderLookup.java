// Stand-in for the host type net.minecraft.core.HolderLookup (skeleton; members come from the callers).
package net.minecraft.core;

public class HolderLookup {
}
