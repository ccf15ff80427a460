package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;

/**
 * While worn, every {@code period} ticks the matching foes within {@code radius} are made to glow
 * for {@code ticks} (at least {@code period + 10}, so the glow outlasts one scan).
 *
 * <p>Optional {@code effect}: applied to revealed foes within {@code near} of the wearer for
 * {@code effect_ticks} at {@code effect_level}.
 */
public final class RevealPerk implements Perk {

    @Override
    public void tick(Perk.Worn worn) {
        var player = worn.player();
        var params = worn.params();
        // scan only every period ticks
        int period = Math.max(10, params.whole("period", 40));
        if (player.tickCount % period != 0 || player.isSpectator()) {
            return;
        }
        var level = player.level();
        double radius = params.number("radius", 16D);
        double near = params.number("near", 0D);
        String only = params.text("against", "monster");
        // the glow must outlast one scan so it does not flicker in between
        int ticks = Math.max(period + 10, params.whole("ticks", 60));
        int color = params.color("color", 0x7FD8FF);
        String emit = params.text("particle", "mote");
        // An empty or unregistered effect id leaves weakness null, so no extra effect is applied.
        var weakness = params.text("effect", "").isEmpty() ? null
                : BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(params.text("effect", "")))
                .<Holder<net.minecraft.world.effect.MobEffect>>map(holder -> holder).orElse(null);
        boolean found = false;
        // The box is a cube, so the distance check trims it to a sphere of the radius.
        for (var foe : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius), candidate ->
                        Strike.foe(player, candidate) && wanted(player, candidate, only)
                                && candidate.distanceTo(player) <= radius)) {
            // mark only foes that were not glowing yet
            if (!foe.hasEffect(MobEffects.GLOWING)) {
                found = true;
                GearFx.burst(level, foe.position().add(0D, foe.getBbHeight() + 0.2D, 0D),
                        "spark", color, 0.9F, 3, 0.15D, 0.02D);
            }
            // The glow is re-applied every scan, extending it for foes already glowing. It is
            // ambient, with no particles and no icon.
            foe.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0, true, false, false), player);
            // The default near of 0 disables the extra effect even when an effect is set.
            if (weakness != null && near > 0D && foe.distanceTo(player) <= near) {
                foe.addEffect(new MobEffectInstance(weakness, params.whole("effect_ticks", 40),
                        params.whole("effect_level", 0)), player);
            }
        }
        // a small continuous cue at the wearer; ring and sound only when a new foe was marked
        var eye = player.position().add(0D, player.getBbHeight() * 0.62D, 0D);
        // The small cue plays on every scan, even when no foe is found.
        GearFx.burst(level, eye, emit, color, 0.8F, 2, 0.12D, 0.01D);
        if (found) {
            GearFx.burst(level, eye, "ring", color, 0.7F, 1, 0D, 0D);
            GearFx.sound(level, eye, ModSounds.of("act.perk.reveal"), 0.7F, 0.6F);
        }
    }

    /**
     * "all" takes every foe and "boss" takes boss types. Anything else, including the default
     * "monster", takes hostile mobs plus any mob currently targeting the wearer.
     */
    private static boolean wanted(ServerPlayer player, LivingEntity foe, String group) {
        return switch (group) {
            case "all" -> true;
            case "boss" -> foe instanceof BossCreature
                    || foe instanceof WitherBoss || foe instanceof EnderDragon;
            default -> foe instanceof Enemy
                    || foe instanceof Mob mob && mob.getTarget() == player;
        };
    }
}
