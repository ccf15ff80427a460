// Stand-in for the host type me.shedaniel.rei.api.client.registry.screen.DisplayBoundsProvider (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.registry.screen;

public class DisplayBoundsProvider<T> {
}
