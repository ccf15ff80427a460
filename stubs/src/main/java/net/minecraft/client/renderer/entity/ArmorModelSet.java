// Stand-in for the host type net.minecraft.client.renderer.entity.ArmorModelSet (skeleton; members come from the callers).
package net.minecraft.client.renderer.entity;

public class ArmorModelSet<T> {
}
