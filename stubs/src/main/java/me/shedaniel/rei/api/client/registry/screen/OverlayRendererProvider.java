// Stand-in for the host type me.shedaniel.rei.api.client.registry.screen.OverlayRendererProvider (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.registry.screen;

public interface OverlayRendererProvider {
}
