// Stand-in for the host type net.minecraft.util.Prediction (skeleton; members come from the callers).
package net.minecraft.util;

public class Prediction {
}
