package me.welbevik.unbound.life;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A beneficial effect of the diet.
 */
public class DietEffect extends MobEffect {
    /**
     * Always beneficial; only the color differs.
     */
    public DietEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
