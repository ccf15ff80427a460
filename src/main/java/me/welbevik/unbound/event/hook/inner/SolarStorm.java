/*
 * Tracks a radiation dose per player and per level while the solar storm event is active. Each
 * `tick` first checks for the active event, then clears all doses when that event's start time
 * differs from the stored one. It then raises each exposed player's dose or lowers a sheltered
 * one, clamped to 0–100. Rising thresholds add weakness, hunger, nausea and then damage, and
 * exposure or shelter notices are shown in timed windows. `dose` lets other code read the stored
 * value.
 */
package me.welbevik.unbound.event.hook.inner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.gear.perk.DosePerk;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The {@code solar_storm} hook — a radiation dose built up by staying exposed.
 */
public final class SolarStorm {
    public static final String ID = "solar_storm";

    /** Dose gained per update exposed, per unit intensity. */
    private static final float GAIN = 2.2F;
    /** Dose multiplier while a suit is worn. */
    private static final float SUIT = 0.4F;
    /** Dose shed per update once under cover; the dose is capped at MAX. */
    private static final float LOSS = 3F, MAX = 100F;

    private static final ResourceKey<DamageType> RADIATION =
            ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("radiation"));

    private static final class State {
        final Map<UUID, Float> dose = new HashMap<>();
        /**
         * This start value differs from any real start, so a level's first tick clears the map and
         * adopts the event's start.
         */
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's entry drop once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SolarStorm() {
    }

    static void tick(ServerLevel level, float intensity, List<ServerPlayer> around) {
        Events.Active active = Events.find(level, ID);
        // With no active event the state is left untouched, so `dose` keeps reporting the last
        // values until a storm with a new start clears them.
        if (active == null) {
            return;
        }
        State state = STATES.computeIfAbsent(level, l -> new State());
        if (state.start != active.start()) {
            state.start = active.start();
            state.dose.clear();
        }
        long now = level.getGameTime();

        for (ServerPlayer player : around) {
            // Creative players keep their stored dose unchanged.
            if (player.isCreative()) {
                continue;
            }
            boolean exposed = Pelting.exposed(level, player);
            float previous = state.dose.getOrDefault(player.getUUID(), 0F);
            // At intensity 1 with a perk factor of 1, the dose grows by 2.2 per update without a
            // suit and 0.88 with one, so reaching 25 takes 12 or 29 updates. Shelter sheds a flat
            // 3 per update.
            float dose = exposed
                    ? previous + GAIN * intensity * (Suit.worn(player) ? SUIT : 1F) * DosePerk.factor(player)
                    : previous - LOSS;
            dose = Math.clamp(dose, 0F, MAX);
            state.dose.put(player.getUUID(), dose);

            // Each effect lasts 60 ticks with no particles but a shown icon, and it is reapplied
            // on every update above its threshold.
            if (dose >= 25F) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, true));
            }
            if (dose >= 45F) {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, false, true));
            }
            // Nausea and damage fire only in the first 20 ticks of each 200- or 60-tick game-time
            // cycle.
            if (dose >= 65F && now % 200 < 20) {
                player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, false, true));
            }
            if (dose >= 85F && now % 60 < 20) {
                damage(level, player);
            }

            // The warning turns red from 65 and is gold below that. The shelter hint appears only
            // while the dose is still falling and above zero.
            if (exposed && dose >= 8F && now % 40 < 20) {
                Notice.hold(player, Notice.Kind.WARN,
                        Component.translatable("message.unbound.solar_storm.exposed", Math.round(dose))
                                .withStyle(dose >= 65F ? ChatFormatting.RED : ChatFormatting.GOLD));
            } else if (!exposed && dose > 0F && previous > dose
                    && now % 80 < 20) {
                Notice.hold(player, Notice.Kind.HINT,
                        Component.translatable("message.unbound.solar_storm.sheltered", Math.round(dose))
                                .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    /** The player's current cycle dose, 0–100. */
    public static float dose(ServerLevel level, UUID player) {
        State state = STATES.get(level);
        return state == null ? 0F : state.dose.getOrDefault(player, 0F);
    }

    private static void damage(ServerLevel level, ServerPlayer player) {
        // If the radiation damage type is missing from the registry, the magic damage source is
        // used instead; either way the hit is 1 point.
        Holder.Reference<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).get(RADIATION).orElse(null);
        player.hurtServer(level, type != null ? new DamageSource(type) : level.damageSources().magic(), 1F);
    }
}
