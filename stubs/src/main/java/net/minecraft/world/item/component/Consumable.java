// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: how an item is eaten or drunk, and what that does.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * Only food among the stack's consume listeners runs here, and no particles, sounds, stats or eat
 * or drink game event come out, unlike Minecraft, which runs every listener and does all of these.
 */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles,
        List<ConsumeEffect> onConsumeEffects) {
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    /// Eaten: a food feeds a player, the effects apply on the server, and one item is used up.
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
        if (level instanceof ServerLevel server) onConsumeEffects.forEach(effect -> effect.apply(server, stack, entity));
        stack.consume(1, entity);
        return stack;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private boolean hasConsumeParticles = true;
        private final List<ConsumeEffect> onConsumeEffects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder hasConsumeParticles(boolean particles) {
            this.hasConsumeParticles = particles;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            onConsumeEffects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, hasConsumeParticles, List.copyOf(onConsumeEffects));
        }
    }
}
