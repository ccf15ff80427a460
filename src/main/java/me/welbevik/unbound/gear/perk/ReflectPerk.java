package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.mixin.EntityAccessor;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The mirror: while worn, ranged incoming damage (source tagged {@code minecraft:is_projectile}
 * by default) is reduced by {@code reduce}, and if the shooter is a visible foe within
 * {@code range}, it is struck back with thorns damage: the larger of {@code damage} and the hit
 * scaled by {@code share}. The return is drawn as a beam of colored lanes from the wearer to the
 * shooter.
 */
public final class ReflectPerk implements Perk {

    /** Ray spectrum: one lane per color, all running to the shooter. */
    private static final int[] SPECTRUM = {0xFF7A8C, 0xFFD27A, 0x8CF0A0, 0x7AC8FF, 0xC8A0FF};

    /**
     * The block cue and the reduction always happen for a matching hit. The return strike needs
     * the extra shooter checks.
     */
    @Override
    public float incoming(Perk.Worn worn, DamageSource source, float amount) {
        var params = worn.params();
        TagKey<DamageType> ranged = TagKey.create(Registries.DAMAGE_TYPE,
                Identifier.parse(params.text("tag", "minecraft:is_projectile")));
        if (amount <= 0F || !source.is(ranged)
                // a return is not itself returnable
                || source.is(DamageTypes.THORNS)) {
            return amount;
        }
        var player = worn.player();
        var level = player.level();
        var from = player.position().add(0D, player.getBbHeight() * 0.62D, 0D);
        int color = params.color("color", 0xC8A8FF);
        // the block: always shown, whether or not the shooter gets hit back
        GearFx.burst(level, from, params.text("particle", "spark"), color, 1F, 8, 0.35D, 0.08D);
        GearFx.sound(level, from, ModSounds.of("act.perk.reflect.block"), 1F, 1.5F);
        // The shooter must be a living foe other than the wearer, within range (32 by default),
        // and in the wearer's line of sight.
        if (source.getEntity() instanceof LivingEntity shooter && shooter != player
                && Strike.foe(player, shooter)
                && shooter.distanceTo(player) <= params.number("range", 32D)
                && player.hasLineOfSight(shooter)) {
            // the return keeps the WEARER as source (proper kill credit)
            float back = Math.max(params.decimal("damage", 1F), amount * params.decimal("share", 0.75F));
            var to = shooter.position().add(0D, shooter.getBbHeight() * 0.55D, 0D);
            // the bolt: a parallel lane per spectrum color, chest to chest
            var axis = to.subtract(from);
            var side = axis.cross(new Vec3(0D, 1D, 0D));
            // The side vector is horizontal and perpendicular to the beam, spaced 0.09 apart. For
            // a straight vertical shot the cross product is near zero, so a fixed 0.1 step on x is
            // used.
            side = side.lengthSqr() < 1e-4D ? new Vec3(0.1D, 0D, 0D) : side.normalize().scale(0.09D);
            for (int lane = 0; lane < SPECTRUM.length; lane++) {
                // With five colors, integer division gives lane - 2, so the offsets run -2 to +2
                // and centre the middle lane on the axis.
                var offset = side.scale(lane - SPECTRUM.length / 2);
                GearFx.line(level, from.add(offset), to.add(offset),
                        "mote", SPECTRUM[lane], 0.8F, 0.45D);
            }
            GearFx.burst(level, to, "ring", color, 0.9F, 1, 0D, 0D);
            GearFx.burst(level, to, "shard", color, 1.1F, 10, 0.3D, 0.1D);
            // the standard hurt cooldown would swallow back-to-back returns
            ((EntityAccessor) shooter).unbound$setInvulnerableTime(0);
            shooter.damageCooldownTime = 0;
            shooter.hurtServer(level, level.damageSources().thorns(player), back);
            GearFx.sound(level, to, ModSounds.of("act.perk.reflect"), 1F, 1.4F);
            // a vanilla layer under the theme sound
            GearFx.sound(level, from, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.4F, 2F);
        }
        // The reduction applies whether or not the shooter was struck back. With reduce 0.3, 10
        // becomes 7.
        return amount * (1F - params.decimal("reduce", 0.3F));
    }
}
