/*
 * Strikes a first foe, either the cast's target or one aimed at within range, and then leaps
 * onward from foe to foe. The whole path is planned before anything is struck. Each step greedily
 * takes the nearest foe not yet taken that is within leap and in line of sight of the previous
 * one. strike then draws bolts along the path, with damage shrinking by the falloff after each
 * hit. If echo is positive, the same path is struck again after that many ticks at reduced damage.
 * The cast returns false only when there is no first foe.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The bolt doesn't stop at the first one - it leaps to whatever stands beside them, and again,
 * weaker each time, until the jumps run out.
 */
public final class ChainAbility implements Ability {

    public boolean cast(final Cast cast) {
        final Params params = cast.params();
        final ServerLevel level = cast.level();
        final LivingEntity first = cast.target() != null
            ? cast.target()
            : cast.aimed(params.number("range", 12.0));
        if (first == null) {
            return false;
        }

        // the whole path, planned before anything is struck - echoes re-walk it
        final List<LivingEntity> path = new ArrayList<>();
        path.add(first);
        final Set<UUID> taken = new HashSet<>();
        taken.add(first.getUUID());

        // Jumps add to the first foe, so the default of 3 gives a path of up to 4. A negative
        // value means no jumps.
        final int jumps = Math.max(0, params.whole("jumps", 3));
        final double leap = params.number("leap", 5.0);
        LivingEntity last = first;
        for (int i = 0; i < jumps; i++) {
            final LivingEntity from = last;
            // The inflated box only gathers candidates. The distance and sight checks decide, and
            // the closest by squared distance wins. The loop stops early once no candidate
            // remains.
            final Optional<LivingEntity> next = Strike.foes(level, cast.player(), from.getBoundingBox().inflate(leap)).stream()
                .filter(candidate -> !taken.contains(candidate.getUUID())
                    && candidate.distanceTo(from) <= leap
                    && from.hasLineOfSight(candidate))
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(from)));
            if (next.isEmpty()) {
                break;
            }
            last = next.get();
            taken.add(last.getUUID());
            path.add(last);
        }

        strike(cast, path, params.decimal("damage", 5.0f));
        GearFx.sound(level, cast.player().position(), ModSounds.of("act.gear.chain"), 0.35f, 1.8f);

        final int echo = params.whole("echo", 0);
        if (echo > 0) {
            // With the defaults, the echo deals 5 × 0.5 = 2.5 to the first foe and falls off from
            // there.
            final float echoed = params.decimal("damage", 5.0f) * params.decimal("echo_damage", 0.5f);
            GearTasks.later(level, echo, () -> {
                // only the ones still alive, in this level and within reach
                final List<LivingEntity> again = path.stream().filter(entity ->
                    entity.isAlive() && !entity.isRemoved()
                        && entity.level() == level
                        && entity.distanceTo(cast.player()) <= params.number("range", 12.0) * 1.5
                ).toList();
                // Foes that died or left are dropped, and the rest are struck in their planned
                // order. If the caster has died, the echo does nothing.
                if (again.isEmpty() || !cast.player().isAlive()) {
                    return;
                }
                strike(cast, again, echoed);
                GearFx.sound(level, again.getFirst().position(), ModSounds.of("act.gear.chain"), 0.3f, 2.0f);
            });
        }
        return true;
    }

    private static void strike(final Cast cast, final List<LivingEntity> path, final float first) {
        final Params params = cast.params();
        final ServerLevel level = cast.level();
        final int color = cast.color(0xBFE8FF);
        final String particle = cast.particle("spark");
        final double jag = params.number("jag", 0.35);
        final float falloff = params.decimal("falloff", 0.8f);
        final int stun = params.whole("stun", 0);

        // Damage starts at first and is multiplied by falloff after each hit. With 5 and 0.8 that
        // gives 5, 4, 3.2, 2.56.
        float damage = first;
        // The first bolt starts a little in front of and below the caster's eye. After that, each
        // bolt starts at the previous foe's hit point.
        Vec3 from = cast.player().getEyePosition().add(cast.player().getLookAngle().scale(1.9)).add(0.0, -0.35, 0.0);
        for (final LivingEntity entity : path) {
            final Vec3 to = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
            GearFx.bolt(level, from, to, particle, color, 1.3f, jag);
            GearFx.burst(level, to, particle, color, 1.2f, 6, 0.25, 0.08);
            cast.hurt(entity, damage);
            if (stun > 0) {
                // Stun is a duration in ticks for Slowness at amplifier 2, credited to the caster.
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, stun, 2), cast.player());
            }
            GearFx.sound(level, to, ModSounds.of("act.gear.chain.strike"), 0.6f, 1.5f + level.getRandom().nextFloat() * 0.3f);
            damage *= falloff;
            from = to;
        }
    }
}
