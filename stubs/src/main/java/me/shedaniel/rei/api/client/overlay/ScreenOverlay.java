// Stand-in for REI's me.shedaniel.rei.api.client.overlay.ScreenOverlay: REI's overlay over a screen; draws nothing.
package me.shedaniel.rei.api.client.overlay;

public class ScreenOverlay {
}
