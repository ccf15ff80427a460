// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ConsumeEffect: something that happens when an item is consumed.
package net.minecraft.world.item.consume_effects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface ConsumeEffect {
    boolean apply(ServerLevel level, ItemStack stack, LivingEntity entity);
}
