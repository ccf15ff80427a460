/*
 * Sends one or more walls of wind along the caster's facing, each a self-rescheduling Front that
 * advances a fixed distance per tick until it passes its range. Each step sweeps the strip of
 * ground crossed since the last step. It damages every foe in that strip once, pushes every foe in
 * it along every tick, and skips foes with blocks upwind of them. It then draws the wall's
 * particles. cast starts the first Front at once and, when an echo delay is set, queues a second
 * Front with scaled damage. Every setting is read from the cast's Params on each use.
 */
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Sends a wide wind front forward from the caster that hurts each foe once,
// chills and afflicts them, and carries them along; foes sheltered behind blocks
// are skipped. An optional echo sends a second, weaker front after a delay
public final class SquallAbility implements Ability {

    /**
     * Farthest distance upwind, in blocks, that the shelter rays look behind a foe.
     */
    private static final double SHADOW = 5.0;
    /**
     * Distance ahead of the origin where a front's leading edge starts; sheltered also subtracts
     * it, so a foe whose along is 2.1 or less is never treated as sheltered.
     */
    private static final double START = 1.8;

    @Override
    public boolean cast(Cast c) {
        final Params p = c.params();
        final ServerLevel level = c.level();
        final ServerPlayer player = c.player();
        // The first front takes its first step inside the cast, at full damage share, rather than
        // a tick later.
        new Front(c, player.position(), c.facing(), 1.0F).step();

        // Echo delay in ticks; zero or less means no second front.
        final int echo = p.whole("echo", 0);
        if (echo > 0) {
            GearTasks.later(level, echo, () -> {
                // The caster may have died, changed level or left during the delay, so it is
                // checked again here; the echo then starts from where the player stands at that
                // moment.
                if (!player.isAlive() || player.level() != level || player.hasDisconnected()) {
                    return;
                }
                // The echo is its own Front with its own struck set, so foes already hit by the
                // first front can be hit again, at echo_damage times the base damage (0.6 by
                // default).
                new Front(c, player.position(), c.facing(), p.decimal("echo_damage", 0.6F)).step();
                GearFx.sound(level, player.position(), ModSounds.of("act.gear.squall"), 0.9F, 0.8F);
            });
        }

        final Vec3 mid = player.position().add(0, 1.0, 0);
        GearFx.sound(level, mid, ModSounds.of("act.gear.squall"), 1.1F, 0.6F);
        GearFx.sound(level, mid, ModSounds.layer(SoundEvents.BREEZE_SHOOT), 1.0F, 0.7F);
        GearFx.sound(level, mid, "minecraft:entity.phantom.ambient", 0.6F, 0.5F);
        GearFx.sound(level, mid, p.text("sound", ""), 1.0F, 1.0F);
        return true;
    }

    /**
     * One travelling wall of wind; each instance keeps its own progress and hit list, and steps
     * once per tick through its own scheduled callback.
     */
    private static final class Front {

        private final Cast cast;

        private final Vec3 origin;

        private final Vec3 dir;

        private final Vec3 side;

        private final float share;

        /**
         * Holds the UUIDs of foes already damaged by this front; only damage is limited by it, so
         * a foe that stays in the band is carried on every step.
         */
        private final Set<UUID> struck = new HashSet<>();

        /**
         * Distance from the origin to the leading edge along dir; each step sweeps the stretch
         * between the old and new value.
         */
        private double travelled = START;

        /**
         * Count of steps taken; it alternates the particle stagger and times a sound on every
         * sixth step.
         */
        private int age;

        private Front(Cast cast, Vec3 origin, Vec3 dir, float share) {
            this.cast = cast;
            this.origin = origin;
            this.dir = dir;
            // Horizontal perpendicular to dir, e.g. dir (1,0,0) gives side (0,0,1); used to
            // measure how far across the front a foe stands.
            this.side = new Vec3(-dir.z, 0, dir.x);
            this.share = share;
        }

