// Stand-in for REI's me.shedaniel.rei.api.common.display.DisplaySerializer: saves and loads displays of one kind.
package me.shedaniel.rei.api.common.display;

public interface DisplaySerializer<T extends Display> {
}
