// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: effect kinds enchantments can carry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().build();
}
