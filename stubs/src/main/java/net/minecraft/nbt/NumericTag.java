// Stand-in for the host type net.minecraft.nbt.NumericTag (skeleton; members come from the callers).
package net.minecraft.nbt;

public class NumericTag {
}
