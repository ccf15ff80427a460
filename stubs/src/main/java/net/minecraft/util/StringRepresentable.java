// Stand-in for the host type net.minecraft.util.StringRepresentable (skeleton; members come from the callers).
package net.minecraft.util;

public interface StringRepresentable {
}
