// Stand-in for the host type me.shedaniel.rei.api.client.registry.display.DisplayRegistry (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.registry.display;

public class DisplayRegistry {
}
