// Stand-in for the host type me.shedaniel.math.Rectangle (skeleton; members come from the callers).
package me.shedaniel.math;

public class Rectangle {
}
