package me.welbevik.unbound.gear.perk;

import java.util.function.BiConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.Params;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Passive effects of worn gear. Everything player-specific comes through {@link Worn}.
 */
public interface Perk {
    /** Called periodically while the perk is worn. */
    default void tick(Worn worn) {
    }

    /** Adjusts damage taken by the wearer. */
    default float incoming(Worn worn, DamageSource source, float amount) {
        return amount;
    }

    /** Adjusts damage dealt by the wearer to any living target. */
    default float outgoing(Worn worn, LivingEntity target, DamageSource source, float amount) {
        return amount;
    }

    /** Called when the wearer has been hurt. */
    default void hurt(Worn worn, DamageSource source, float amount) {
    }

    /** Called when the wearer lands, with the fallen distance. */
    default void land(Worn worn, double distance) {
    }

    /** Attribute modifiers granted while the perk is worn. */
    default void bonuses(Worn worn, BiConsumer<Holder<Attribute>, AttributeModifier> grant) {
    }

    /** A wearer plus everything shared about his wearing, handed to every hook. */
    record Worn(ServerPlayer player, Params params, String key, Clock clock) {
        /**
         * True once this gear element's rest on the clock has passed.
         */
        public boolean ready() {
            return clock.ready(key, player.level().getGameTime());
        }

        public void rest(int ticks) {
            // ticks is relative to the current game time and stored as an absolute tick.
            clock.rest(key, player.level().getGameTime() + ticks);
        }

        /** Identifier namespaced to this gear element. */
        public Identifier id(String path) {
            // Separated by key so each gear element gets distinct identifiers.
            return ModCommon.id("gear/" + key + "/" + path);
        }
    }

    /** The cooldown clock, keyed by gear element. */
    interface Clock {
        /**
         * now is a game time in ticks.
         */
        boolean ready(String key, long now);

        /**
         * until is an absolute game time, not a duration.
         */
        void rest(String key, long until);
    }
}
