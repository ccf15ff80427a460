/*
 * Every other tick, removes any of a configured list of effects the player has. Particles and a
 * sound play only when something was actually removed. The comma-separated list is parsed once per
 * distinct string and cached, so later ticks only look it up.
 */
package me.welbevik.unbound.gear.perk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * Strips the listed effects from the player every other tick.
 */
public final class CleansePerk implements Perk {

    /**
     * Keyed by the raw spec text, so two perks with the same text share one parsed list.
     */
    private static final Map<String, List<Holder<MobEffect>>> PARSED = new ConcurrentHashMap<>();

    @Override
    public void tick(Worn worn) {
        var play = worn.player();
        if (play.tickCount % 2 != 0) return;
        var p = worn.params();
        var cleared = false;
        for (var effect : effects(p.text("effects", "minecraft:slowness,minecraft:weakness"))) {
            // cleared stays true once any single removal reports success.
            if (play.hasEffect(effect)) cleared |= play.removeEffect(effect);
        }
        if (!cleared) return;
        var kin = p.color("color", 0x7FE6DC);
        var wash = play.position().add(0, play.getBbHeight() * 0.6, 0);
        GearFx.burst(play.level(), wash, p.text("particle", "tear"), kin, 1f, 8, 0.3, 0.02);
        GearFx.burst(play.level(), wash, "mote", kin, 0.8f, 6, 0.35, 0.03);
        GearFx.sound(play.level(), wash, ModSounds.of("act.perk.cleanse"), 0.7f, 1.5f);
    }

    private static List<Holder<MobEffect>> effects(String spec) {
        // Blank entries, malformed identifiers and ids missing from the effect registry are
        // skipped. For example, "minecraft:slowness,,bad id" yields only slowness. The cached list
        // is an immutable copy.
        return PARSED.computeIfAbsent(spec, text -> {
            var list = new ArrayList<Holder<MobEffect>>();
            for (var part : text.split(",")) {
                var id = part.trim();
                if (id.isEmpty()) continue;
                var key = Identifier.tryParse(id);
                if (key == null) continue;
                BuiltInRegistries.MOB_EFFECT.get(key).ifPresent(list::add);
            }
            return List.copyOf(list);
        });
    }
}
