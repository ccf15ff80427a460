// Stand-in for the host type me.shedaniel.math.Point (skeleton; members come from the callers).
package me.shedaniel.math;

public class Point {
}
