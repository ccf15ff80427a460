// Stand-in for the host type net.minecraft.util.datafix.DataFixTypes (skeleton; members come from the callers).
package net.minecraft.util.datafix;

public class DataFixTypes {
}
