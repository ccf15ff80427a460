/*
 * Registers four DietEffect mob effects through EFFECTS, differing only in color. The holder
 * method wraps an effect from the built-in MOB_EFFECT registry as a Holder for APIs that take one.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.life.DietEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

public final class ModEffects {
    public static final Registrar<MobEffect> EFFECTS = new Registrar<>(Registries.MOB_EFFECT);

    private ModEffects() {}

    public static final Supplier<MobEffect> WARMTH = register("warmth", 0xFF8A3C);

    public static final Supplier<MobEffect> COOLNESS = register("coolness", 0x6AD8FF);

    public static final Supplier<MobEffect> ACID_WARD = register("acid_ward", 0xB4E83C);

    public static final Supplier<MobEffect> AIR_RESERVE = register("air_reserve", 0xD8F4FF);

    private static Supplier<MobEffect> register(String name, int color) {
        // The registry key is not passed to DietEffect, and each effect gets only its color.
        return EFFECTS.register(name, key -> new DietEffect(color));
    }

    public static Holder<MobEffect> holder(Supplier<MobEffect> effect) {
        // Calls effect.get() and wraps the result through the built-in MOB_EFFECT registry.
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.get());
    }
}
