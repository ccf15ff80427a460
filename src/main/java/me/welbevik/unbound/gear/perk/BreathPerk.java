package me.welbevik.unbound.gear.perk;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.entity.SealedCabin;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.life.Air;
import me.welbevik.unbound.registry.ModEffects;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * An air reserve for airless places: it refills while the player can breathe ({@link Air}) and then keeps them
 * supplied through short pulses of the reserve effect until it runs out.
 */
public final class BreathPerk implements Perk {

    // Reserve in ticks, per player and perk key.
    private static final Map<ServerPlayer, Map<String, Double>> RESERVE = new WeakHashMap<>();
    /** Duration of each reserve effect pulse, in ticks. */
    private static final int PULSE = 12;

    @Override
    public void tick(Worn worn) {
        var play = worn.player();
        var world = play.level();
        var p = worn.params();
        // The inner map is keyed by perk key, so each worn breath perk keeps its own reserve.
        var lungs = RESERVE.computeIfAbsent(play, k -> new HashMap<>());
        // Capacity is in ticks and is at least 20. The default of 30 seconds gives 600.
        var full = Math.max(1, p.number("seconds", 30)) * 20d;
        // Clamping trims a stored reserve down when the seconds param has been lowered.
        var air = Math.min(full, lungs.getOrDefault(worn.key(), 0d));
        var eye = play.getEyePosition();
        // Normal air, breathable air or a sealed cabin all refill the reserve.
        var breathable = !Air.airless(world) || Air.breathable(world, eye)
                || play.getVehicle() instanceof SealedCabin;

        if (breathable) {
            // The refill is per tick. With the default 3, an empty 600-tick reserve fills again in
            // 200 ticks.
            lungs.put(worn.key(), Math.min(full, air + p.number("refill", 3)));
            return;
        }
        // Invulnerable players never draw on the reserve, and an empty reserve does nothing
        // further.
        if (play.getAbilities().invulnerable || air <= 0) return;

        var holder = ModEffects.holder(ModEffects.AIR_RESERVE);
        var water = play.getEffect(holder);
        // Leave a visible or longer effect from another source alone.
        if (water != null && (!water.isAmbient() || water.getDuration() > PULSE)) return;

        // Each airless tick spends one tick of reserve.
        air -= 1;
        lungs.put(worn.key(), air);
        if (air > 0) {
            // The pulse is reapplied only when it is missing or below half its length, so it is
            // not reset every tick. It is marked ambient so the check above recognizes it as this
            // perk's own pulse.
            if (water == null || water.getDuration() < PULSE / 2) {
                play.addEffect(new MobEffectInstance(holder, PULSE, 0, true, false, true));
            }
            // An occasional bubble while drawing on the reserve.
            if (play.tickCount % 30 == 0) {
                GearFx.burst(world, eye.add(play.getLookAngle().scale(0.3)), p.text("particle", "bubble"),
                        p.color("color", 0xD8F4FF), 0.6f, 1, 0.08, 0.01);
            }
        } else {
            // Reserve spent: one last burst of bubbles and a sound.
            GearFx.burst(world, eye, p.text("particle", "bubble"), p.color("color", 0xD8F4FF), 0.9f, 10, 0.3, 0.04);
            GearFx.sound(world, eye, ModSounds.of("act.perk.breath.out"), 1f, 0.8f);
        }
    }
}
