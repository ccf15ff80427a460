/*
 * Throws one or more discs fanned around the player's look direction. Each disc is its own Flight,
 * which moves once per tick and schedules its next step with GearTasks.later. Going out, a disc
 * moves at a fixed speed, stops at block colliders, and hurts foes along the segment it covered
 * that tick. It turns back when it hits a block or has covered its range, then homes on a point by
 * the player's right hand until it is caught. The tick limit, the player's death or a change of
 * level ends it early with a fade.
 */
package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearDisplay;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A spinning blade that flies out, cutting everything in its path, and comes back.
 */
public final class BoomerangAbility implements Ability {

    /**
     * Always returns true, so the cast never fails here, even if no foe is struck.
     */
    public boolean cast(final Cast cast) {
        final Params params = cast.params();
        final ServerPlayer player = cast.player();
        final Vec3 look = player.getLookAngle();
        final Vec3 origin = player.getEyePosition()
            .add(look.scale(0.5))
            .add(0.0, -0.25, 0.0);

        // Asking for zero or fewer discs still throws one.
        final int discs = Math.max(1, params.whole("discs", 1));
        final double fan = Math.toRadians(params.number("fan", 14.0));
        for (int i = 0; i < discs; i++) {
            // The offsets are centered on the look direction. With 3 discs and a 14° fan the
            // angles are -14°, 0° and +14°; with 2 discs they are ±7°.
            final double angle = (i - (discs - 1) / 2.0) * fan;
            // Rotates only the horizontal part of the look vector about the vertical axis and
            // keeps y, so every disc shares the player's pitch.
            final Vec3 direction = new Vec3(
                look.x * Math.cos(angle) - look.z * Math.sin(angle),
                look.y,
                look.x * Math.sin(angle) + look.z * Math.cos(angle)
            ).normalize();
            // Discs start 1.9 radians apart in spin so their blades don't line up. The first step
            // runs at once, and later steps are scheduled by step itself.
            new Flight(cast, origin, direction, i * 1.9).step();
        }

        GearFx.sound(cast.level(), origin, ModSounds.of("act.gear.boomerang"), 1.0f, 1.3f);
        GearFx.sound(cast.level(), origin, ModSounds.layer(SoundEvents.PLAYER_ATTACK_SWEEP), 0.6f, 1.6f);
        GearFx.sound(cast.level(), origin, params.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    // The disc flies and spins as an item model, kept away from the player's eye.
    private static final float MODEL_SCALE = 0.85f;
    /**
     * The model's center in its own units; pose uses it to move the model so this point sits on
     * the flight position.
     */
    private static final Vector3f MODEL_CENTER = new Vector3f(0.3125f, -0.3125f, 0.0f);
    /**
     * Within this distance of the eye, no model is spawned, a returning model is removed, and the
     * particle trail is held back.
     */
    private static final double NEAR = 1.7;

    // One disc in flight - flies out, cuts on the way out, and comes home cutting too.
    private static final class Flight {

        private final Cast cast;
        private @Nullable GearDisplay model;
        private boolean home; // the model was picked up - gone for good

        /**
         * Separate sets per leg let a foe be hit once on the way out and once more on the way
         * back.
         */
        private final Set<UUID> struckOut = new HashSet<>();
        private final Set<UUID> struckBack = new HashSet<>();

        private final double range;
        private final double speed;
        private final int limit;

        private Vec3 position;
        private Vec3 direction;
        private boolean returning;
        private double travelled;
        private double spin;
        private int ticks;

        private Flight(final Cast cast, final Vec3 origin, final Vec3 direction, final double spin) {
            this.cast = cast;
            this.position = origin;
            this.direction = direction;
            this.spin = spin;
            this.range = Math.max(2.0, cast.params().number("range", 14.0));
            this.speed = Math.max(0.3, cast.params().number("speed", 1.1));
            // Ticks allowed before the disc fades. With range 14 and speed 1.1, that is ceil(12.73
            // × 3) + 60 = 99.
            this.limit = (int)Math.ceil(this.range / this.speed * 3.0) + 60;
        }

        private void step() {
            final ServerLevel level = this.cast.level();
            final ServerPlayer player = this.cast.player();
            // The tick counter only advances once the player checks pass, and the disc fades on
            // the first tick past the limit.
            if (!player.isAlive() || player.level() != level || ++this.ticks > this.limit) {
                this.fade();
                return;
            }

            final float backMul = this.cast.params().decimal("back", 1.0f);
            if (!this.returning) {
                Vec3 next = this.position.add(this.direction.scale(this.speed));
                final BlockHitResult block = level.clip(new ClipContext(
                    this.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
                ));
                final boolean hit = block.getType() != HitResult.Type.MISS;
                if (hit) {
                    // Stops the disc 0.15 short of the hit point along its path, so it rests in
                    // front of the block rather than inside it.
                    next = block.getLocation().subtract(this.direction.scale(0.15));
                }
                // The cut runs over the shortened segment, so nothing behind the wall is struck.
                this.cut(this.position, next, this.struckOut, 1.0f);
                this.draw(this.position, next);
                if (hit) {
                    this.bounce(next);
                }
                // Counts only the distance actually moved, so a clipped segment adds less than
                // speed.
                this.travelled += next.distanceTo(this.position);
                this.position = next;
                if (hit || this.travelled >= this.range) {
                    this.returning = true;
                }
            } else {
                final Vec3 hand = hand(player);
                final Vec3 toHand = hand.subtract(this.position);
                // The return leg moves 15% faster than the outward one.
                final double reach = this.speed * 1.15;
                // Close enough to finish this tick: the disc cuts and draws up to the hand, is
                // caught, and schedules no further step. With speed 1.1 that happens within 1.665.
                if (toHand.length() <= reach + 0.4) {
                    this.cut(this.position, hand, this.struckBack, backMul);
                    this.draw(this.position, hand);
                    this.caught(hand);
                    return;
                }
                // The heading is recomputed every tick, so the disc follows a player who moves.
                this.direction = toHand.normalize();
                final Vec3 next = this.position.add(this.direction.scale(reach));
                this.cut(this.position, next, this.struckBack, backMul);
                this.draw(this.position, next);
                this.position = next;
            }

            GearTasks.later(level, 1, this::step);
        }

        // Hurts everyone the blade passed between two points this tick.
        private void cut(final Vec3 from, final Vec3 to, final Set<UUID> seen, final float multiplier) {
            final ServerLevel level = this.cast.level();
            final Params params = this.cast.params();
            final double width = params.number("width", 1.0);

            // The segment's box, widened by width, is only a coarse query. Each entity gets the
            // exact test below.
            for (final LivingEntity entity : Strike.foes(level, this.cast.player(), new AABB(from, to).inflate(width))) {
                if (seen.contains(entity.getUUID())) {
                    continue;
                }
                final AABB box = entity.getBoundingBox().inflate(width * 0.5);
                // skip anyone the blade's path neither crosses nor ends in
                if (box.clip(from, to).isEmpty() && !box.contains(to)) {
                    continue;
                }

                // The UUID is recorded before any effects, so the same leg never strikes this
                // entity twice.
                seen.add(entity.getUUID());
                // With the defaults, damage 6 and back 1.0, a foe takes 6 on each leg.
                this.cast.hurt(entity, params.decimal("damage", 6.0f) * multiplier);
                Strike.knock(entity, from, params.number("push", 0.3), 0.1);
                this.cast.afflict(entity);
                this.cast.burn(entity);
                this.cast.chill(entity);
                final Vec3 at = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
                final int color = this.cast.color(0xD8F0FF);
                GearFx.burst(level, at, "slash", color, 1.0f, 1, 0.0, 0.0);
                GearFx.burst(level, at, this.cast.particle("mote"), color, 1.0f, 5, 0.2, 0.06);
                GearFx.sound(level, at, ModSounds.of("act.gear.boomerang.cut"), 0.8f, 1.4f + level.getRandom().nextFloat() * 0.3f);
                GearFx.sound(level, at, ModSounds.layer(SoundEvents.TRIDENT_HIT), 0.5f, 1.5f);
            }
        }

        private void draw(final Vec3 from, final Vec3 to) {
            final ServerLevel level = this.cast.level();
            final Params params = this.cast.params();
            final int color = this.cast.color(0xD8F0FF);
            final String particle = this.cast.particle("mote");
            final double size = params.number("size", 0.4);
            final Vec3 move = to.subtract(from);
            // Sample points sit at most 0.55 apart. A segment of 1.2 gives ceil(2.18) = 3 points.
            final int steps = Math.max(1, (int)Math.ceil(move.length() / 0.55));
            // Called once per draw before the samples; it may spawn the model or remove it for
            // good.
            final boolean visible = this.showModel(to);
            for (int i = 1; i <= steps; i++) {
                final Vec3 point = from.add(move.scale((double)i / steps));
                // Spin advances for every sample, even skipped ones, so the disc spins faster when
                // it moves farther in a tick.
                this.spin += 0.9;
                if (visible || this.cast.player().getEyePosition().distanceTo(point) < NEAR) {
                    continue;
                }
                // a spinning disc of blade-light while no model is shown and it's far from the eye
                for (int blade = 0; blade < 4; blade++) {
                    // Four particles 90° apart on a horizontal circle of radius size.
                    final double angle = this.spin + blade * Math.PI / 2.0;
                    level.sendParticles(
                        GearFx.particle("wave", color, 1.0f),
                        point.x + Math.cos(angle) * size, point.y, point.z + Math.sin(angle) * size,
                        1, 0.0, 0.0, 0.0, 0.0
                    );
                }
                level.sendParticles(GearFx.particle("spark", color, 0.7f), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // The model moves to the segment's end with the spin reached after the last sample.
            if (this.model != null) {
                this.model.fly(to, pose(this.spin));
            }
            // a mote at the disc every other tick while it's away from the eye
            if (this.ticks % 2 == 0 && this.cast.player().getEyePosition().distanceTo(to) >= NEAR) {
                GearFx.burst(level, to, particle, color, 0.8f, 1, 0.1, 0.0);
            }
            if (this.ticks % 5 == 0) {
                GearFx.sound(level, to, ModSounds.layer(SoundEvents.PLAYER_ATTACK_SWEEP), 0.25f, 2.0f);
            }
        }

        // Keeps the disc's model in the world while its player would see it; false once it's
        // back in their hands (or was never shown), which hands the shine back to the trail.
        private boolean showModel(final Vec3 point) {
            final ItemStack weapon = this.cast.weapon();
            // Once home is set the model is gone and is never spawned again for this flight.
            if (this.home || weapon.isEmpty()) {
                return false;
            }
            final double distance = this.cast.player().getEyePosition().distanceTo(point);
            if (this.model == null) {
                // A model is only spawned on the outward leg and away from the eye.
                if (this.returning || distance < NEAR) {
                    return false;
                }
                this.model = GearDisplay.spawn(this.cast.level(), point, weapon, pose(this.spin));
                return true;
            }
            // The model is removed only while returning near the eye, and the trail takes over
            // from then on.
            if (this.returning && distance < NEAR) {
                this.model.discard();
                this.model = null;
                this.home = true;
                return false;
            }
            return true;
        }

        private void bounce(final Vec3 at) {
            final ServerLevel level = this.cast.level();
            GearFx.burst(level, at, "spark", this.cast.color(0xD8F0FF), 1.0f, 8, 0.15, 0.12);
            GearFx.crumbs(level, at.add(this.direction.scale(0.3)), 6, 0.15);
            GearFx.sound(level, at, ModSounds.of("act.gear.boomerang.bounce"), 0.9f, 1.4f);
        }

        private void caught(final Vec3 at) {
            final ServerLevel level = this.cast.level();
            if (this.model != null) {
                this.model.discard();
            }
            GearFx.burst(level, at, "spark", this.cast.color(0xD8F0FF), 0.8f, 4, 0.15, 0.03);
            GearFx.sound(level, at, ModSounds.of("act.gear.boomerang.catch"), 0.9f, 1.3f);
        }

        private void fade() {
            if (this.model != null) {
                this.model.discard();
            }
            GearFx.burst(this.cast.level(), this.position, this.cast.particle("mote"), this.cast.color(0xD8F0FF), 1.0f, 8, 0.25, 0.04);
        }

        private static Vec3 hand(final ServerPlayer player) {
            final Vec3 look = player.getLookAngle();
            // A horizontal vector perpendicular to the look, pointing to the player's right.
            final Vec3 rightVec = new Vec3(-look.z, 0.0, look.x);
            // Looking straight up or down makes that vector zero, so the sideways offset is
            // dropped instead of normalizing a zero vector.
            final Vec3 right = rightVec.lengthSqr() < 0.0001 ? Vec3.ZERO : rightVec.normalize();
            // The catch point is 0.35 to the right, 0.25 forward and 0.6 below the eye.
            return player.getEyePosition().add(right.scale(0.35)).add(look.scale(0.25)).add(0.0, -0.6, 0.0);
        }

        // Lays the model flat and spins it about the vertical axis, keeping its center on the
        // flight point.
        private static Transformation pose(final double spin) {
            // Applied to the model, the 90° turn about X lays it flat first, then the spin turns
            // it about the vertical axis.
            final Quaternionf flat = new Quaternionf().rotateY((float)spin).rotateX((float)Math.toRadians(90.0));
            // The scaled, rotated center is negated, so the translation moves that point onto the
            // display's origin at the flight position.
            final Vector3f translation = new Vector3f(MODEL_CENTER).mul(MODEL_SCALE).rotate(flat).negate();
            return new Transformation(translation, flat, new Vector3f(MODEL_SCALE), null);
        }
    }
}
