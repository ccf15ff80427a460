/*
 * Picks one foe (the cast's struck target, or else the one aimed at within reach), adds other foes
 * within radius of it that it can see when radius is positive, then hurts and afflicts each, the
 * primary at full damage and the rest at half, with particles and sounds. Returns false without
 * effects when no living target is found.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Venom — afflicts the struck or aimed foe and, with a positive {@code radius}, the foes near
 * it that it can see, which take half damage.
 */
public final class VenomAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        ServerLevel world = cast.level();
        // A struck target takes priority over aiming; reach defaults to 4 blocks.
        LivingEntity target = cast.target() != null ? cast.target()
                : cast.aimed(params.number("reach", 4.0));
        if (target == null || !target.isAlive()) {
            return false;
        }
        int color = cast.color(0x9AD41E);
        String particle = cast.particle("drop");

        var foes = new ArrayList<LivingEntity>();
        foes.add(target);
        double radius = params.number("radius", 0.0);
        Vec3 heart = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        if (radius > 0.0) {
            // The inflated box is only a coarse filter: distanceTo then keeps foes within radius
            // of the target's position, and near != target stops the primary being listed twice.
            for (LivingEntity near : Strike.foes(world, cast.player(),
                    target.getBoundingBox().inflate(radius))) {
                if (near != target && near.distanceTo(target) <= radius && target.hasLineOfSight(near)) {
                    foes.add(near);
                }
            }
            GearFx.ring(world, target.position(), radius * 0.6, particle, color, 1.0F, 12);
            GearFx.ring(world, target.position(), radius, particle, color, 1.0F, 20);
        }
        // With the default damage of 0, foes are only afflicted; with damage 6 the primary takes 6
        // and each neighbour 3.
        float damage = params.decimal("damage", 0.0F);
        for (LivingEntity foe : foes) {
            Vec3 at = foe.position().add(0.0, foe.getBbHeight() * 0.6, 0.0);
            if (foe != target) {
                GearFx.line(world, heart, at.add(0.0, 0.3, 0.0), particle, color, 0.9F, 0.35);
            }
            if (damage > 0.0F) {
                cast.hurt(foe, foe == target ? damage : damage * 0.5F);
            }
            cast.afflict(foe);
            GearFx.burst(world, at, particle, color, 1.1F, foe == target ? 10 : 5, 0.3, 0.08);
            GearFx.burst(world, at, "splash", color, 1.0F, 1, 0.0, 0.0);
        }
        GearFx.sound(world, heart, ModSounds.of("act.gear.venom"), 1.0F, 0.7F);
        GearFx.sound(world, heart, ModSounds.layer(SoundEvents.SLIME_SQUISH), 0.8F, 1.6F);
        GearFx.sound(world, heart, params.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

}
