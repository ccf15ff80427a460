/*
 * Picks a lead foe, adds up to count of the nearest other foes within leap of it, then schedules
 * one hold task per tick and a final snap task. The caught list built in cast is shared by all
 * those tasks and never altered; each task filters out foes that died or changed level. Hold
 * re-picks the anchor every tick and drags the others toward it. Snap runs once, the tick after
 * the last hold, and damages and knocks what remains.
 */
package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Binds a target and up to {@code count} nearby foes together. Over the hold, bound foes are pulled
 * toward an anchor (the first one too heavy to move, else the first still held); when the hold ends
 * the line snaps, damaging the catch and knocking it outward from its centre.
 */
public final class BindingAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        ServerLevel level = cast.level();
        ServerPlayer caster = cast.player();
        Params params = cast.params();

        // An explicit target wins, else the aimed foe within range, default 14; with neither, the
        // cast fails before any effect.
        LivingEntity lead = cast.target() != null ? cast.target()
                : cast.aimed(params.number("range", 14.0));
        if (lead == null) return false;

        double leap = params.number("leap", 7.0);
        int count = Math.max(1, params.whole("count", 3));

        List<LivingEntity> caught = new ArrayList<>();
        caught.add(lead);
        // The box query is a cube around the lead; the squared-distance filter trims it to a
        // sphere of radius leap. Excluding the lead keeps it from being added twice, so the list
        // holds at most count + 1 foes, lead first.
        Strike.foes(level, caster, lead.getBoundingBox().inflate(leap)).stream()
                .filter(other -> other != lead && other.distanceToSqr(lead) <= leap * leap)
                .sorted(Comparator.comparingDouble(other -> other.distanceToSqr(lead)))
                .limit(count)
                .forEach(caught::add);

        int color = cast.color(0x5CE8C0);
        String thread = cast.particle("silk");
        // The thrown line from the caster to the lead target.
        GearFx.line(level, caster.getEyePosition().add(caster.getLookAngle().scale(0.8)).add(0.0, -0.3, 0.0),
                centre(lead), thread, color, 1.0F, 0.5);
        GearFx.sound(level, lead.position(), ModSounds.of("act.gear.binding"), 1.0F, 0.6F);
        GearFx.sound(level, lead.position(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.9F, 1.4F);
        GearFx.sound(level, lead.position(), params.text("sound", ""), 1.0F, 1.0F);

        // Only the lead takes the opening damage, but every caught foe, lead included, is
        // afflicted.
        cast.hurt(lead, params.decimal("damage", 5.0F));
        for (LivingEntity target : caught) {
            cast.afflict(target);
            GearFx.burst(level, centre(target), thread, color, 1.2F, 6, 0.3, 0.05);
        }

        int duration = Math.max(10, params.whole("duration", 80));
        double pull = params.number("pull", 0.14);
        double tie = params.number("heavy", 0.6);
        // Holds run on ticks 1 through duration; with the default 80 the snap lands on tick 81.
        for (int tick = 1; tick <= duration; tick++) {
            final int frame = tick;
            GearTasks.later(level, tick, () -> hold(cast, caught, frame, pull, tie, color, thread));
        }
        // Once the hold ends, the line snaps and flings the catch outward.
        GearTasks.later(level, duration + 1, () -> snap(cast, caught, color, thread));
        return true;
    }

    private static Vec3 centre(LivingEntity target) {
        // 55% of the height above the feet, used for line ends, particles and the pull target.
        return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
    }

    private static boolean gone(ServerLevel level, LivingEntity target) {
        // Dead foes and foes in another level are skipped by both hold and snap.
        return !target.isAlive() || target.level() != level;
    }

    private static void hold(Cast cast, List<LivingEntity> bound, int tick,
                             double pull, double tie, int color, String thread) {
        ServerLevel level = cast.level();
        // The anchor is the first held foe too heavy to move, else the first one still held.
        LivingEntity anchor = bound.stream()
                .filter(target -> !gone(level, target) && Abilities.heavy(target, tie))
                .findFirst()
                .orElse(bound.stream().filter(target -> !gone(level, target)).findFirst().orElse(null));
        if (anchor == null) return;
        Vec3 home = centre(anchor);

        for (LivingEntity drawn : bound) {
            if (drawn == anchor || gone(level, drawn)) continue;
            Vec3 pulled = home.subtract(centre(drawn));
            double dist = pulled.length();
            // Heavy foes are never dragged, and no foe is pulled closer than 1.6 blocks to the
            // anchor.
            if (dist > 1.6 && !Abilities.heavy(drawn, tie)) {
                // The step length is min(pull, dist - 1.6): with the defaults a foe 5 blocks away
                // moves 0.14 per tick, and one 1.7 away moves 0.1.
                Vec3 step = pulled.scale(Math.min(pull, dist - 1.6) / dist);
                Vec3 coast = drawn.getDeltaMovement().scale(0.6);
                // Existing motion is damped to 60% before the step is added; the vertical part
                // counts only when upward and is halved, so foes are never dragged down.
                drawn.setDeltaMovement(coast.add(step.x, Math.max(0.0, step.y) * 0.5, step.z));
                // Mark the velocity change so it is sent to clients.
                drawn.syncVelocity = true;
                drawn.needsSync = true;
            }
            // Every fourth tick a line shows each remaining foe's tie to the anchor, heavy or
            // close ones included.
            if (tick % 4 == 0) {
                GearFx.line(level, centre(drawn), home, thread, color, 0.8F, 0.6);
            }
        }
        if (tick % 20 == 0) {
            GearFx.sound(level, home, ModSounds.layer(SoundEvents.WOOL_HIT), 0.6F, 0.5F);
        }
    }

    private static void snap(Cast cast, List<LivingEntity> bound, int color, String thread) {
        ServerLevel level = cast.level();
        ServerPlayer caster = cast.player();
        // With every foe gone or the caster dead, the snap does nothing.
        List<LivingEntity> held = bound.stream().filter(target -> !gone(level, target)).toList();
        if (held.isEmpty() || !caster.isAlive()) return;

        // The mean of the remaining foes' feet positions is the knock origin and the sound spot.
        Vec3 centre = held.stream()
                .map(LivingEntity::position)
                .reduce(Vec3.ZERO, Vec3::add)
                .scale(1.0 / held.size());
        Params params = cast.params();
        // Damage, push and lift default to 5, 0.5 and 0.3.
        float damage = params.decimal("snap", 5.0F);
        for (LivingEntity target : held) {
            // A lone remaining foe is struck only within 64 blocks of the caster; with two or
            // more, no distance check applies.
            if (held.size() <= 1 && !(target.distanceToSqr(caster) < 64.0 * 64.0)) continue;
            cast.hurt(target, damage);
            Strike.knock(target, centre, params.number("push", 0.5), params.number("lift", 0.3));
            GearFx.burst(level, centre(target), thread, color, 1.3F, 10, 0.4, 0.12);
            GearFx.burst(level, centre(target), "spark", color, 1.0F, 6, 0.3, 0.15);
        }
        GearFx.sound(level, centre, ModSounds.of("act.gear.binding.snap"), 1.2F, 0.5F);
        GearFx.sound(level, centre, ModSounds.layer(SoundEvents.CROSSBOW_SHOOT), 1.0F, 0.6F);
    }
}
