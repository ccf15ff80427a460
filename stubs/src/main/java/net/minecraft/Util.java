// Stand-in for the host type net.minecraft.Util (skeleton; members come from the callers).
package net.minecraft;

public class Util {
}
