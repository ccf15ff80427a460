// Stand-in for the host type net.minecraft.client.resources.model.sprite.Material (skeleton; members come from the callers).
package net.minecraft.client.resources.model.sprite;

public class Material {
}
