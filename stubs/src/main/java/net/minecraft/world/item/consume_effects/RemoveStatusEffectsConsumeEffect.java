// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect: takes effects away.
package net.minecraft.world.item.consume_effects;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public record RemoveStatusEffectsConsumeEffect(List<Holder<MobEffect>> effects) implements ConsumeEffect {
    public RemoveStatusEffectsConsumeEffect(Holder<MobEffect> effect) {
        this(List.of(effect));
    }

    @Override
    public boolean apply(ServerLevel level, ItemStack stack, LivingEntity entity) {
        boolean any = false;
        for (Holder<MobEffect> effect : effects) {
            any |= entity.removeEffect(effect);
        }
        return any;
    }
}
