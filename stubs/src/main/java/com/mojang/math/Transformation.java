// Stand-in for the host type com.mojang.math.Transformation (skeleton; members come from the callers).
package com.mojang.math;

public class Transformation {
}
