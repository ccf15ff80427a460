// Stand-in for the host type net.minecraft.data.AtlasIds (skeleton; members come from the callers).
package net.minecraft.data;

public class AtlasIds {
}
