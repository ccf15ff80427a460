// Stand-in for the host type net.minecraft.world.item.alchemy.PotionContents (skeleton; members come from the callers).
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
