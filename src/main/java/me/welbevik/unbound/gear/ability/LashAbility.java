/*
 * Casting picks a target, the given one or the one aimed at within range, and schedules a lash
 * that grows from the caster's hand to the target's chest over several ticks. A strike follows on
 * the tick after the last frame. The strike damages and afflicts the target. It then pulls the
 * target toward the caster, or launches the caster toward a target that Abilities.heavy judges
 * heavy, and may afflict nearby foes and start a tether. The tether is hold, which reschedules
 * itself each tick with a shrinking count until it runs out or stretches too far. Every scheduled
 * step first checks that the caster is still alive.
 */
package me.welbevik.unbound.gear.ability;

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

// A whip that reaches out to a target, strikes it and pulls it in, or pulls the caster toward a heavy one.
public final class LashAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params p = cast.params();
        ServerLevel level = cast.level();

        double reach = p.number("range", 10.0);
        // The explicit target wins; the aimed lookup uses the same reach that later bounds the
        // strike distance.
        LivingEntity target = cast.target() != null ? cast.target() : cast.aimed(reach);
        // Returning false means nothing is scheduled and no sound plays.
        if (target == null || !target.isAlive()) return false;

        // the lash travels out over several ticks, one step per tick
        double speed = Math.max(0.5, p.number("speed", 3.0));
        // The frame count is the hand-to-chest distance divided by speed, rounded up, and at least
        // 1. For example, 10 blocks at speed 3 gives ceil(3.33) = 4 frames. The 0.5 speed floor
        // caps the count at twice the distance.
        int frames = Math.max(1, (int) Math.ceil(hand(cast.player()).distanceTo(chest(target)) / speed));
        for (int i = 0; i < frames; i++) {
            // Each frame captures its own fraction of the way out, e.g. 0.25, 0.5, 0.75 and 1.0
            // for four frames, so the last frame reaches the chest.
            double t = (i + 1) / (double) frames;
            GearTasks.later(level, i, () -> {
                if (!cast.player().isAlive()) return;
                // Hand and chest are re-read when the frame runs, so the lash follows both as they
                // move; only the fraction is fixed.
                Vec3 hand = hand(cast.player());
                draw(cast, hand, hand.add(chest(target).subtract(hand).scale(t)));
            });
        }
        // Frame i runs at tick i, so the strike lands one tick after the final frame.
        GearTasks.later(level, frames, () -> strike(cast, target, reach));

        GearFx.sound(level, cast.player().position(), ModSounds.of("act.gear.lash"), 1.2f, 0.7f);
        GearFx.sound(level, cast.player().position(), p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    private static Vec3 hand(ServerPlayer player) {
        // A point 0.6 blocks ahead of the eyes along the look direction, dropped 0.35 blocks.
        return player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0, -0.35, 0);
    }

    private static Vec3 chest(LivingEntity entity) {
        // 55% of the bounding-box height above the feet.
        return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
    }

    private static void draw(Cast cast, Vec3 from, Vec3 to) {
        int color = cast.color(0xCC5F78);
        String mote = cast.particle("mote");
        double length = to.distanceTo(from);
        // The line starts 1.2 blocks out from the hand, leaving the hand itself clear, and is
        // skipped for spans of 1.4 or less. The burst at the tip is always drawn.
        if (length > 1.4) GearFx.line(cast.level(), from.add(to.subtract(from).scale(1.2 / length)), to, mote, color, 1.3f, 0.18);
        GearFx.burst(cast.level(), to, mote, color, 1.8f, 2, 0.05, 0);
    }

    /**
     * Runs once, on the tick after the lash arrives; a target that died or changed level meanwhile
     * ends it silently.
     */
    private static void strike(Cast cast, LivingEntity target, double reach) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        if (!player.isAlive() || !target.isAlive() || target.level() != level) return;
        if (target.distanceTo(player) > reach * 1.5) return; // target moved too far away while the lash travelled

        Params p = cast.params();
        int color2 = p.color("color2", 0x9AD41E);
        String particle2 = p.text("particle2", "drop");

        // horizontal pull, limited so the target stops short of the caster
        Vec3 toward = player.position().subtract(target.position());
        // The horizontal distance minus 1.6, not below zero, so the pull stops short of the
        // caster.
        double gap = Math.max(0, new Vec3(toward.x, 0, toward.z).length() - 1.6);
        // Capped both by the configured pull and by 0.16 per block of gap. For example, 10 blocks
        // away gives gap 8.4 and pull min(1.6, 1.344) = 1.344, while 3 blocks away gives 0.224.
        double pull = Math.min(p.number("pull", 1.6), gap * 0.16);
        double lift = p.number("lift", 0.4);
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // When caster and target are nearly stacked the direction is zero, so only the lift
        // applies.
        Vec3 step = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();
        // The hit comes before the pull, which is why the pull branch checks again that the target
        // is alive.
        cast.hurt(target, p.decimal("damage", 4.0f));
        cast.afflict(target);

        if (Abilities.heavy(target, p.number("heavy", 0.6))) {
            // too heavy to move: the caster is pulled toward the target instead
            player.setDeltaMovement(-step.x * pull * 1.1, lift, -step.z * pull * 1.1);
            player.syncVelocity = true;
            player.needsSync = true;
            player.resetFallDistance();
        } else if (target.isAlive()) {
            // the target is pulled toward the caster
            target.setDeltaMovement(step.x * pull, lift, step.z * pull);
            target.syncVelocity = true;
            target.needsSync = true;
        }

        Vec3 here = chest(target);
        GearFx.burst(level, here, particle2, color2, 1.2f, 12, 0.3, 0.1);
        GearFx.burst(level, here, "splash", color2, 1.2f, 1, 0, 0);
        GearFx.sound(level, here, ModSounds.of("act.gear.lash.strike"), 1.0f, 0.6f);
        GearFx.sound(level, here, ModSounds.layer(SoundEvents.PLAYER_ATTACK_SWEEP), 0.7f, 0.6f);

        double splash = p.number("splash", 0.0);
        if (splash > 0) {
            GearFx.ring(level, target.position(), splash, particle2, color2, 1.0f, 18);
            // The inflated box only narrows the search; the distance check below sets the real
            // circle. Splash foes are afflicted and linked by a line but not hurt.
            for (LivingEntity other : Strike.foes(level, player, target.getBoundingBox().inflate(splash))) {
                if (other == target || other.distanceTo(target) > splash) continue;
                cast.afflict(other);
                GearFx.line(level, here, chest(other), particle2, color2, 0.9f, 0.35);
            }
        }

        // keep the lash drawn for a few more ticks
        for (int i = 1; i <= 4; i++) GearTasks.later(level, i, () -> {
            if (player.isAlive() && target.isAlive()) draw(cast, hand(player), chest(target));
        });

        // The tether needs a positive count and a non-heavy target, using the same heavy threshold
        // as the pull.
        int tether = p.whole("tether", 0);
        if (tether > 0 && !Abilities.heavy(target, p.number("heavy", 0.6))) {
            GearFx.sound(level, here, ModSounds.layer(SoundEvents.LEAD_TIED), 1.0f, 0.8f);
            // Starting at tick 5 follows the four lingering draws. The leash length is at least
            // 1.5 blocks.
            GearTasks.later(level, 5, () -> hold(cast, target, Math.max(1.5, p.number("leash", 4.0)), tether));
        }
    }

    /** Keeps the target leashed to the caster for the given number of ticks, pulling it back when it strays past the leash length. */
    private static void hold(Cast cast, LivingEntity target, double leash, int ticks) {
        ServerPlayer player = cast.player();
        ServerLevel level = cast.level();
        // Any of these ends the tether quietly, without the snap effect.
        if (!player.isAlive() || !target.isAlive() || target.level() != level || player.level() != level) return;
        Params p = cast.params();
        int color = cast.color(0xCC5F78);

        // A full 3D distance between feet, unlike the horizontal gap used by the strike.
        double gap = player.position().distanceTo(target.position());
        if (ticks <= 0 || gap > leash * 2.5) { // tether expired or stretched too far: it snaps
            GearFx.burst(level, chest(target), cast.particle("mote"), color, 1.2f, 8, 0.25, 0.06);
            GearFx.sound(level, target.position(), ModSounds.of("act.gear.lash.snap"), 0.9f, 1.1f);
            return;
        }
        // pull grows with the distance past the leash length, capped
        if (gap > leash) {
            Vec3 toward = player.position().subtract(target.position());
            Vec3 flat = new Vec3(toward.x, 0, toward.z);
            if (flat.lengthSqr() > 1.0e-4) {
                Vec3 step = flat.normalize();
                // Pull is 0.22 per block past the leash, capped at 0.55. For example, with leash
                // 4, a gap of 6 pulls 0.44 and a gap of 7 is capped at 0.55. The old velocity is
                // kept at 60% and a small 0.04 lift is added.
                double pull = Math.min(0.55, (gap - leash) * 0.22);
                target.setDeltaMovement(target.getDeltaMovement().scale(0.6).add(step.x * pull, 0.04, step.z * pull));
                target.syncVelocity = true;
                target.needsSync = true;
            }
        }
        // The tether is drawn only when the remaining count is a multiple of 3, to thin out the
        // particles.
        if (ticks % 3 == 0) {
            Vec3 from = hand(player);
            Vec3 to = chest(target);
            double length = to.distanceTo(from);
            if (length > 1.6) GearFx.line(level, from.add(to.subtract(from).scale(1.4 / length)), to, cast.particle("mote"), color, 0.8f, 0.45);
            GearFx.burst(level, to, p.text("particle2", "drop"), p.color("color2", 0x9AD41E), 0.8f, 1, 0.15, 0);
        }
        // The count drops by one per tick. A tether of 20 pulls on counts 20 down to 1 and snaps
        // on the call with count 0.
        GearTasks.later(level, 1, () -> hold(cast, target, leash, ticks - 1));
    }
}
