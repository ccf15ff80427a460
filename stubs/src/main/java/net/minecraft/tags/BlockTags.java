// Stand-in for the host type net.minecraft.tags.BlockTags (skeleton; members come from the callers).
package net.minecraft.tags;

public class BlockTags {
}
