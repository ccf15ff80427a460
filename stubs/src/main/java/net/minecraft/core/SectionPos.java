// Stand-in for the host type net.minecraft.core.SectionPos (skeleton; members come from the callers).
package net.minecraft.core;

public class SectionPos {
}
