package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A lance speeding from the eye along the aim line until it meets a solid face or a foe; both
 * stop it. {@code beams} fires several at once, spread evenly across {@code fan} degrees - with
 * {@code spectrum} each takes its own hue. {@code pierce} carries the bolt through that many foes;
 * {@code split} refracts it into two weaker forks on the first hit; where it stops it bursts, and
 * {@code radius} makes that burst hurt foes around it, by default with half the lance's damage.
 */
public final class BoltAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        Vec3 dir = cast.player().getLookAngle();
        Vec3 origin = cast.player().getEyePosition().add(dir.scale(0.6)).add(0, -0.2, 0);
        // Speed is in blocks per tick, floored at 0.3.
        double speed = Math.max(0.3, params.number("speed", 1.6));
        int beams = Math.max(1, params.whole("beams", 1));
        double spread = params.number("fan", 0);
        boolean spectrum = params.flag("spectrum");
        for (int i = 0; i < beams; i++) {
            // Beams fan out evenly across `fan` degrees.
            double angle = beams == 1 ? 0 : -spread / 2 + spread * i / (beams - 1);
            // yRot turns about the vertical axis, so the fan is horizontal.
            Vec3 heading = angle == 0 ? dir : dir.yRot((float) Math.toRadians(angle));
            // A spectrum lance takes its own hue along the fan; one shared colour otherwise.
            int hue = spectrum ? hue(beams == 1 ? 0.5 : (double) i / (beams - 1)) : cast.color(0xFFD27A);
            // Each beam keeps its own struck set, so several beams can all hit one foe. The first
            // step runs immediately.
            new Flight(cast, origin, heading.scale(speed), hue, 1, params.number("range", 30),
                    true, new HashSet<>()).step();
        }
        GearFx.sound(cast.level(), origin, ModSounds.of("act.gear.bolt"), 0.6F, 1.4F);
        GearFx.sound(cast.level(), origin, params.text("sound", ""), 1, 1);
        return true;
    }

    /** A hue along the spectrum, from red at 0 towards violet at 1. */
    private static int hue(double offset) {
        // The offset maps onto 0 to 0.78 of the HSV hue circle. The mask strips the alpha byte.
        float rad = (float) (0.78 * Mth.clamp(offset, 0, 1));
        return Mth.hsvToRgb(rad, 0.62F, 1) & 0xFFFFFF;
    }

    /**
     * One leg of the lance, stepped once a tick; a refraction launches fresh legs of its own.
     */
    private static final class Flight {
        private final Cast cast;
        private final Set<UUID> struck;
        private final int color;
        private final float scale;
        private final double range;
        private boolean splits;
        private Vec3 position;
        private Vec3 velocity;
        private double travelled;
        private int pierced;

        private Flight(Cast cast, Vec3 position, Vec3 velocity, int color, float scale,
               double range, boolean splits, Set<UUID> struck) {
            this.cast = cast;
            this.position = position;
            this.velocity = velocity;
            this.color = color;
            this.scale = scale;
            this.range = range;
            this.splits = splits;
            this.struck = struck;
        }

        private void step() {
            ServerLevel level = cast.level();
            Params params = cast.params();
            Vec3 next = position.add(velocity);
            // Only colliding blocks stop the lance. Fluids never do.
            BlockHitResult block = level.clip(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, cast.player()));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            String spark = cast.particle("ember");
            // Forks and other scaled-down legs draw at 0.8 size.
            float size = params.decimal("size", 1) * (scale < 1 ? 0.8F : 1);
            // On the first leg, the streak starts up to 0.9 blocks ahead of the origin. A
            // near-zero leg is not offset, since it has no direction.
            GearFx.line(level, travelled > 0 || end.distanceTo(position) < 0.001
                    ? position : position.add(end.subtract(position).normalize().scale(Math.min(0.9, end.distanceTo(position)))),
                    end, spark, color, size, 0.3);
            GearFx.burst(level, end, spark, color, size * 1.5F, 2, 0.04, 0);

            List<Hit> hits = new ArrayList<>();
            // The box query is coarse. A foe counts only if the leg crosses its box grown by 0.3.
            for (LivingEntity foe : Strike.foes(level, cast.player(), new AABB(position, end).inflate(1))) {
                if (struck.contains(foe.getUUID())) {
                    continue;
                }
                foe.getBoundingBox().inflate(0.3).clip(position, end).ifPresent(at -> hits.add(new Hit(foe, at)));
            }
            // Nearest first, so pierce is spent in travel order and the lance stops at the right
            // foe.
            hits.sort(Comparator.comparingDouble(hit -> hit.at.distanceToSqr(position)));

            for (Hit hit : hits) {
                // The foe is marked before striking, so the burst and any forks skip it.
                struck.add(hit.victim.getUUID());
                strike(hit.victim);
                // Each hit may try to refract, but splits clears on the first, so only one fork
                // pair ever forms.
                refract(hit.at);
                // pierce 0 stops at the first foe. pierce 2 strikes three and bursts on the third.
                if (pierced >= params.whole("pierce", 0)) {
                    burst(hit.at);
                    return;
                }
                pierced++;
            }
            // end is the block face, so foes beyond a wall were never in the hit list.
            if (block.getType() != HitResult.Type.MISS) {
                burst(end);
                return;
            }
            // The range check comes after the move, so a leg can overshoot by up to one step.
            // Running out of range fizzles without area harm.
            travelled += end.distanceTo(position);
            if (travelled >= range) {
                GearFx.burst(level, end, spark, color, size, 6, 0.15, 0.04);
                return;
            }
            position = end;
            // Gravity is subtracted from vertical velocity every tick. The default 0 keeps the
            // flight straight.
            velocity = velocity.add(0, -params.number("gravity", 0), 0);
            GearTasks.later(level, 1, this::step);
        }

        /** The full lance as it meets flesh: hurt, shove, and whatever it is made of clinging on. */
        private void strike(LivingEntity victim) {
            Params params = cast.params();
            cast.hurt(victim, params.decimal("damage", 6) * scale);
            Strike.knock(victim, position, 0.4 * scale, 0.15 * scale);
            cast.afflict(victim);
            cast.burn(victim);
            cast.chill(victim);
        }

        /**
         * Refract into two forks angled `split` degrees either side of the direction of travel.
         * Each fork is a fresh leg with scaled damage and shorter range, allowed to strike and to
         * burst in turn, but refracting no further - the branching stays one deep.
         */
        private void refract(Vec3 at) {
            double spread = cast.params().number("split", 0);
            if (!splits || spread <= 0) {
                return;
            }
            // This is cleared before forking, and forks are built with splits false, so branching
            // stays one deep.
            splits = false;
            ServerLevel level = cast.level();
            float forkScale = cast.params().decimal("split_damage", 0.5F);
            for (int side = -1; side <= 1; side += 2) {
                // Rotating the velocity keeps the fork at the parent's speed.
                Vec3 heading = velocity.yRot((float) Math.toRadians(spread * side));
                Vec3 genesis = at.add(heading.normalize().scale(0.35));
                Flight fork = new Flight(cast, genesis, heading, color,
                        scale * forkScale, range * 0.6, false, new HashSet<>(struck));
                GearTasks.later(level, 1, fork::step);
            }
            GearFx.burst(level, at, "ring", color, 0.7F, 1, 0, 0);
            GearFx.burst(level, at, "spark", color, 1, 8, 0.2, 0.08);
            GearFx.sound(level, at, ModSounds.of("act.gear.bolt.refract"), 0.8F, 1.6F);
        }

        /** Detonate at a point; with a {@code radius}, also hurt the foes around it. */
        private void burst(Vec3 at) {
            ServerLevel level = cast.level();
            Params params = cast.params();
            double radius = params.number("radius", 0);
            GearFx.burst(level, at, cast.particle("ember"), color, params.decimal("size", 1) * 1.2F,
                    12, 0.2 + radius * 0.3, 0.1);
            GearFx.burst(level, at, "ring", color, (float) Math.max(0.6, radius * 0.6), 1, 0, 0);
            GearFx.sound(level, at, ModSounds.of("act.gear.bolt.burst"), 0.9F, 0.8F);
            if (radius <= 0) {
                return;
            }
            // The wider harm reads as half the lance's own, unless told to read otherwise.
            float harm = params.decimal("burst", params.decimal("damage", 6) * 0.5F) * scale;
            for (LivingEntity foe : Strike.foes(level, cast.player(), new AABB(at, at).inflate(radius))) {
                // Foes already struck by this leg, including the one it stopped on, take no burst
                // harm.
                if (struck.contains(foe.getUUID()) || foe.getBoundingBox().distanceToSqr(at) > radius * radius) {
                    continue;
                }
                struck.add(foe.getUUID());
                cast.hurt(foe, harm);
                Strike.knock(foe, at, 0.6, 0.25);
                cast.afflict(foe);
                cast.burn(foe);
                cast.chill(foe);
            }
            // With `linger`, a patch on the ground below the blast pulses every 10 ticks.
            int linger = params.whole("linger", 0);
            Vec3 patch = cast.ground(at.x, at.y + 0.5, at.z, 1, 4);
            // The patch appears only when cast.ground returns a point below the blast.
            if (linger > 0 && patch != null) {
                // Pulses start at 0. linger 30 gives pulses at 0, 10 and 20, and only the first
                // counts as the blast.
                for (int t = 0; t < linger; t += 10) {
                    boolean blast = t == 0;
                    GearTasks.later(level, t, () -> puddle(patch, radius, blast));
                }
            }
        }

        /**
         * One pulse of the lingering patch. The first pulse always plays; later ones stop once
         * the wielder is dead.
         */
        private void puddle(Vec3 at, double radius, boolean blast) {
            ServerLevel level = cast.level();
            if (!cast.player().isAlive() && !blast) {
                return;
            }
            GearFx.ring(level, at, radius * 0.9, cast.particle("ember"), color, 0.9F, Math.max(10, (int) (radius * 9)));
            GearFx.burst(level, at.add(0, 0.05, 0), "splash", color, 1, Math.max(3, (int) (radius * 2.5)), radius * 0.45, 0);
            GearFx.burst(level, at.add(0, 0.1, 0), "bubble", color, 0.9F, Math.max(3, (int) (radius * 2)), radius * 0.45, 0.01);
            GearFx.burst(level, at.add(0, 0.3, 0), "fume", color, 0.8F, 1, radius * 0.35, 0.01);
            // Foes in the patch are afflicted, not hurt.
            for (LivingEntity foe : Strike.foes(level, cast.player(), new AABB(at, at).inflate(radius, 1.5, radius))) {
                // The patch is a cylinder: within radius horizontally and within 1.5 blocks
                // vertically of the patch point.
                if (Math.hypot(foe.getX() - at.x, foe.getZ() - at.z) > radius || Math.abs(foe.getY() - at.y) > 1.5) {
                    continue;
                }
                cast.afflict(foe);
            }
        }
    }

    private record Hit(LivingEntity victim, Vec3 at) {}
}
