package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A rotting burden planted in the foe, sprouting and spreading spores out of their body.
 * The seed grows out of them for {@code delay} ticks, then bursts, hurting those near them and
 * seeding the spread onward to anyone who inhales - up to {@code generations} deep.
 */
public final class BloomAbility implements Ability {

    @Override
    public boolean cast(Cast cast) {
        Params params = cast.params();
        // An explicit target wins. Otherwise the foe is the one aimed at within reach, 16 by
        // default.
        LivingEntity foe = cast.target() != null ? cast.target() : cast.aimed(params.number("reach", 16));
        if (foe == null || !foe.isAlive()) {
            return false;
        }
        ServerLevel level = cast.level();
        ServerPlayer self = cast.player();
        Garden garden = new Garden(cast);

        Vec3 eye = self.getEyePosition().add(self.getLookAngle().scale(1.4)).add(0, -0.3, 0);
        // Trail length is one puff per 3 blocks, clamped to 1..6. For example, 10 blocks gives 3
        // and 25 blocks gives 6. A given target skips the trail entirely.
        int count = cast.target() != null ? 0 : Math.max(1, Math.min(6, (int) (eye.distanceTo(foe.position()) / 3)));
        for (int i = 0; i < count; i++) {
            // t runs from 1/count up to 1, so the last puff lands on the foe.
            double t = (i + 1D) / count;
            // The trail follows the foe's current position each tick.
            GearTasks.later(level, i, () -> GearFx.burst(level,
                    eye.add(foe.position().add(0, foe.getBbHeight() * 0.6, 0).subtract(eye).scale(t)),
                    cast.particle("spore"), cast.color(0x3FD8C4), 1.2F, 2, 0.05, 0));
        }
        // The seed is sown after the trail's last puff, count ticks later.
        GearTasks.later(level, count, () -> garden.sow(foe, 1));
        GearFx.sound(level, self.position(), ModSounds.of("act.gear.bloom"), 1, 0.6F);
        GearFx.sound(level, self.position(), params.text("sound", ""), 1, 1);
        return true;
    }

    /**
     * Tracks the hosts seeded by one cast, up to {@code cap} of them, so no host is seeded twice.
     */
    private static final class Garden {
        private final Cast cast;
        private final Set<UUID> sown = new HashSet<>();

        private Garden(Cast cast) {
            this.cast = cast;
        }

        private void sow(LivingEntity host, int generation) {
            Params params = cast.params();
            int cap = Math.max(1, params.whole("cap", 12));
            // The cap is checked before adding, so a full garden records nobody new. A failed add
            // means the host was already seeded by this cast, even if that host has since died.
            if (sown.size() >= cap || !sown.add(host.getUUID())) {
                return;
            }
            // Growth lasts at least 10 ticks, however low delay is set.
            int delay = Math.max(10, params.whole("delay", 40));
            GearFx.sound(cast.level(), host.position(), ModSounds.of("act.gear.bloom.sow"), 1, 0.8F);
            GearTasks.later(cast.level(), 1, new Sprout(host, generation, delay));
        }

        /**
         * The seed taking root in one host. Steps once a tick for {@code delay} ticks, sprouting
         * from wherever that host now stands; if the host is killed or leaves the world mid-growth,
         * the seed blooms at once from the spot it was last seen.
         */
        private final class Sprout implements Runnable {
            private final LivingEntity host;
            private final int generation;
            private final int delay;
            private Vec3 last;
            private int tick;

            private Sprout(LivingEntity host, int generation, int delay) {
                this.host = host;
                this.generation = generation;
                this.delay = delay;
                this.last = host.position();
            }

            @Override
            public void run() {
                ServerLevel level = cast.level();
                boolean held = host.isAlive() && !host.isRemoved() && host.level() == level;
                if (held) {
                    last = host.position();
                    // Spores are drawn every other tick. left counts down from delay to 0.
                    if (tick % 2 == 0) {
                        sprout(host, delay - tick, delay);
                    }
                }
                // With the host held, the bloom comes on the run where tick equals delay, which is
                // delay + 1 runs in all. When the host is lost it comes at once. A lost host is
                // passed as null.
                if (tick >= delay || !held) {
                    bloom(held ? host : null, last, generation);
                    return;
                }
                tick++;
                GearTasks.later(level, 1, this);
            }
        }

