/*
 * Adjusts incoming damage by where the attacker stands relative to the wearer's head facing. Hits
 * from the front are cut, hits from behind are raised, and hits from the sides are left alone.
 * Only the horizontal direction counts. The particles and sound share one short cooldown, while
 * the damage change applies on every hit.
 */
package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/** Facing matters: blunts hits from the front, takes extra from behind. */
public final class AxisPerk implements Perk {

    @Override
    public float incoming(Worn worn, DamageSource source, float damage) {
        var play = worn.player();
        var from = source.getSourcePosition();
        // Sources with no position, non-positive damage and the client side all pass through
        // unchanged.
        if (from == null || damage <= 0 || !(play.level() instanceof ServerLevel world)) return damage;
        var toward = new Vec3(from.x - play.getX(), 0, from.z - play.getZ());
        // A source within about 0.01 blocks horizontally gives no usable direction.
        if (toward.lengthSqr() < 1.0E-4) return damage;
        toward = toward.normalize();
        var p = worn.params();
        var look = Vec3.directionFromRotation(0, play.getYHeadRot());
        var dot = toward.dot(look);
        var chest = play.position().add(0, 1.1, 0);
        // The params are half-angles in degrees. With the default 60 a front hit needs dot ≥ 0.5
        // and a back hit needs dot ≤ -0.5, so 60° to 120° off the facing counts as side.
        var front = dot >= Math.cos(Math.toRadians(p.number("front", 60)));
        var back = dot <= -Math.cos(Math.toRadians(p.number("back", 60)));
        if (front) {
            if (worn.ready()) {
                worn.rest(8);
                var strike = chest.add(toward.scale(1.1));
                var kin = p.color("color", 0xB8C8DC);
                GearFx.burst(world, strike, "shield", kin, 1.1f, 1, 0, 0);
                GearFx.burst(world, strike, "grit", kin, 0.8f, 5, 0.25, 0.06);
                GearFx.sound(world, strike, ModSounds.of("act.gear.axis"), 0.9f, 1.5f);
            }
            // reduce is capped at 0.9. The default 0.3 turns 10 damage into 7.
            return damage * (float) (1.0 - Math.min(0.9, p.number("reduce", 0.3)));
        }
        if (back) {
            if (worn.ready()) {
                worn.rest(8);
                var bite = chest.add(toward.scale(0.6));
                GearFx.burst(world, bite, "spark", p.color("color2", 0xFF6A4A), 0.9f, 6, 0.2, 0.1);
                GearFx.sound(world, bite, ModSounds.layer(SoundEvents.NETHERITE_BLOCK_BREAK), 0.6f, 1.8f);
            }
            // expose is floored at 0. The default 0.15 turns 10 damage into 11.5.
            return damage * (float) (1.0 + Math.max(0.0, p.number("expose", 0.15)));
        }
        return damage;
    }
}
