// Stand-in for the host type net.minecraft.client.model.geom.builders.CubeListBuilder (skeleton; members come from the callers).
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
