// Stand-in for the host type com.mojang.math.Axis (skeleton; members come from the callers).
package com.mojang.math;

public class Axis {
}
