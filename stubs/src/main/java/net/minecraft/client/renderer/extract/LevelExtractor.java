// Stand-in for the host type net.minecraft.client.renderer.extract.LevelExtractor (skeleton; members come from the callers).
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
