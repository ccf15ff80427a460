// Stand-in for the host type net.minecraft.client.resources.model.sprite.AtlasManager (skeleton; members come from the callers).
package net.minecraft.client.resources.model.sprite;

public class AtlasManager {
}
