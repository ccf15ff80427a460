// Stand-in for the host type me.shedaniel.rei.api.common.display.basic.BasicDisplay (skeleton; members come from the callers).
package me.shedaniel.rei.api.common.display.basic;

public class BasicDisplay {
}