        private void sprout(LivingEntity host, int left, int delay) {
            ServerLevel level = cast.level();
            int color = cast.color(0x3FD8C4);
            double height = host.getBbHeight();
            // Spores work up out of the host as the bloom nears.
            int rate = left < delay / 3 ? 3 : 1;
            level.sendParticles(GearFx.particle(cast.particle("spore"), color, 1),
                    host.getX(), host.getY() + height * 0.6, host.getZ(), rate,
                    host.getBbWidth() * 0.4, height * 0.3, host.getBbWidth() * 0.4, 0.01);
            // The last moments: a ring pulses around the host's feet.
            if (left <= 10 && left % 4 == 0) {
                GearFx.burst(level, host.position().add(0, 0.1, 0), "ring", color,
                        (float) (host.getBbWidth() * 0.7 + 0.3), 1, 0, 0);
                GearFx.sound(level, host.position(), ModSounds.layer(SoundEvents.SLIME_SQUISH_SMALL), 0.6F, 1.6F);
            }
        }

        /** The bloom: hurt everything near the burst point, then seed the next generation into the living. */
        private void bloom(LivingEntity host, Vec3 at, int generation) {
            ServerLevel level = cast.level();
            ServerPlayer self = cast.player();
            Params params = cast.params();
            int color = cast.color(0x3FD8C4);
            String spore = cast.particle("spore");
            double radius = params.number("radius", 2.5);
            // The burst centres on the host's mid-height, or 0.6 above its last spot when it was
            // lost.
            Vec3 centre = at.add(0, host != null ? host.getBbHeight() * 0.5 : 0.6, 0);
            GearFx.burst(level, centre, spore, color, 1.4F, 36, radius * 0.35, 0.13);
            GearFx.burst(level, centre, "fume", color, 1.2F, 6, radius * 0.3, 0.03);
            GearFx.burst(level, at.add(0, 0.15, 0), "ring", color, (float) radius * 0.7F, 1, 0, 0);
            GearFx.ring(level, at, radius, spore, color, 1, Math.max(12, (int) (radius * 8)));
            GearFx.sound(level, at, ModSounds.of("act.gear.bloom.burst"), 1.2F, 0.7F);
            GearFx.sound(level, at, "minecraft:block.fungus.break", 1, 0.6F);
            // Visuals always play. Harm and spread need the wielder alive and in this level.
            if (!self.isAlive() || self.level() != level) {
                return;
            }

            // Damage falls off per generation. At the defaults, generation 1 takes 4, generation 2
            // takes 3.2 and generation 3 takes 2.56.
            float damage = params.decimal("damage", 4) * (float) Math.pow(params.number("falloff", 0.8), generation - 1);
            // Only generations below the limit seed onward. With the default 2, the first bloom
            // seeds and the second does not.
            boolean spread = generation < Math.max(1, params.whole("generations", 2));
            for (LivingEntity foe : Strike.foes(level, self, new AABB(at, at).inflate(radius, 2, radius))) {
                // The box query is coarse. This keeps only foes whose bounding box lies within
                // radius of the centre.
                if (foe.getBoundingBox().distanceToSqr(centre) > radius * radius) {
                    continue;
                }
                cast.hurt(foe, damage);
                cast.afflict(foe);
                // The host is never re-seeded. Its UUID is already in sown as well.
                if (spread && foe != host) {
                    sow(foe, generation + 1);
                }
            }
            int linger = params.whole("linger", 0);
            // Pulses start at tick 10. linger 40 gives pulses at 10, 20 and 30, and linger 10 or
            // less gives none.
            for (int t = 10; t < linger; t += 10) {
                GearTasks.later(level, t, () -> cloud(at, radius * 0.8, generation, spread));
            }
        }

        /** The lingering cloud afflicts whoever stands in it and, while the spread lasts, seeds them too. */
        private void cloud(Vec3 at, double radius, int generation, boolean spread) {
            ServerLevel level = cast.level();
            ServerPlayer self = cast.player();
            if (!self.isAlive() || self.level() != level) {
                return;
            }
            int color = cast.color(0x3FD8C4);
            GearFx.burst(level, at.add(0, 0.8, 0), cast.particle("spore"), color, 1, 6, radius * 0.45, 0.01);
            GearFx.burst(level, at.add(0, 0.5, 0), "fume", color, 0.8F, 1, radius * 0.35, 0.01);
            for (LivingEntity near : Strike.foes(level, self, new AABB(at, at).inflate(radius, 1.5, radius))) {
                // The cloud is a cylinder: within radius horizontally and within 1.5 blocks
                // vertically of the bloom spot.
                if (Math.hypot(near.getX() - at.x, near.getZ() - at.z) > radius || Math.abs(near.getY() - at.y) > 1.5) {
                    continue;
                }
                cast.afflict(near);
                if (spread) {
                    // Repeated pulses cannot reseed anyone, because sow rejects known hosts and
                    // honours the cap.
                    sow(near, generation + 1);
                }
            }
        }
    }
}
