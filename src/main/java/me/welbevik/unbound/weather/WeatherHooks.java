/*
 * Maps a hook name to an effect applied around a list of target players. induction adds charge to
 * suit tanks, sticky slows exposed living entities not wearing the suit, douse puts out fires on
 * exposed entities, and two other names are passed on to GiantStorms. Whether an entity is out in
 * the weather is decided by Pelting.exposed.
 */
package me.welbevik.unbound.weather;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.life.Suit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Effects that weathers run by hook name.
 */
public final class WeatherHooks {

    /**
     * Horizontal reach in blocks around each player; the vertical reach is 16.
     */
    private static final double REACH = 40;

    /**
     * Charge added per call at intensity 1; at 0.5, Math.round(7.5f) adds 8.
     */
    private static final int INDUCTION = 15;

    private WeatherHooks() {}

    /**
     * Runs the named hook and returns whether the name was one this knew.
     */
    public static boolean run(ServerLevel level, String hook, float intensity, List<ServerPlayer> targets) {
        switch (hook) {
            case "induction" -> targets.forEach(player -> induce(level, player, intensity));
            case "sticky" -> exposed(level, targets).forEach(entity -> {
                if (!Suit.worn(entity)) {
                    entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, true, false, true));
                }
            });
            case "douse" -> douse(level, targets);
            case "io_current" -> GiantStorms.ioTick(level, targets);
            case "wizard_eye" -> GiantStorms.eyeTick(level, targets);
            default -> {
                // An unknown name returns false, so callers can tell it was not handled.
                return false;
            }
        }
        return true;
    }

    /**
     * Charges the suit tank of a player who wears the suit and stands out in the weather,
     * scaled by the intensity.
     */
    private static void induce(ServerLevel level, ServerPlayer player, float intensity) {
        ItemStack torso = Suit.torso(player);
        // All three conditions are needed: a tank on the torso, the suit worn, and exposure to the
        // weather.
        if (!Suit.hasTank(torso) || !Suit.worn(player) || !Pelting.exposed(level, player)) {
            return;
        }

        Suit.setCharge(torso, Suit.charge(torso) + Math.round(INDUCTION * intensity));
    }

    public static void douse(ServerLevel level, List<ServerPlayer> targets) {
        for (LivingEntity entity : exposed(level, targets)) {
            if (entity.isOnFire()) {
                entity.clearFire();
                // The sound plays one block above the entity's feet.
                level.playSound(null, entity.getX(), entity.getY() + 1, entity.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.WEATHER, 0.5f, 1.4f);
            }
        }
    }

    /**
     * Living entities near any of the players that are out in the weather.
     */
    private static Set<LivingEntity> exposed(ServerLevel level, List<ServerPlayer> targets) {
        // A set, so an entity inside the boxes of several players is affected only once.
        Set<LivingEntity> found = new HashSet<>();
        for (ServerPlayer player : targets) {
            AABB region = player.getBoundingBox().inflate(REACH, 16, REACH);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, region, LivingEntity::isAlive)) {
                if (Pelting.exposed(level, entity)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }
}
