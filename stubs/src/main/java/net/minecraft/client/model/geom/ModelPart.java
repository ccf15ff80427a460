// Stand-in for the host type net.minecraft.client.model.geom.ModelPart (skeleton; members come from the callers).
package net.minecraft.client.model.geom;

public class ModelPart {
}
