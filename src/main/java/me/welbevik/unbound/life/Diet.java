package me.welbevik.unbound.life;

import java.util.function.Supplier;

import me.welbevik.unbound.registry.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * The <b>diet</b> effects of {@link ModEffects} and the protection they give
 * to {@link Breathing breathing} and the {@link Climate climate}.
 */
public final class Diet {

    /** How much of the heat the <b>first level</b> of an effect shields; higher levels shield all. */
    private static final float FIRST_LEVEL = 0.6F;

    private Diet() {}

    /**
     * How much of the given heat the diet shields, {@code 0} ... {@code 1}:
     * Warmth against cold, Coolness against heat.
     */
    public static float shield(LivingEntity entity, float heat) {
        // Zero heat needs no shield, so no effect is looked up.
        if (heat == 0) return 0;
        // Negative heat is cold, met by Warmth; positive heat is met by Coolness.
        MobEffectInstance held = entity.getEffect(ModEffects.holder(
                heat < 0 ? ModEffects.WARMTH : ModEffects.COOLNESS));
        if (held == null) return 0;
        return held.getAmplifier() > 0 ? 1 : FIRST_LEVEL;
    }

    /** Whether Acid Ward protects against the acid of the {@link Climate climate}. */
    public static boolean acidWard(LivingEntity entity) {
        return has(entity, ModEffects.ACID_WARD);
    }

    /** Whether Air Reserve lets the entity {@link Breathing breathe} without air. */
    public static boolean breathes(LivingEntity entity) {
        return has(entity, ModEffects.AIR_RESERVE);
    }

    private static boolean has(LivingEntity entity, Supplier<MobEffect> effect) {
        // Any level of the effect counts.
        return entity.hasEffect(ModEffects.holder(effect));
    }
}
