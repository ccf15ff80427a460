// Stand-in for the host type net.minecraft.nbt.CompoundTag (skeleton; members come from the callers).
package net.minecraft.nbt;

public class CompoundTag {
}
