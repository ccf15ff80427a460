// Stand-in for the host type net.minecraft.world.item.enchantment.EnchantmentEffectComponents (skeleton; members come from the callers).
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
}
