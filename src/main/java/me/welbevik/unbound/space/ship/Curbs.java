/*
 * Plain mutable holder of four long fields starting at Long.MIN_VALUE and one double starting at
 * zero.
 */
package me.welbevik.unbound.space.ship;

public final class Curbs {

    public long starEdge = Long.MIN_VALUE;
    public long starMap = Long.MIN_VALUE;
    public long farEdge = Long.MIN_VALUE;
    public long beltMap = Long.MIN_VALUE;
    public double beltSpeed;
}
