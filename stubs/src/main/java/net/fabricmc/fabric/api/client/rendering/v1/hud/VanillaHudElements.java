// Stand-in for the host type net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
