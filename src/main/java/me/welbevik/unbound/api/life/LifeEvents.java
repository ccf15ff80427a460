/*
 * Three events let an addon rewrite life values. Each is typed by a functional interface whose
 * modify method takes the current value and returns a replacement: oxygen for a living body, felt
 * heat with its share for a player, and a gravity factor for an entity.
 */
package me.welbevik.unbound.api.life;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Life values an addon can rewrite.
 */
public final class LifeEvents {
    private LifeEvents() {
    }

    public static final Event<OxygenUse> OXYGEN_USE = new Event<>();

    public static final Event<ClimateFelt> CLIMATE = new Event<>();

    public static final Event<GravityModifier> GRAVITY = new Event<>();

    @FunctionalInterface
    public interface OxygenUse {
        int modify(LivingEntity entity, int oxygen);
    }

    @FunctionalInterface
    public interface ClimateFelt {
        float modify(ServerPlayer player, float heat, float share);
    }

    @FunctionalInterface
    public interface GravityModifier {
        float modify(Entity body, float factor);
    }
}
