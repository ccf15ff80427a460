// Stand-in for the host type net.minecraft.tags.TagKey (skeleton; members come from the callers).
package net.minecraft.tags;

public class TagKey<T> {
}
