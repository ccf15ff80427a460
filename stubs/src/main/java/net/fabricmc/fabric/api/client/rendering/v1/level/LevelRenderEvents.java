// Stand-in for the host type net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderEvents {
}
