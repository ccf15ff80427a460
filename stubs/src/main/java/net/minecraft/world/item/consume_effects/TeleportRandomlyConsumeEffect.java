// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect: moves the eater to a random spot near by.
package net.minecraft.world.item.consume_effects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public record TeleportRandomlyConsumeEffect(float diameter, boolean playSound) implements ConsumeEffect {
    @Override
    public boolean apply(ServerLevel level, ItemStack stack, LivingEntity entity) {
        // One move at the same height, with playSound ignored; Minecraft's seeks a safe spot and
        // plays the sound.
        double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5) * diameter;
        double z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5) * diameter;
        entity.teleportTo(x, entity.getY(), z);
        return true;
    }
}
