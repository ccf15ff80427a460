/*
 * Food item whose tooltip first lists the status effects from the stack's consumable component,
 * then adds the lore via LoreItem. The static effects helper is package-visible, so other items in
 * this package can reuse the same effect lines.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/** Food whose tooltip lists the status effects it applies, followed by its lore. */
public class FoodItem extends LoreItem {
    public FoodItem(Properties properties, String lore) {
        super(properties, lore);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        effects(stack, context, tooltip);
        super.appendHoverText(stack, context, display, tooltip, flag);
    }

    /** One line per status effect applied on consumption: name, duration, chance if below 100%,
     * colored by the effect's category. */
    static void effects(ItemStack stack, TooltipContext context, Consumer<Component> tooltip) {
        // Stacks without a CONSUMABLE component add no effect lines.
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) {
            return;
        }
        for (ConsumeEffect effect : consumable.onConsumeEffects()) {
            // Consume effects that are not ApplyStatusEffectsConsumeEffect add no lines.
            if (!(effect instanceof ApplyStatusEffectsConsumeEffect apply)) {
                continue;
            }
            for (MobEffectInstance instance : apply.effects()) {
                // Combines the effect name (including its amplifier) with a duration formatted at
                // scale 1.0 and the context's tick rate.
                MutableComponent name = Component.translatable("potion.withDuration",
                        PotionContents.getPotionDescription(instance.getEffect(), instance.getAmplifier()),
                        MobEffectUtil.formatDuration(instance, 1.0f, context.tickRate()));
                // The probability belongs to the whole apply entry, so every effect in it gets the
                // same suffix. For example, 0.3 becomes " (30%)", while exactly 1.0 adds nothing.
                if (apply.probability() < 1.0f) {
                    name = name.append(" (" + Math.round(apply.probability() * 100.0f) + "%)");
                }
                // The color comes from the effect's category, as in vanilla potion tooltips.
                tooltip.accept(name.withStyle(instance.getEffect().value().getCategory().getTooltipFormatting()));
            }
        }
    }
}
