// Stand-in for the host type net.minecraft.client.renderer.feature.ModelFeatureRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
}
