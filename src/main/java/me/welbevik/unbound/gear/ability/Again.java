package me.welbevik.unbound.gear.ability;

import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

/**
 * Clears the weapon's cooldown for a window of `lag` ticks so it can be used
 * again. If the window runs out without a newer offer, whatever cooldown would
 * still have been left is put back.
 */
final class Again {

    private Again() {}

    static void offer(Ability.Cast cast, Map<UUID, Long> pending, int lag) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        if (!player.isAlive()) return;
        ItemStack stack = cast.weapon();
        ItemCooldowns cooldowns = player.getCooldowns();
        Identifier key = cooldowns.getCooldownGroup(stack);
        // Ticks left on the cooldown, scaled from the weapon level's full cooldown.
        int cooldown = stack.getItem() instanceof GearWeaponItem gear
                ? Weapons.level(gear.spec(), stack).cooldown()
                : 0;
        // Worked example: 50% of a 40-tick cooldown leaves 20 ticks. Non-gear items count 0, so
        // nothing is ever put back.
        int left = Math.round(cooldowns.getCooldownPercent(stack, 0f) * cooldown);
        cooldowns.removeCooldown(key);
        // The stamp identifies this offer. A newer offer overwrites it, so the older task's
        // remove(key, value) fails and restores nothing.
        long stamp = level.getGameTime() + lag;
        pending.put(player.getUUID(), stamp);
        int color = cast.color(0xFFE08A);
        GearFx.burst(level, player.position().add(0, 1, 0), "spark", color, 1f, 8, 0.35, 0.04);
        GearFx.sound(level, player.position(), ModSounds.of("act.gear.again"), 0.9f, 1.7f);
        GearTasks.later(level, lag, () -> {
            // The window's own length is taken off: 20 left with a lag of 8 restores 12. Nothing
            // is restored if the lag covers it all.
            if (pending.remove(player.getUUID(), stamp) && left - lag > 0 && player.isAlive())
                cooldowns.addCooldown(key, left - lag);
        });
    }
}
