// Stand-in for the host type me.shedaniel.rei.api.common.display.Display (skeleton; members come from the callers).
package me.shedaniel.rei.api.common.display;

public class Display {
}