        private void step() {
            final ServerLevel level = cast.level();
            final ServerPlayer player = cast.player();
            final Params p = cast.params();
            // When the caster is dead or in another level, the chain ends here without a fade and
            // is not rescheduled.
            if (!player.isAlive() || player.level() != level) {
                return;
            }
            // The clamps guarantee forward progress and a minimum reach, so every front ends.
            final double speed = Math.max(0.2, p.number("speed", 0.7));
            final double maxRange = Math.max(4.0, p.number("range", 16.0));
            final double from = travelled;
            travelled += speed;
            age++;
            // With defaults (start 1.8, speed 0.7, range 16) step 20 reaches 15.8 and still
            // sweeps, while step 21 reaches 16.5 and fades instead.
            if (travelled > maxRange) {
                fade();
                return;
            }
            sweep(from);
            draw();
            if (age % 6 == 0) {
                GearFx.sound(level, origin.add(dir.scale(travelled)).add(0, 1.0, 0),
                        ModSounds.layer(SoundEvents.BREEZE_IDLE_AIR), 0.7F, 0.7F);
            }
            GearTasks.later(level, 1, this::step);
        }

        private void sweep(double from) {
            final ServerLevel level = cast.level();
            final ServerPlayer player = cast.player();
            final Params p = cast.params();
            final double half = Math.max(1.0, p.number("width", 7.0)) * 0.5;
            final double height = p.number("height", 2.6);
            // Coarse search box running from from-1 to travelled+1 along dir and padded half+1 on
            // both horizontal axes. The three vertical calls leave it spanning from 1.5 below the
            // origin to height+1 above it. The exact tests below narrow it down.
            final AABB box =
                    new AABB(origin.add(dir.scale(from - 1.0)), origin.add(dir.scale(travelled + 1.0)))
                            .inflate(half + 1.0, 0.0, half + 1.0)
                            .expandTowards(0, height + 1.0, 0)
                            .move(0, -1.5, 0)
                            .expandTowards(0, 1.5, 0);
            final double carry = p.number("carry", 0.75);
            final double lift = p.number("lift", 0.12);
            for (final LivingEntity entity : Strike.foes(level, player, box)) {
                final Vec3 offset = entity.position().subtract(origin);
                // Horizontal projections of the foe's offset onto dir and side; the y part of the
                // offset is ignored.
                final double along = offset.x * dir.x + offset.z * dir.z;
                final double across = offset.x * side.x + offset.z * side.z;
                // The band reaches 0.9 behind the previous edge and 0.6 past the new one.
                if (along < from - 0.9 || along > travelled + 0.6) {
                    continue;
                }
                // A foe counts when any part of its width reaches the front: with the default
                // width 7 (half 3.5), a foe 0.6 wide counts out to 3.8 across.
                if (Math.abs(across) > half + entity.getBbWidth() * 0.5) {
                    continue;
                }
                if (entity.getBoundingBox().maxY < origin.y - 1.5 || entity.getY() > origin.y + height + 1.0) {
                    continue;
                }
                // A sheltered foe is neither hurt, pushed nor recorded on this step, so it can
                // still be hit on a later step if it comes out of shelter.
                if (sheltered(entity, along)) {
                    continue;
                }
                if (struck.add(entity.getUUID())) {
                    cast.hurt(entity, p.decimal("damage", 4.0F) * share);
                    cast.chill(entity);
                    cast.afflict(entity);
                    final int color = cast.color(0x7FD8FF);
                    final Vec3 mark = entity.getBoundingBox().getCenter();
                    GearFx.burst(level, mark, "slash", color, 1.0F, 1, 0, 0);
                    GearFx.burst(level, mark, cast.params().text("particle2", "gem"),
                            p.color("color2", 0x6C7CB8), 1.0F, 5, 0.3, 0.08);
                    GearFx.sound(level, mark, ModSounds.of("act.gear.squall.sweep"), 0.6F, 1.3F);
                }
                // Example: knockback resistance 0.4 gives 0.6, so the default carry of 0.75 adds
                // 0.45 per tick along dir and the upward motion becomes at least 0.072; full
                // resistance skips the push.
                final double resistance = 1.0 - Math.min(1.0, entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                if (resistance <= 0) {
                    continue;
                }
                final Vec3 motion = entity.getDeltaMovement();
                // Keeping only 40% of the old horizontal motion each tick stops the push from
                // stacking without limit; taking the larger vertical value never pulls a rising
                // foe down.
                entity.setDeltaMovement(
                        motion.x * 0.4 + dir.x * carry * resistance,
                        Math.max(motion.y, lift * resistance),
                        motion.z * 0.4 + dir.z * carry * resistance);
                entity.syncVelocity = true;
                entity.needsSync = true;
                // The repeated lift keeps foes airborne, so their fall distance is cleared each
                // tick to keep the carry from building up fall damage.
                entity.resetFallDistance();
            }
        }

        // A foe counts as sheltered when blocks lie upwind of them both at the
        // feet and at body height
        private boolean sheltered(LivingEntity entity, double along) {
            // Example: a foe at along 4 is checked 2.2 blocks upwind, and a foe at along 10 is
            // capped at 5.
            final double depth = Math.min(SHADOW, along - START);
            if (depth <= 0.3) {
                return false;
            }
            // Two rays start from the foe, one low and one at about body height (at most 1.3), and
            // point back toward where the wind came from. If either ray reaches its end unblocked,
            // the foe is exposed, so both rays must strike a collider.
            for (final double lift : new double[]{0.4, Math.min(1.3, entity.getBbHeight() * 0.7)}) {
                final Vec3 from = entity.position().add(0, lift, 0);
                final Vec3 upwind = from.subtract(dir.scale(depth));
                final BlockHitResult hit = cast.level().clip(
                        new ClipContext(from, upwind, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                if (hit.getType() == HitResult.Type.MISS) {
                    return false;
                }
            }
            return true;
        }

        private void draw() {
            final ServerLevel level = cast.level();
            final Params p = cast.params();
            final int color = cast.color(0x7FD8FF);
            final int mote = p.color("color2", 0x6C7CB8);
            final double half = Math.max(1.0, p.number("width", 7.0)) * 0.5;
            final double height = p.number("height", 2.6);
            final double speed = Math.max(0.2, p.number("speed", 0.7));
            final String wisp = cast.particle("gust");
            final String grit = p.text("particle2", "gem");
            // Alternate steps shift the points by half a block: with half 3.5, even steps use 8
            // points from -3.5 to 3.5 and odd steps use 7 points from -3 to 3.
            final double stagger = (age % 2 == 0) ? 0.0 : 0.5;
            // Particles follow the ground beneath each point of the front,
            // falling back to the caster's height where no ground is found
            for (double offset = -half + stagger; offset <= half; offset += 1.0) {
                final Vec3 spot = origin.add(dir.scale(travelled)).add(side.scale(offset));
                final Vec3 floor = cast.ground(spot.x, origin.y + 1.0, spot.z, 2, 3);
                final double base = floor == null ? origin.y : floor.y;
                // Each main wisp sits at a random height from 0.15 up to height-0.15 above the
                // ground.
                final double lift = 0.15 + level.getRandom().nextDouble() * (height - 0.3);
                final Vec3 drift = dir.scale(speed * (1.0 + level.getRandom().nextDouble() * 0.4))
                        .add(0, (level.getRandom().nextDouble() - 0.4) * 0.04, 0);
                // With a count of 0, sendParticles treats dx, dy and dz as motion. Each wisp
                // therefore drifts forward at 1 to 1.4 times the front's speed, with a vertical
                // drift between -0.016 and 0.024.
                level.sendParticles(GearFx.particle(wisp, color, 1.6F),
                        spot.x, base + lift, spot.z, 0, drift.x, drift.y, drift.z, 1.0);
                // About one point in three adds a low wisp, and one in six adds a grit mote.
                if (level.getRandom().nextInt(3) == 0) {
                    level.sendParticles(GearFx.particle(wisp, color, 1.3F),
                            spot.x, base + 0.2 + level.getRandom().nextDouble() * 0.5, spot.z,
                            0, drift.x * 1.1, drift.y, drift.z * 1.1, 1.0);
                }
                if (level.getRandom().nextInt(6) == 0) {
                    level.sendParticles(GearFx.particle(grit, mote, 1.0F),
                            spot.x, base + 0.4 + level.getRandom().nextDouble() * (height - 0.6),
                            spot.z, 0, drift.x, drift.y + 0.05, drift.z, 1.0);
                }
            }
        }

        /**
         * A parting puff laid across the width every 1.5 blocks at the edge's final position; it
         * does no damage.
         */
        private void fade() {
            final ServerLevel level = cast.level();
            final double half = Math.max(1.0, cast.params().number("width", 7.0)) * 0.5;
            final Vec3 core = origin.add(dir.scale(travelled)).add(0, 1.0, 0);
            for (double offset = -half; offset <= half; offset += 1.5) {
                GearFx.burst(level, core.add(side.scale(offset)), cast.particle("gust"),
                        cast.color(0x7FD8FF), 1.2F, 1, 0.3, 0.02);
            }
        }
    }
}
