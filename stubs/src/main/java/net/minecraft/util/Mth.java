// Stand-in for the host type net.minecraft.util.Mth (skeleton; members come from the callers).
package net.minecraft.util;

public class Mth {
}
